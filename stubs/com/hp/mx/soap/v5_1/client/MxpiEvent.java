/*
 * Stand-in for the HP SIM SOAP client bean com.hp.mx.soap.v5_1.client.MxpiEvent (maker's library,
 * not available): the fields of an HP SIM event. No server reads them here, so the setters keep
 * nothing.
 */
package com.hp.mx.soap.v5_1.client;

public class MxpiEvent
{
  public void setExtendedXMLData(String extendedXMLData)
  {
  }

  public void setNoticeID(int noticeID)
  {
  }

  public void setEventState(int eventState)
  {
  }

  public void setEventTypeString(String eventTypeString)
  {
  }

  public void setEventSeverity(int eventSeverity)
  {
  }

  public void setEventSeverityString(String eventSeverityString)
  {
  }

  public void setDeviceName(String deviceName)
  {
  }

  public void setDeviceKey(int deviceKey)
  {
  }

  public void setEventTime(long eventTime)
  {
  }

  public void setFullDNSName(String fullDNSName)
  {
  }

  public void setRemoteIdentifier(String remoteIdentifier)
  {
  }

  public void setRemoteStatus(String remoteStatus)
  {
  }

  public void setRelatedSIMEventId(int relatedSIMEventId)
  {
  }

  public void setRemoteSource(String remoteSource)
  {
  }
}

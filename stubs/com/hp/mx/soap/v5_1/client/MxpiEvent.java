/*
 * Stand-in for the HP SIM SOAP client bean com.hp.mx.soap.v5_1.client.MxpiEvent (maker's library,
 * not available): the fields of an HP SIM event.
 */
package com.hp.mx.soap.v5_1.client;

public class MxpiEvent
{
  private String m_extendedXMLData;
  private int m_noticeID;
  private int m_eventState;
  private String m_eventTypeString;
  private int m_eventSeverity;
  private String m_eventSeverityString;
  private String m_deviceName;
  private int m_deviceKey;
  private long m_eventTime;
  private String m_fullDNSName;
  private String m_remoteIdentifier;
  private String m_remoteStatus;
  private int m_relatedSIMEventId;
  private String m_remoteSource;

  public void setExtendedXMLData(String extendedXMLData)
  {
    m_extendedXMLData = extendedXMLData;
  }

  public void setNoticeID(int noticeID)
  {
    m_noticeID = noticeID;
  }

  public void setEventState(int eventState)
  {
    m_eventState = eventState;
  }

  public void setEventTypeString(String eventTypeString)
  {
    m_eventTypeString = eventTypeString;
  }

  public void setEventSeverity(int eventSeverity)
  {
    m_eventSeverity = eventSeverity;
  }

  public void setEventSeverityString(String eventSeverityString)
  {
    m_eventSeverityString = eventSeverityString;
  }

  public void setDeviceName(String deviceName)
  {
    m_deviceName = deviceName;
  }

  public void setDeviceKey(int deviceKey)
  {
    m_deviceKey = deviceKey;
  }

  public void setEventTime(long eventTime)
  {
    m_eventTime = eventTime;
  }

  public void setFullDNSName(String fullDNSName)
  {
    m_fullDNSName = fullDNSName;
  }

  public void setRemoteIdentifier(String remoteIdentifier)
  {
    m_remoteIdentifier = remoteIdentifier;
  }

  public void setRemoteStatus(String remoteStatus)
  {
    m_remoteStatus = remoteStatus;
  }

  public void setRelatedSIMEventId(int relatedSIMEventId)
  {
    m_relatedSIMEventId = relatedSIMEventId;
  }

  public void setRemoteSource(String remoteSource)
  {
    m_remoteSource = remoteSource;
  }
}

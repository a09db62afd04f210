package com.evnolia.svctools.desta.services.JNIRoot;

/**
 * PI packet header. On the wire (PrivInterface.SendPckHdr / getHeaderPck): leader, control,
 * command, command status, data length, header length, sequence, trailer. The leader and trailer
 * markers are checked by the receiver.
 */
public class PckHdr
{
  public int m_l;
  public int m_eCtrl;
  public short m_Cmd;
  public short m_CmdStatus;
  public int m_ldataLen;
  public int m_nhdrLen;
  public int m_seq;
  public int m_t;

  public PckHdr()
  {
    m_l = 303174162;
    m_t = 555819297;
  }

  /**
   * @param dataLen length of the data sent after the header (0 for none)
   * @param cmd PI command (PrivInterface.K...)
   * @param cmdStatus command status (PrivInterface.KAck, or a severity 9-13)
   * @param hdrLen header length field
   */
  public PckHdr(int dataLen, short cmd, short cmdStatus, int hdrLen)
  {
    this();
    m_ldataLen = dataLen;
    m_Cmd = cmd;
    m_CmdStatus = cmdStatus;
    m_nhdrLen = hdrLen;
  }

  public boolean isFatal()
  {
    return m_CmdStatus == PrivInterface.KFatalMsg;
  }

  public boolean isError()
  {
    return m_CmdStatus == PrivInterface.KErrorMsg;
  }
}

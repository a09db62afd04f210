/*
 * Holds the state of one monitored node in a serializable record: name, IP address, last date,
 * expected date, heartbeat frequency, overdue and online flags, serial number and product number.
 * Package-private accessors and setters store and return values as given, with no validation. The
 * fixed serialVersionUID keeps the serialized form readable when fields change.
 */
package com.evnolia.ars.crs;

import java.io.Serializable;
import java.util.Date;

/**
 *  This class represents a single node with its dates, heartbeat frequency,
 *  address, serial number, product number and state.
 */

public class CRSMNode implements Serializable
  {
		// serialVersionUID allows us to change CRSMNode
		// and still be able to send it.
    private static final long serialVersionUID = 4745274171734187500L;

    /**
	 *  Constructor with no parameters. Frequency starts at 0.
     */

    CRSMNode()
    {
      // Frequency is set to 0 explicitly. Name, IP and both dates stay null, overdue starts false
      // and online starts true.
      m_frequency = 0;
     }

    /**
     * Serial and product numbers are not parameters, so they stay null until setssn and setspn are
     * called.
     */
    CRSMNode(String name, String ip, Date date, Date dateExpected, long frequency, boolean enabled)
    {
      m_name = name;
      m_ip   = ip;
      m_date = date;
      m_dateExpected = dateExpected;
      m_frequency = frequency;
      m_enabled = enabled;
     }

    String getName()
    {
      return (m_name);
    }

    Date getDate()
    {
      return (m_date);
    }

    Date getDateExpected()
    {
      return (m_dateExpected);
    }

    long getFrequency()
    {
      return (m_frequency);
    }

    boolean isOverdue()
    {
      return (m_overdue);
    }

    /**
     * Online status is the m_enabled flag, so this reports whatever the constructor or setOnline
     * stored.
     */
    boolean isOnline()
    {
      return (m_enabled);
    }

    String getip()
    {
      return (m_ip);
    }
 
    String getssn()
    {
      return (m_serialNumber);
     }
 
    String getspn()
    {
      return (m_productNumber);
     }

    public String toString()
    {
      // Pairs are joined with no separator, giving text such as "name=adate=...". The expected
      // date, frequency and both flags are left out.
      return ("name=" + m_name + "date=" + m_date + "ip=" + m_ip +
        "ssn=" + m_serialNumber + "spn=" + m_productNumber); 
    }

    void setName(String name)
    {
      m_name = name;
    }

    void setDate(Date date)
    {
      m_date = date;
    }

    void setDateExpected(Date date)
    {
      m_dateExpected = date;
    }

    void setFrequency(long frequency)
    {
      m_frequency = frequency;
     }

    void setOverdue(boolean b)
    {
      m_overdue = b;
    }

    void setOnline(boolean b)
    {
      m_enabled = b;
    }

    void setip(String ip)
    {
      m_ip = ip;
    }

    void setssn(String serialNumber)
    {
      m_serialNumber = serialNumber;
     }

    void setspn(String productNumber)
    {
      m_productNumber = productNumber;
    }
    /////////////////////////////////
    //////// member data
    /////////////////////////////////
    private String m_ip = null;
    private String m_serialNumber = null;
    private String m_productNumber = null;
    private String m_name;
    private Date   m_date;
    private Date   m_dateExpected;
    private long   m_frequency;
    private boolean m_overdue = false;
    private boolean m_enabled = true;
 }

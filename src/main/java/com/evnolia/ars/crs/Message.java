package com.evnolia.ars.crs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * A message wraps a payload table, a destination and a creation time; unless told otherwise it
 * reports replies to itself.
 */
public class Message extends MessageBase implements XMLreceiver
{
    private static final long serialVersionUID = 1674757291852477771L;
	private boolean m_localOnly = false;
	private String m_notice = null;
    private Date m_creationTime = null;   // marks when the message was created
    /**
     * Shared by every message so creation times stay strictly increasing; queue file names are
     * built from these times.
     */
    private static long m_lastCreationTime = 0;
    private MessageTable m_payload;
    private String m_URLfile;

	private transient XMLreceiver m_receiver = this;
    
	public Message(String notice)
	{
		m_notice = notice;
	}

    public void init(XMLreceiver ref, String s)
    { // intentionally empty
    }

    // builds a message object
    // XMLreceiver is the object to report the event to for further processing
    // for outgoings, if XMLreceiver is null, the message gets discarded
    public Message(
        MessageTable payload, // the incoming description

        String URLfile,// If outgoing, this is the URL to deliver over
                                 // if incoming, this is the local file name
                                 // (This is for subscriptions)

       XMLreceiver receiver)
    {

        // A null payload is replaced by an empty table because setMessageID writes MESSAGE_ID into
        // it.
        if (payload == null) payload = new MessageTable();
        m_payload = payload;
        // Must follow the payload assignment, since the ID is stored in m_payload.
        setMessageID();
        setDestination(URLfile,receiver);
    }

    public void setDestination(String URLfile,
       XMLreceiver receiver)
    {
        m_URLfile = URLfile;
        m_receiver = receiver;
    }

    public void receiveXML(Message m, BufferedReader msg) throws Exception
    {
    	// we dont care about the reply to send messages
    	fineLog("Threw away return from HTTP server");
    	if(msg == null)
    		return ;
    	try{
    		String str = msg.readLine();
    		while(str != null)
    		{
    			fineLog("-- "+str+"\r\n");
    			str = msg.readLine();
    		}
    	}
    	catch(IOException e){ errorLog(e);}
    }

	public void setLocalOnly(boolean b)
	{
		m_localOnly = b;
	}
	
	public boolean isLocalOnly()
	{
		return m_localOnly;
	}

    // get the send data
    public MessageTable getPayload()
    {
        return m_payload;
    }

    // This returns the time this was created
    // 'cause we set the MessageID then
    public final Date getCreationTime()
    {
    	// Messages built from a notice alone, or whose payload already had an ID, get their time
    	// here on first use.
    	if (m_creationTime == null) setCreationTime();
    	return m_creationTime;
    }

	public String readNotice()
	{
		return m_notice;
	}

    // returns the object to report to, this message itself if none is set
    public XMLreceiver getReceiver()
    {
        if(m_receiver == null)
        	return this;
        return m_receiver;
    }
    
    public String getURLfile()
    {
        return m_URLfile;
    }

    /**
     * With no payload the message is treated as forced.
     */
    public boolean isForced()
    {
        if (m_payload != null)
            return m_payload.isForced();
        else return true;
    }

    /**
     * With no payload the message is treated as high priority.
     */
    public boolean isHighPriority()
    {
    	if(m_payload != null)
    		return m_payload.isHighPriority();
    	else return true;
    }

    /**
     * Returns an empty string rather than null when there is no payload.
     */
    public String getValue(String s)
    {
        if (m_payload != null)
            return m_payload.gets(s);
        else return new String();
    }


    private void setCreationTime()
    {
      synchronized (Message.class)
      {
        m_creationTime = new Date();
        // The clock has not moved past the last stamp, so bump it by one millisecond. For example,
        // last 1000 and now 1000 gives 1001; another at 1000 then gives 1002.
        if (m_creationTime.getTime() <= m_lastCreationTime)
        {
        	// duplicate
        	fineLog("Multiple messages in same millisecond detected");
            m_creationTime.setTime(m_lastCreationTime+1);
        }
        m_lastCreationTime = m_creationTime.getTime();
      }
    }

    // all MessageIDs must be unique
    // NOT for inheritence! This is combined to  make distinct MessageIDs
    private synchronized void setMessageID()
    {
	    	// An existing MESSAGE_ID is kept, and the creation time is then left for
	    	// getCreationTime to set.
	    	if (m_payload.containsKey("MESSAGE_ID")) return;
	    	
    	    setCreationTime();

                String strMessageID = Long.toString(m_creationTime.getTime());
                String uniqueID = getUniqueID();

      		// Format is "<unique id>_<millis>", e.g. "<unique id>_1001".
      		m_payload.put("MESSAGE_ID", uniqueID + "_" + strMessageID);
     }


    // the receiver is not written; it is restored from the payload type
    private void writeObject(java.io.ObjectOutputStream stream) throws IOException
    {
        stream.writeObject(m_creationTime);
        stream.writeObject(m_URLfile);
        stream.writeObject(m_notice);
        stream.writeObject(m_payload);
        stream.writeBoolean(m_localOnly);
    }

    private void readObject(java.io.ObjectInputStream stream)
      throws IOException, ClassNotFoundException
    {
        m_creationTime = (Date)stream.readObject();
        m_URLfile = (String)stream.readObject();
          m_notice = (String)stream.readObject();
        m_payload = (MessageTable)stream.readObject();
        // Files written before the flag was stored end here and stay non-local.
        if (stream.available() > 0) m_localOnly = stream.readBoolean();
        // The receiver is chosen from the payload type; for a null payload it stays null and
        // getReceiver falls back to this.
        if (m_payload != null) {
        	if (m_payload instanceof ProblemTable) {
        		m_receiver = CRSmain.notifications;
        	} else if (m_payload instanceof HeartbeatTable) {
        		m_receiver = CRSmain.distributor;
        	} else {
        		m_receiver = this;
        	}
        }
    }

    public String toString()
    {
        StringBuffer b = new StringBuffer("\n");
        b.append("Destination URL:").append('\t').append(m_URLfile).append('\n');
        b.append("Notice:").append('\t').append('\t').append(m_notice).append('\n');
        if (m_creationTime != null) b.append("Queue Date:").append('\t').append(m_creationTime.toString()).append('\n');
        b.append('\n');
        b.append('\n');
        if(m_payload != null)
            b.append(m_payload.toString()).append('\n');

        return b.toString();
    }


    /**
     * Prints one message file given its name, with or without the .msf extension.
     */
    public static void main(String[] args)
    {
        if (args.length <= 0)
        {
            System.out.println("Usage: msfview file");
            return;
        }

        String filename = args[0];
        // add .msf extension if needed
        if (!filename.endsWith(".msf")) filename += ".msf";

        ObjectInputStream ois = null;
        FileInputStream  fis = null;

        try
        {
            fis = new FileInputStream(filename);
            ois = new ObjectInputStream(new BufferedInputStream(fis));

            Message msg = (Message) ois.readObject();
            System.out.println(msg.toString());
        }
        catch (ClassNotFoundException e)
        {
            System.out.println("message file format is unrecognized");
        }
        catch (IOException e)
        {
            System.out.println("unable to parse message file");
        }
        finally
        {
            // Closing ois also closes fis; fis is closed directly only when that close throws,
            // e.g. ois is null because opening failed.
            try { ois.close(); } catch (Exception ignore) {
                try { fis.close(); } catch (Exception ignore2) {;} // close failed
            }
        }
     }
}

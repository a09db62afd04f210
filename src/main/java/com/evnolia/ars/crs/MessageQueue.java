/*
 * Holds a named FIFO of Message objects in a Vector and, when a folder is given, mirrors each
 * normal-priority message on disk as one serialized .msf file named from its creation time. The
 * constructor creates the messages directory and its folder, then reloads saved files in
 * creation-time order. put appends normal messages after writing their file, throttling the caller
 * while the queue is at its limit, and slots high-priority messages in near the front without
 * writing them. pop, get and remove all go through getTop, which waits for a message and, when
 * removing, deletes its file. The vector guards its contents, and wait/notify on the queue object
 * wakes blocked producers and consumers.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.settings.DWORDSetting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.logging.Logger;

public class MessageQueue
{
	protected String m_name = null; // name given to the queue
	   
	// set to true if being listened to
	private boolean m_running = false;
	
	/**
	 * Thrown when the head of the queue is not the message the caller expected.
	 */
	private static final String QERROR = "MESSAGE_QUEUE_ERROR";
	
	private static LocalizedString m_loc = ARSException.getLocalizedHandler();

	/**
	 * Thrown by getTop when a specific message is to be removed but the queue is empty.
	 */
	private static final String QCOUNT_ERROR = "MESSAGE_QUEUE_COUNT";

	private static final int MAX_QUEUE_DEFAULT = 500; // # of message per queue allowed max
	/**
	 * Read once per queue instance when it is constructed.
	 */
	private int m_maxQueueLength = getMaxQueueLengthSetting();

    
	// the queue
	private Vector<Message> vec = null;
	private File m_msgDir = null;
	private String m_msgDirStr = null;
  
	private String m_folder = null;
	private static Logger m_trace = Trace.getTracer("TRACE_MESSAGE_QUEUE");
		
	class QueueFullException extends ARSException 
	{
		private static final long serialVersionUID = 1810954158761573383L;
		public QueueFullException() {
			// supply empty strings for parameters
			// in the exception get message function call
			super("MESSAGE_QUEUE_FULL", "", "");
		}
	}

    // creates a queue that can be used to retrieve messages (but not create them)
    public MessageQueue(String folder, String name) throws ARSException
    {
		m_name = name;
		// m_msgDirStr always ends with a slash, so file names are appended directly.
		m_msgDirStr = EnvironmentInfo.root + "/" + "messages/";
    	m_msgDir = new File(m_msgDirStr); 
    	// If the path exists but is not a directory, or mkdir fails, whatever is there is deleted
    	// and creation is tried once more before giving up.
    	if (!m_msgDir.isDirectory() && !m_msgDir.mkdir()) {
    		m_msgDir.delete();
    		if(!m_msgDir.mkdir()) {
    			throw new ARSException("CREATE_DIR_ERROR", "messages\\");
    		}
    	}
    	if (folder != null) {
    		m_msgDirStr += folder + "/";
        	m_msgDir = new File(m_msgDirStr); 
    		if (m_msgDir.isDirectory()) {
    		} else {
    			SystemLog.logger.fine("Creating folder for queue: " + m_msgDirStr);
    			if (!m_msgDir.mkdir()) {
	    			m_msgDir.delete();
	        		if(!m_msgDir.mkdir()) {
	        			throw new ARSException("CREATE_DIR_ERROR", "messages\\");
	        		}
	    		}
    		}
    	}
        vec = new Vector<Message>();
        m_folder = folder;
		// recreate queue from what is on disk
		if (m_folder != null) {
			DeserializeMessages();
		}
    }


	public String getFolderDir() {
		String rval = null;
    	if (m_msgDir != null) {
    		try {
				// Returns null when the canonical path cannot be resolved.
				rval = m_msgDir.getCanonicalPath();
			} catch (IOException e) {
				// return null
			}
    	}
    	return rval;
	}
    // may block if queue overflows
    public void put(Message msg)
    {
		boolean notify = false;
    	if (msg.isHighPriority()) {
			synchronized(vec)
			{
		    	// Starts at 1 so the current head, which a consumer may be holding, keeps its
		    	// place; for [A, H1, N1] a new H2 passes H1 and lands at index 2, giving [A, H1,
		    	// H2, N1].
		    	int p = vec.isEmpty() ? 0 : 1;
		    	while (p > 0 && p < vec.size() && vec.elementAt(p).isHighPriority()) p++;
				vec.insertElementAt(msg, p);
 				if(vec.size() == 1) notify = true;
	    		
			}
    	} else {
        	// The length is checked without the vector lock, so several producers can pass this
        	// check at once and the limit is approximate.
        	if (vec.size() >= m_maxQueueLength) {
        		SystemLog.warn("Queue " + m_name + " Full. Inputs to this queue are being throttled");
        		while(true) {
        			
        			try {
            			// Waiting on this releases the queue monitor, so getTop can still run and
            			// notify when it removes a message.
            			synchronized(this) { wait(2000); }
        			} catch (InterruptedException e){}
	    			// unBlockPut clears m_running, which releases every throttled producer even if
	    			// the queue is still full.
	    			if (!m_running || vec.size() < m_maxQueueLength) {
	    				SystemLog.info("Queue " + m_name + " Throttled thread released");
	    				break;
	    			}	
	    			System.out.println(m_name + " waiting ");
	    		}
    		}
    		
	        // The file is written before the message enters the vector, so a consumer cannot pop
	        // it and delete its file first; a write failure is logged and the message is still
	        // queued in memory.
	        if (m_folder != null) {
	        	try {
					SerializeMessage(msg);
				} catch (ARSException e) {
					SystemLog.error(e);
				}
	        }
    		synchronized(vec)
    		{
					vec.addElement(msg);
					// Only the change from empty to one element signals, because consumers wait
					// only while the queue is empty; they also wake every two seconds regardless.
					if(vec.size() == 1) notify = true;
    		}
	        m_trace.finest("Message placed on queue [" + m_folder + "]: " + msg.getCreationTime());
        }
		// The notification is outside the vector lock because notify requires holding the monitor
		// of this.
		synchronized(this) { if(notify) notify(); }
    }

	/**
	 * Moves the head to the tail only if it is the given message, so a message that cannot be
	 * handled yet does not block the rest; otherwise throws QERROR.
	 */
	protected void reQueue(Message last) throws ARSException
	{
		boolean error = false;
		synchronized(vec) {
			Message msg = vec.elementAt(0);
			if(last != null && msg == last) {
				vec.removeElementAt(0);
				vec.addElement(msg);
			}
			else
				error = true;
		}
		if(error)throw new ARSException(QERROR);
	}

	// releases threads blocked in put() on a full queue
	public synchronized void unBlockPut()
	{
		m_running = false;
		synchronized(this) { notifyAll(); }
	}
	
	// Retreive and delete message from queue
	public Message pop() throws ARSException
	{
		// Blocks until a message is available, then removes it along with its file.
		return getTop(true, null);		
	}
	
	public void remove(Message msg) throws ARSException
	{
		// Removes the head only if it is msg; throws if the queue is empty or the head is a
		// different message.
		getTop(true, msg);
	}
	
	// Just retreive message at top of the queue
	public Message get() throws ARSException
	{
		// Blocks until a message is available and returns it without removing it.
		return getTop(false, null);		
	}
    
	// we could implement this with the calls above, but we will optimize the synch blocks
    private synchronized Message getTop(boolean pop, Message last) throws ARSException
    {
    	// Will pull a message from the queue and...
    	// If pop is true and last is null, it removes that message
    	// if last is not null and pop is true then it verifies the 
    	// top of the queue is that message, then removes it.
    	// if pop is false, it will return the top message 
    	// regardless of whether last is null
 
    	m_running = true;
    	Message msg = null;
    	while (true) 
    	{
			if(vec.size() > 0) 
			{
				synchronized(vec) 
				{
					// Rechecked under the vector lock because a concurrent change between the
					// outer check and acquiring the lock would otherwise go unnoticed.
					if (vec.size() > 0)
					{
						msg = vec.elementAt(0);
						if (pop)	
						{
							// we do the throw here
							// becuase we have the vector's mutex
							if(last != null && msg != last)
								throw new ARSException(QERROR);
							vec.removeElementAt(0);
							m_trace.finest("Message removed from queue [" + m_folder + "]: " + msg.getCreationTime());
							Date date = msg.getCreationTime();
							// The file name is rebuilt from the creation time, which is the same
							// key SerializeMessage used to write it.
							if (date != null) deleteMSF(buildMessageFileName(date));
				            // Wakes a producer that may be throttled in put now that there is
				            // room.
				            synchronized(this) { notify(); }
						}
					}
				}
				break;
			}
			if(last != null)
				throw new ARSException(QCOUNT_ERROR);
    		
    		synchronized(this) 
    		{ 
				try {
					// getTop holds this monitor, and wait releases it so put can notify; the
					// timeout makes the loop recheck the queue every two seconds even without a
					// notification.
					wait(2000);
				} catch (InterruptedException e) {}
    		}
	    	// Once unBlockPut has cleared the flag, this logs on each two-second pass but the loop
	    	// keeps waiting.
	    	if (!m_running) {
	    		SystemLog.info("Queue " + m_name + " not running");
		    } 
	    }
		return msg;
    }
	    
	private void deleteMSF(String msfFileName) {
		File msgFile = new File(msfFileName);
		// A missing file is ignored; an unwritable file or a failed delete is logged as
		// MSF_READ_ONLY.
		if (msgFile.exists()) {
			if(msgFile.canWrite()) {
				boolean deleted = msgFile.delete();
				if(!deleted) {
					SystemLog.error(m_loc.localize1("MSF_READ_ONLY", msgFile.toString()));
				}
			}
			else {
			    SystemLog.error(m_loc.localize1("MSF_READ_ONLY", msgFile.toString()));
			}
		}
	}
    // Number of messages in queue
    public final int size()
    {
    	return vec.size();
    }

    protected synchronized void SerializeMessage(Message msg) throws ARSException 
    {
		String filename = buildMessageFileName(msg.getCreationTime());
		// first, if the message has already been serialized, remove the msf file
		File msgFile = new File(filename);
		// A leftover file from an earlier partial write under the same creation time is removed
		// first.
		if (msgFile.exists()) {
			SystemLog.logger.fine("Overwriting existing partial msf file");
			deleteMSF(filename);
		}
	    int retry = 3;
	    // Allows three attempts: retry is 2, 1 and 0 after the decrements, and a failure when it
	    // reaches 0 throws.
	    while(retry-- != 0) {
	    	FileOutputStream fos = null;
	        ObjectOutputStream oos = null;
	        boolean success = false;
	        try {
	        	fos= new FileOutputStream(filename);
	        	oos= new ObjectOutputStream(new BufferedOutputStream(fos));
	        	oos.writeObject(msg);
	        	success = true;
	        }
	        catch(IOException e) {
	        	SystemLog.error(e);
	        }
	        finally {
	            // If the stream never opened, close throws and the attempt counts as failed; a
	            // close failure after a successful write also counts as a failure, so that attempt
	            // is repeated.
	            try{ oos.close(); } 
	            catch (Exception ignore) {
	            	success = false;
 	            	try { fos.close();}
					catch (Exception ignore2) {;} // close failed
	            }
	            if (success) {
	            	// Setting retry to 0 stops the loop after this iteration.
	            	retry = 0;
	            } else if (retry == 0) {
	            	throw new ARSException("Serialize failed");
	            } else {
	            	SystemLog.info("Rewriting "+filename);
	            }
	        }
       }
     }
    
    
	protected synchronized void DeserializeMessages()
	{
		// Lists the queue's own folder, because the constructor left m_msgDir pointing there.
		String[] messages = m_msgDir.list();
		Message msg = null;
		String messageFileName = null;
		int length = (messages != null) ? messages.length : 0; 
		SystemLog.info("Loading " + length + " " + m_name + " message files");
		int retry;
		for(int messageIndex = 0; messages != null && messageIndex < messages.length; messageIndex++) {
			messageFileName = messages[messageIndex];
			// Other files in the folder are skipped.
			if (messageFileName.endsWith(".msf")) {
		        retry = 3;
		        boolean success = false;
		        while(retry-- != 0) {
		            FileInputStream fis = null;
		            ObjectInputStream ois = null;
		            try {
			            fis = new FileInputStream(m_msgDirStr + messageFileName);
			            ois = new ObjectInputStream(new BufferedInputStream(fis));
			            msg = (Message) ois.readObject();
			            success = true;
			            // Setting retry to 0 ends the loop and also suppresses the Rereading
			            // notice in the finally block.
			            retry = 0;
		            } catch(ClassNotFoundException e) {
		        		SystemLog.error(e);
		        		SystemLog.error(m_loc.localize2("BAD_MSF_SCHEMA", m_msgDirStr + messageFileName, e.toString()));
		            } catch(IOException e) {
		        		SystemLog.error(e);
		        		SystemLog.error(m_loc.localize2("MSF_IO_ERROR", m_msgDirStr + messageFileName, e.toString()));
		            } finally {
			            try{ ois.close(); } catch (Exception ignore) { 
			            	try { fis.close(); } catch (Exception ignore2) {;} // close failed
			            }
			            // retry is 0 after both a success and the third failure, so the notice
			            // appears only before the second and third attempts.
			            if(retry != 0) // but if we do retry, let the operator know
				           SystemLog.info("Rereading "+m_msgDirStr+messageFileName);
		            }
		        }
	            // A file still unreadable after three attempts is deleted so it is not retried on
	            // the next start.
	            if(success) {
					synchronized(vec) {
			            if(vec.isEmpty()) {
				            vec.insertElementAt(msg, 0);
			            }
		            	else {
			            	Date msgDate = msg.getCreationTime();
			            	if (msgDate != null) {
				            	if(msgDate.before(vec.elementAt(0).getCreationTime())) {
				            		vec.insertElementAt(msg, 0);
				            	} else {
				            		// placed before the first newer message, or last
				            		int msgIndex = 0;
				            		for(; msgIndex < vec.size(); msgIndex++) {
				            			Date nextDate = vec.elementAt(msgIndex).getCreationTime();
				            			// Inserts before the first strictly newer message, so
				            			// equal times keep load order; with times 10, 20 and 30
				            			// already loaded, a new message at time 20 is inserted at
				            			// index 2.
				            			if(nextDate != null && msgDate.before(nextDate)) {
					            			break;
				            			}
				            		}
				            		vec.insertElementAt(msg, msgIndex);
				            	}
			            	}
		            	}
		            }
	            	m_trace.finest("Message deserialized to queue [" + m_folder + "]: " + msg.getCreationTime());
	            }
	            else {
	            	deleteMSF(m_msgDirStr + messageFileName);
	            }   	
	        }
		}
	}
    
	/**
	 * Calendar.MONTH is zero-based and no field is zero-padded, so the first month gives 0 and a
	 * time of 9 seconds and 42 ms ends in -9-42.msf; names stay distinct only while creation times
	 * differ, and Message keeps those times at least one millisecond apart.
	 */
	private synchronized String buildMessageFileName(Date date) 
	{
    	GregorianCalendar calendar = new GregorianCalendar();
    	calendar.setTime(date);
		StringBuilder filename = new StringBuilder();
		filename.append(m_msgDirStr).append(calendar.get(Calendar.MONTH))
	        	.append("-")
	            .append(calendar.get(Calendar.DATE))
	            .append("-")
	            .append(calendar.get(Calendar.YEAR))
	            .append("@")
	            .append(calendar.get(Calendar.HOUR_OF_DAY))
	            .append("-")
	            .append(calendar.get(Calendar.MINUTE))
	            .append("-")
	            .append(calendar.get(Calendar.SECOND))
	            .append("-")
	            .append(calendar.get(Calendar.MILLISECOND))
	            .append(".msf");
		return filename.toString();
	}
    
    private static int getMaxQueueLengthSetting()
    {
        DWORDSetting s = null;
        
        try {
            s = new DWORDSetting("MAX_QUEUE", false, MAX_QUEUE_DEFAULT, 1, 100000);
            return s.getIntValue();
        } catch (Exception e) {
            SystemLog.error(e);
        }
        // Falls back to 500 when the setting cannot be read.
        return MAX_QUEUE_DEFAULT;
    }
}

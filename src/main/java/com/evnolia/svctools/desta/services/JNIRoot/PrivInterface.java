/*
 * Implements a framed TCP protocol with three roles: a listener accepts sockets and wraps each as
 * a source, a consumer connects with retries, and both ends then exchange a handshake of version,
 * OS string and type. Every message starts with a fixed-layout header bracketed by leader and
 * trailer marker values, optionally followed by a data block framed by its own leader, type code,
 * length and trailer. All traffic goes through the buffered streams built in SocketResources, so
 * blocks must be read in the order they were sent. Received header and payload are kept in public
 * fields that each read overwrites.
 */
package com.evnolia.svctools.desta.services.JNIRoot;

import com.evnolia.svctools.desta.util.DESTALog;
import com.evnolia.svctools.desta.util.DRI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrivInterface 
{
	/**
	 * Protocol version sent as a single int in both directions of the handshake.
	 */
	public static final int KPIVersion = 131;

	/**
	 * Default socket read timeout in milliseconds, used when the "wccproxy.socketReadTimeout"
	 * property is missing or not an integer.
	 */
	public static final int KCSRecvTimeout = 15000;
	/**
	 * Sleep between consumer connect attempts; with the default 130 tries, sleeps follow failures
	 * 1 to 129, so about 129 * 2 s = 258 s pass before the fatal failure.
	 */
	public static final int KConnectAttemptInterval = 2000;

	//PI Commands
	public static final short 	KAck 						= 1;
	/**
	 * Command codes written into PckHdr.m_Cmd; codes 9 to 13 also serve as PrivException
	 * severities and as the request command sent by retrieveAndThrowPE.
	 */
	public static final short 	KNak 						= 2;
 	public static final short 	KBye 						= 3;
 	public static final short 	KConsumerHandShake 			= 4;
 	public static final short 	KSourceHandShake 			= 5;
 	public static final short 	KMore 						= 6;
 	public static final short 	KGetMore 					= 7;
 	public static final short 	KNoMore 					= 8;
 	public static final short 	KFatalMsg 					= 9;
 	public static final short 	KErrorMsg 					= 10;
 	public static final short 	KWarningMsg 				= 11;
 	public static final short 	KInfoMsg 					= 12;
 	public static final short 	KAllMsg 					= 13;
 	public static final short 	KClearMsg 					= 14;
 	public static final short	KBindMsg 					= 15;
 	public static final short	KCallMsg 					= 16;
 	public static final short	KShutdown 					= 17;
 	public static final short  	KNxt 						= 18;
 	/**
 	 * The only negative code here; test uses it as the command of its echo packets.
 	 */
 	public static final short  	KPrivLaunch 				= -50;
 	public static final short 	KPrivEvtReader 				= 51;
 	public static final short	KPrivDSMI 					= 52;
 	public static final short	KPrivIndict					= 53;
 	/**
 	 * Role values kept in m_interfaceType, separate from the command codes even where the numbers
 	 * coincide.
 	 */
 	public static final short 	KListener 					= 0;
 	public static final short	KSource 					= 1;
 	public static final short 	KConsumer 					= 2;
	/**
	 * Default port; test connects to this value plus 1825.
	 */
	public static final int 	KDefPort7920 				= 7920;

 	/**
 	 * Fixed ports, exposed only through the static getters below.
 	 */
 	protected static final int 	KDefEvtReaderPort			= 7931;
 	protected static final int 	KDefDSMIPort				= 7932;
 	protected static final int 	KDefIndictmentPort			= 7933;
  	protected static final int 	KDefLaunchPort				= 7934;

 	/**
 	 * m_ss is set only for the listener role, m_cs only for source and consumer roles.
 	 */
 	protected ServerSocket m_ss = null;
	protected Socket m_cs = null;
	protected int m_port = KDefPort7920;
	protected short m_interfaceType = KListener;
	/**
	 * m_lastSeqSent is stamped into each outgoing header and then incremented; m_lastSeqRecv
	 * starts at -1 and holds the sequence of the last header read.
	 */
	protected int m_lastSeqSent;
	protected int m_lastSeqRecv;
	protected boolean m_active;

	/**
	 * Chunk size for flushing writes and growing read buffers, and the socket send buffer size.
	 */
	protected static final int KsockSize = 16384;
	/**
	 * Public and mutable; read by the four-argument constructor at construction time.
	 */
	public static int KmaxTry = 130;

	protected boolean m_more = false;
	/**
	 * Payloads filled by GetPckAndByteData and GetPckAndIntData, and the last header read.
	 */
	public byte[] m_rbbuf = null;
	public int[] m_ribuf = null;
	public PckHdr m_rph = null;
	/**
	 * Set by chkDataLeader on reads and by the Send*Data methods on writes; readRaw* use m_dataLen
	 * as the element count, so the leader must be read first.
	 */
	public int m_dataType = -1;
	public int m_dataLen = 0;
	private BufferedInputStream m_buffIn = null;
	private BufferedOutputStream m_buffOut = null;
	private DataInputStream m_dataIn = null;
	private DataOutputStream m_dataOut = null;

	/**
	 * Shared by every instance; the lock is a distinct String object used only as a monitor.
	 */
	private static Socket m_newConsumerSocket = null;
	private static String m_newConsumerSocketLock = new String();
	
	/**
	 * m_active is cleared by any header send or read failure, so this also drops after a broken
	 * stream.
	 */
	public boolean IsConnected() { return m_active; }
	
	public static int getLauncherPort()
	{
		return KDefLaunchPort;
	}
	public static int getEvtReaderPort()
	{
		return KDefEvtReaderPort;
	}
	public static int getDSMIPort()
	{
		return KDefDSMIPort;
	}
	
	public static int getIndictmentPort()
	{
		return KDefIndictmentPort;
	}
	
	/**
	 * Closes the socket of a consumer connection still being set up so that another thread can
	 * unblock it; with none pending it does nothing, and close errors are ignored.
	 */
	public static void abortConsumerConnection()
	{
		synchronized(m_newConsumerSocketLock)
		{
			if(m_newConsumerSocket != null)
			{
				try
				{
					m_newConsumerSocket.close();
				}
				catch(Exception e)
				{}
			}
		}
	}
	
  
  /**
   * Filled by the handshake; they keep -1 or null when the peer's reply is missing.
   */
  private int m_peerPIVersion = -1;
  private String m_peerPIType = null;
  private String m_peerOSVersion = null;
  /**
   * Local OS description sent in the handshake: os.name and os.version joined by a space.
   */
  private final static String m_myOSVersion = new String( System.getProperty("os.name") + " "
	                                          + System.getProperty("os.version") );
	                                          
  private final static String m_MyPIType    = new String("WEBES_PI");
	
	private int m_maxTry = KmaxTry;  //number of times to try to connect to a Service Consumer
																	//retry is delayed by the KConnectAttemptInterval
  private int m_CSRcvTimeout;  //socket read timeout in milliseconds
  
	/**
	 * Starts true and is only ever set false, by handshake steps that receive nothing.
	 */
	protected boolean m_handshakeOK = true;
	
	/**
	 * Leaves every field at its default and opens no socket.
	 */
	protected PrivInterface(){;}

  /**
   * Uses the current value of KmaxTry as the retry count.
   */
  public PrivInterface(short type, int iport, Socket ics, String node )
{
	  this(type,iport,ics,node,KmaxTry);
  }
  
	/**
	 * Sets up the socket for the given role; exceptions are caught and dropped here, so the
	 * constructor does not throw and callers learn of failure through state such as IsConnected.
	 */
	public PrivInterface(short type, int iport, Socket ics, String node, int maxTry ) 
	{
		m_port = iport;
		m_interfaceType = type;
		m_active = false;
		m_cs = null;
		m_ss = null;
		m_lastSeqSent = 0;
		m_lastSeqRecv = -1;
		m_maxTry = maxTry;

		try
		{
			 // A missing or non-numeric property throws inside this block and falls back to 15000
			 // ms.
			 m_CSRcvTimeout = (new Integer(DRI.getProperty( "wccproxy.socketReadTimeout" ) )).intValue();
		}
		catch(Exception e)
		{
			 m_CSRcvTimeout = KCSRecvTimeout;
		}
		
		// A null node becomes the loopback address before NewConsumer sees it.
		String localAddr = "127.0.0.1";
		if (node == null)
			node = new String(localAddr);
		try
		{
			// Listener binds a server socket on m_port; consumer connects and runs the client
			// handshake; source only wraps the accepted socket, its server handshake being run
			// afterwards by Listen.
			switch (m_interfaceType)
			{
				case KListener:
					m_ss = new ServerSocket( m_port );
					m_active = true;
					break;

				case KConsumer:
					NewConsumer(node);
					break;

				case KSource:
					m_cs = ics;
					SocketResources();
					break;
				}
		}
		catch (Exception e)
		{
  		}
		
		return;
	}

	/**
	 * Listener closes its server socket; consumer and source close the data streams, then the
	 * buffers, then the socket. Any exception is printed and ends the method, leaving the later
	 * fields as they were.
	 */
	public void close()
	{
		try
			{
			switch (m_interfaceType)
				{
				case KListener:
						m_ss.close(); 
						m_ss = null;
						m_active = false;
						break;
					case KConsumer:
					case KSource:
						m_dataIn.close();
						m_buffIn.close();
						m_dataOut.close();
						m_buffOut.close();
						m_cs.close(); 
						m_cs = null;
						break;
				}

				m_active = false;

				m_dataIn = null;
				m_dataOut = null;
				m_buffIn = null;
				m_buffOut = null;
			} 
		catch (Exception e)
			{
				e.printStackTrace();
				System.out.println(e.toString());
			}
	}


	/**
	 * Sends a KGetMore header only while m_more is set; otherwise returns false and sends nothing.
	 */
	public boolean askForMore() throws PrivException
	{
		boolean rval = false;
		PckHdr ph = new PckHdr(0,KGetMore,(short)0,4);
		if(m_more)
		{
			rval = SendPckHdr(ph);
		}
		return rval;
	}
	public boolean isMore() 
	{
		return m_more;
	}
	
	/**
	 * Like askForMore but sends KNoMore and clears m_more after sending.
	 */
	public boolean askForNoMore() throws PrivException
	{
		boolean rval = false;
		PckHdr ph = new PckHdr(0,KNoMore,(short)0,4);
		if(m_more)
		{
			rval = SendPckHdr(ph);
			m_more = false;
		}
		return rval;
	}
	
	public InetAddress getConnAddr()
	{
		return (m_cs != null ? m_cs.getInetAddress() : null );
	}
	
	/**
	 * Blocks in accept, wraps the socket as a source and runs the server handshake on it. An
	 * accept failure marks this listener inactive and throws an error; a handshake exception
	 * closes the accepted socket before being rethrown.
	 */
	public PrivInterface Listen() throws PrivException
	{
		PrivInterface newSource = null;
		try
		{
			Socket s = m_ss.accept();
			newSource = new PrivInterface( KSource, KListener, s,null );
		}
		catch( IOException e )
		{
			m_active = false;
			String x = "PI.accept failed: " + e.toString();
			throw new PrivException(x, KErrorMsg);
		}
		
		if(newSource != null)
		{
			try
			{
				serverHandshake(newSource);
			}
			catch( PrivException e )
			{
				try
				{
					if( newSource.m_cs != null )
						newSource.m_cs.close();
				}
				catch( IOException e2 )
				{}
				throw e;
			}
		}
		
		return newSource;
	}

 
	/**
	 * Must run before any send or read, since those use the streams built here; any failure is
	 * rethrown as fatal.
	 */
	public void SocketResources() throws PrivException
	{
		try
		{
			// Receive buffer is set to 65536 bytes, four times the send size.
			m_cs.setReceiveBufferSize( 65536 );
			m_cs.setSendBufferSize( KsockSize );
			m_buffIn = new BufferedInputStream( m_cs.getInputStream() );
			m_dataIn = new DataInputStream( m_buffIn );
			m_buffOut = new BufferedOutputStream( m_cs.getOutputStream() );
			m_dataOut = new DataOutputStream( m_buffOut );		
			m_active = true;
		}
		catch( Exception e )
		{
			String x = "PI.SocketResources failed: " + e.toString();
			throw new PrivException(x, KFatalMsg);
		}
	}


  /**
   * Retries the connection until it succeeds or the failure count reaches m_maxTry, which throws a
   * fatal exception. Each failure closes any partial socket and sleeps KConnectAttemptInterval.
   * After connecting it runs clientHandshake, then clears the shared socket so a later abort
   * cannot close this connection.
   */
  public void NewConsumer(String host) throws PrivException
  {
    boolean connected = false;
    int conTry = 0;
    do
    {
	    try
        {
          	if (host == null)
	        	host = new String("localhost");
          	// Published in the static field so abortConsumerConnection on another thread can close
          	// it.
          	m_newConsumerSocket = m_cs = new Socket(host,m_port);

            SocketResources();
			connected = true;
        }
		catch( Exception e )
		{
  	      ++conTry;
          if ( conTry >= m_maxTry )
        	  {
				throw new PrivException( "failed to connect after: "+conTry+" trys", KFatalMsg );
        	}
        // Logs only the first failure and every 25th, e.g. attempts 1, 25, 50, 75.
        if( conTry == 1 || ( conTry % 25 == 0 ) )
        	{
				DESTALog.logItem( "connection attempt: "+Integer.toString(conTry)+
									", node:"+host+" port:"+m_port+"error:  "+e, 2 );
			}
		try
		{
			// m_cs may hold a socket from this attempt whose stream setup failed; it is closed
			// before retrying.
			if( m_cs != null )
			  m_cs.close();
			Thread.sleep( KConnectAttemptInterval );
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
			System.out.println(e1.toString());
			DESTALog.logItem( "connection attempt, close file and sleep: "+Integer.toString(conTry)+
								", node:"+host+" port:"+m_port+"error:  "+e, 2 );
		}
     }
     }while (!connected);
     if(connected)
     {
     	clientHandshake();
     }
		// reset to allow re-connects from aborted events
		synchronized(m_newConsumerSocketLock)
		{
			m_newConsumerSocket = null;
		}
  }
  
  /**
   * InetAddress.getHostName may do a reverse name lookup, so this call can block.
   */
  public String getPeerHostname()
  {
  	return ( m_cs != null ? m_cs.getInetAddress().getHostName() : null );
  }

  /**
   * Runs on the accepted source pi with the configured read timeout, so a silent client fails
   * within that time instead of blocking forever; the previous timeout is restored at the end. It
   * waits for KConsumerHandShake, replies KSourceHandShake, sends version, OS and type, then reads
   * the peer's three items. This order must mirror clientHandshake; any other first command
   * exchanges nothing further.
   */
  protected void serverHandshake(PrivInterface pi) throws PrivException
  {
	    int oldTimeout = 0;
	    
	    oldTimeout = pi.getCSRcvTimeout();
	    pi.setCSRcvTimeout();
	    
		//wait to receive client handshake
		PckHdr pack = pi.getHeaderPck();
		if(pack == null)
		{
			m_handshakeOK = false;
		}
		else if( pack.m_Cmd == KConsumerHandShake )
		{
			// client connected, init   
			PckHdr cmdPck = new PckHdr( 0,KSourceHandShake,(short)0,4 );
			 try
			  {
			  pi.SendPckHdr(cmdPck);
			  }
			  catch(Exception e)
			  {
				 // A failure sending the reply header is only logged and the handshake continues.
				 DESTALog.logItem("Error", e, 4); 
			  }
			  
			 //send version digit
			 int[] data = {KPIVersion};
			 pi.SendIntData(data,1,true,true);
			 //send OS info and PI type
			 pi.SendByteData(m_myOSVersion.getBytes(),m_myOSVersion.getBytes().length, true, true);
			 pi.SendByteData(m_MyPIType.getBytes(),m_MyPIType.getBytes().length, true, true);
			  
			  //receive version digit
			  data = null;
			  data = pi.GetIntData();
			  if(data != null)
			  {
			  	pi.m_peerPIVersion = data[0];
			  }
			  else
			  {
			 	 m_handshakeOK = false;
			  }
			  
			  //receive peer OS info
			  byte[] tmp = pi.GetByteData();
			  if(tmp != null)
			  {
			  	pi.m_peerOSVersion = new String(tmp);
			  }
			  else
			  {
			  m_handshakeOK = false;
			  }
			  //receive peer PI type
			  tmp = pi.GetByteData();
			  if(tmp != null)
			  {
			  pi.m_peerPIType = new String(tmp);
			  }
			  else
			  {
			  m_handshakeOK = false;
			  }
		}
		
		pi.setCSRcvTimeout(oldTimeout);
  }
  
    /**
     * Mirror of serverHandshake: sends KConsumerHandShake, waits for KSourceHandShake, reads the
     * peer's version, OS and type first and only then sends its own, so the two sides never both
     * wait to read.
     */
    public void clientHandshake() throws PrivException
    {
        int oldTimeout = 0;
        
        oldTimeout = getCSRcvTimeout();
	    setCSRcvTimeout();
	    
	    //send handshake
	    PckHdr cmdPck = new PckHdr( 0,KConsumerHandShake,(short)0,4 );
	    try
	    {
		  SendPckHdr(cmdPck);
	    }
	    catch (Exception e1)
	    {
	                        DESTALog.logItem("PrivInterface.clientHandshake: Error sending pckhdr", e1,
	                                        4);
	    }
	  	
	  	//wait for server handshake
	    PckHdr pack = getHeaderPck();
	    if(pack == null)
	    {
	    	m_handshakeOK = false;
	    }
    	else if( pack.m_Cmd == KSourceHandShake )
		{
			//receive version digit
			int[] data = null;
			data = GetIntData();
			if(data != null)
			{
			  m_peerPIVersion = data[0];
			}
			else
			{
				m_handshakeOK = false;
			}
			//receive peer OS info
			byte[] tmp = GetByteData();
			if(tmp != null)
			{
			  m_peerOSVersion = new String(tmp);
			}
			else
			{
				m_handshakeOK = false;
			}
			//receive peer PI type
			tmp = GetByteData();
			if(tmp != null)
			{
			  m_peerPIType = new String(tmp);
		    }
			else
			{
				m_handshakeOK = false;
			}
			//send version digit
			data = new int[]{KPIVersion};
			SendIntData(data,1,true,true);
			//send OS info and PI type
			SendByteData(m_myOSVersion.getBytes(),m_myOSVersion.getBytes().length, true, true);
			SendByteData(m_MyPIType.getBytes(),m_MyPIType.getBytes().length, true, true);
		}
		setCSRcvTimeout(oldTimeout);
    }  
  
	/**
	 * Reads a header into m_rph and returns false, without reading any payload, when it reports
	 * fatal or error. The data block is read only when m_ldataLen is positive; otherwise m_rbbuf
	 * keeps its previous contents.
	 */
	public boolean GetPckAndByteData() throws PrivException
	{
		boolean rval = true;
		m_rph = getHeaderPck();
		if(m_rph == null)
			return false;
		if(m_rph.isFatal() || m_rph.isError())
		{
			return false;
		}
		if (m_rph.m_ldataLen > 0 )
			m_rbbuf = GetByteData();
		return rval;
	}

	/**
	 * Same flow as GetPckAndByteData but fills m_ribuf from an int block.
	 */
	public boolean GetPckAndIntData() throws PrivException
	{
		boolean rval = true;
		m_rph = getHeaderPck();
		if(m_rph == null)
			return false;
		if(m_rph.isFatal() || m_rph.isError())
		{
			return false;
		}
		if (m_rph.m_ldataLen > 0 )
			m_ribuf = GetIntData();
		return rval;
	}

	/**
	 * Overwrites ph.m_seq with the send counter, so the first header carries 0 and the next 1.
	 * Fields go out as int, int, short, short, then four ints (28 bytes) in the order getHeaderPck
	 * reads them. A failure marks the link inactive and throws fatal, so a normal return is always
	 * true.
	 */
	public boolean SendPckHdr( PckHdr ph ) throws PrivException
	{
		boolean rval = true;
		try
		  {
		  //send a full message
		  ph.m_seq = m_lastSeqSent;
		  m_lastSeqSent++;
		  m_dataOut.writeInt( ph.m_l );
		  m_dataOut.writeInt( ph.m_eCtrl );
		  m_dataOut.writeShort( ph.m_Cmd );
		  m_dataOut.writeShort( ph.m_CmdStatus );
		  m_dataOut.writeInt( ph.m_ldataLen );
		  m_dataOut.writeInt( ph.m_nhdrLen );
		  m_dataOut.writeInt( ph.m_seq );
		  m_dataOut.writeInt( ph.m_t );
		  m_dataOut.flush();
		  }
		catch(Exception e)
		  {
		  rval = false;
		  m_active = false;
		  throw new PrivException(e.toString(), KFatalMsg);
		  }
		return rval;
	}


	/**
	 * Sends the header, then the whole array as one framed byte block; data must be non-null.
	 */
	public boolean SendPckAndByteData(PckHdr ph,byte[] data) throws PrivException
	{
		boolean rVal = true;
		if(!SendPckHdr(ph))
		{
			rVal = false;
		}
		else
		{
			rVal = SendByteData(data, data.length,true,true);
		}
		return rVal;
	}

	public boolean SendPckAndIntData(PckHdr ph,int[] data) throws PrivException
	{
		boolean rVal = true;
		if(!SendPckHdr(ph))
		{
			rVal = false;
		}
		else
		{
			rVal = SendIntData(data, data.length,true,true);
		}
		return rVal;
	}
	
	/**
	 * Header-only messages with no data block.
	 */
	public boolean SendBye() throws PrivException
	{
		PckHdr ph = new PckHdr(0,KBye,(short)0,4);
		return SendPckHdr(ph);
	}
	
	public boolean SendShutdown() throws PrivException
	{
		PckHdr ph = new PckHdr(0,KShutdown,(short)0,4);
		return SendPckHdr(ph);
	}

	/**
	 * On a fatal or error header, asks the peer for its message of that severity and throws it;
	 * otherwise returns quietly.
	 */
	protected void chkFatalError(PckHdr ph) throws PrivException
	{
		if(ph.isFatal())
		{
			retrieveAndThrowFatalPE();
		}
		else if(ph.isError())
		{
			retrieveAndThrowErrorPE();
		}
	}

	protected void retrieveAndThrowFatalPE() throws PrivException
	{
		retrieveAndThrowPE(KFatalMsg);
	}
	protected void retrieveAndThrowErrorPE() throws PrivException
	{
		retrieveAndThrowPE(KErrorMsg);
	}

	/**
	 * Returns the peer's warning text, or "No Warnings" when the peer replies "No Errors".
	 */
	public String retrieveWarningPE() throws PrivException
	{
		PrivException pe = retrieveAndThrowPE(KWarningMsg);
		if(pe == null)
			return new String("No Warnings");
		return pe.toString();
	}
	public String retrieveInfoPE() throws PrivException
	{
		PrivException pe = retrieveAndThrowPE(KInfoMsg);
		if(pe == null)
			return new String("No Informational messages");
		return pe.toString();
	}
	
	public boolean clearPrivExceptions() throws PrivException
	{
		PckHdr ph = new PckHdr(0, KClearMsg,(short)0,4);
		return SendPckHdr(ph);
	}
	
	/**
	 * The severity argument is not used; it always requests KAllMsg.
	 */
	protected PrivException retAllPE(short severity) throws PrivException
	{
		return retrieveAndThrowPE(KAllMsg);
	}

	/**
	 * Sends the severity as a command and reads one byte block as the message. "No Errors" yields
	 * null; fatal and error severities are thrown, others returned. A missing reply throws fatal
	 * with the default text chosen below.
	 */
	protected PrivException retrieveAndThrowPE(short Severity) throws PrivException
	{
		String defFail = null;
		switch(Severity)
		{
			case KFatalMsg:
					defFail = new String("PI.retrieveAndThrowPE Fatal failed get errors");
					break;
			case KErrorMsg:
					defFail = new String("PI.retrieveAndThrowPE Error failed get errors");
					break;
			case KWarningMsg:
					defFail = new String("PI.getWarning failed get errors");
					break;
			case KInfoMsg:
					defFail = new String("PI.getInfo failed get errors");
					break;
			case KAllMsg:
					defFail = new String("PI.getAll failed get errors");
		}
		
		PrivException pe = null;
		PckHdr ph = new PckHdr(0, Severity,(short)0,4);
		if(SendPckHdr(ph))
		{
			byte[] ermsg = GetByteData();
			if(ermsg == null)
			{
			  pe = new PrivException(defFail, KFatalMsg);
				throw pe;
			}
			String msg = new String(ermsg);
			if(msg.equals(new String("No Errors")) )
			{
				return null;
			}
			// fatal and error severities are thrown, the others are returned
			if((Severity == KFatalMsg) || (Severity == KErrorMsg))
			{
				pe = new PrivException(msg, Severity);
				throw pe;
			}
			pe = new PrivException(msg, Severity);
			return pe;
		}
		throw new PrivException(defFail, KFatalMsg);
	}


	/**
	 * Clears m_rph, then reads the 28-byte header in send order and checks the leader and trailer
	 * marker values. A marker mismatch is caught by the general handler and rethrown as fatal, so
	 * this returns a non-null header or throws, marking the link inactive.
	 */
	public PckHdr getHeaderPck() throws PrivException
	{
		m_rph = null;
		PckHdr ph = new PckHdr();
		ph.m_l = 0;
		ph.m_t = 0;
		try
		  {
		  ph.m_l = m_dataIn.readInt();
		  ph.m_eCtrl = m_dataIn.readInt();
		  ph.m_Cmd = m_dataIn.readShort();
		  ph.m_CmdStatus = m_dataIn.readShort();
		  ph.m_ldataLen = m_dataIn.readInt();
		  ph.m_nhdrLen = m_dataIn.readInt();
		  ph.m_seq = m_dataIn.readInt();
		  ph.m_t = m_dataIn.readInt();
		  // validate the packet header leader and trailer markers
		  if( (ph.m_l != 303174162) || (ph.m_t != 555819297) )
		   {
			String x = new String("leader:"+Integer.toHexString(ph.m_l)+" trailer:"+Integer.toHexString(ph.m_t) );
			ph = null;
		   	throw new PrivException(x, KErrorMsg );
			}
		m_lastSeqRecv = ph.m_seq;
		}
		catch( Exception e )
		  {
		   ph = null;
		   m_active = false;
   		 throw new PrivException(e.toString(), KFatalMsg);
		}
		return ph;
	}

	/**
	 * Reads the 12-byte data leader: marker, type code and element count into m_dataType and
	 * m_dataLen. A bad marker is thrown as an error, a stream failure as fatal.
	 */
	boolean chkDataLeader() throws PrivException
	{
		boolean rVal = true;
		try
			{
				int dl = m_dataIn.readInt();
				// data leader marker
				if( dl != 875836468 )
				 {
					String x = new String("chkDataLeader Miss-match:"+Integer.toHexString(dl) );
					throw new PrivException(x, KErrorMsg );
				 }
				m_dataType = m_dataIn.readInt();
				m_dataLen = m_dataIn.readInt();
			}
			catch(PrivException pe)
			{
				throw pe;
			}
			catch( Exception e )
			{
				String x = "PI.chkDataLeader "+e.toString();
				throw new PrivException(x, KFatalMsg);
			}
		return rVal;
	}

	/**
	 * Reads the 4-byte trailer marker; a mismatch is rewrapped as fatal by the general handler.
	 */
	boolean chkDataTrailer() throws PrivException
	{
		boolean rVal = true;
		try
			{
			int dt = m_dataIn.readInt();
			// data trailer marker
			if( dt != 1128481603 )
			 {
				String x = new String("chkDataTrailer Miss-match:"+Integer.toHexString(dt) );
				throw new PrivException(x, KErrorMsg );
			 }
			}
		catch(Exception e)
			{
				throw new PrivException(e.toString(), KFatalMsg);
			}

		return rVal;
	}

	/**
	 * Checks an in-memory block: marker at offset 0, size payload bytes, trailer after. For size
	 * 10 it reads bytes 0 to 3, skips 10, reads bytes 14 to 17; arrays shorter than size + 8 hit
	 * end of stream and throw fatal.
	 */
	boolean chkDataPck( byte [] data, int size ) throws PrivException
	{
		boolean rval = true;
		ByteArrayInputStream bais = new ByteArrayInputStream(data,0,size+8);
		DataInputStream dis = new DataInputStream(bais);		
		try
			{
			int dl = dis.readInt();
			dis.skipBytes(size);
			int dt = dis.readInt();
			if( (dl != 875836468) || (dt != 1128481603) )
			 {
				String x = new String("chkDataPck l:"+Integer.toHexString(dl)+"  t:"+Integer.toHexString(dt) );
				throw new PrivException(x, KErrorMsg );
			 }
			}
		catch(Exception e)
			{
				throw new PrivException(e.toString(), KFatalMsg);
			}
			bais = null;
			dis = null;
			return rval;
	}

	/**
	 * Reads m_dataLen bytes and then the trailer, growing the buffer chunk by chunk so memory
	 * follows bytes actually received. For 40000: buffer starts at 16384, stays for chunk 0, grows
	 * to 32768 for chunk 1, and to 40000 for the 7232-byte remainder. Zero length gives an empty
	 * array and reads only the trailer.
	 */
	public byte[] readRawByteData() throws PrivException
	{
		byte[] data = null;
	 try
	  {
	  	int x;
	  	int len = m_dataLen;
		if( len < 0 )
			throw new PrivException("PI.readRawByteData invalid length:"+len, KErrorMsg);
		data = new byte[Math.min(len, KsockSize)];
		int fullread = len/KsockSize;
		int partialread = len%KsockSize;
		int cnt ;
		int readSize = KsockSize;
		//read out as many full packets as we need to
		for( cnt = 0; cnt < fullread; cnt++ )
			{
			data = growBytes(data, (cnt+1)*KsockSize, len);
			for( x = 0; x < readSize; x++ )
				{
				data[cnt*KsockSize+x] = m_dataIn.readByte();
				}
			}

  // read the left over partial packet if it exists
		if(partialread > 0 )
		 {
			data = growBytes(data, len, len);
			for( x = 0; x < partialread; x++ )
				{
				data[fullread*KsockSize+x] = m_dataIn.readByte();
			 	}
		 }

		if( !chkDataTrailer() )
			{
			data = null;
			}
		 }
	  catch( Exception e )
		{
  	    throw new PrivException(e.toString(), KFatalMsg);
	 	}
		return data;
	}

	/**
	 * Returns buf when large enough, else at least doubles it, capped at max; long arithmetic
	 * keeps length * 2 from overflowing int. Example: 16384, needed 32768, max 40000 gives 32768.
	 */
	private static byte[] growBytes(byte[] buf, int needed, int max)
	{
		if( needed <= buf.length )
			return buf;
		long grown = Math.max((long) needed, (long) buf.length * 2);
		return Arrays.copyOf(buf, (int) Math.min(grown, (long) max));
	}

	/**
	 * Int-array twin of growBytes.
	 */
	private static int[] growInts(int[] buf, int needed, int max)
	{
		if( needed <= buf.length )
			return buf;
		long grown = Math.max((long) needed, (long) buf.length * 2);
		return Arrays.copyOf(buf, (int) Math.min(grown, (long) max));
	}
	
	/**
	 * Returns null for a non-byte type without reading that block's payload or trailer, so those
	 * bytes remain on the stream.
	 */
	public byte[] GetByteData() throws PrivException
	{
		
		if( !chkDataLeader() )
			 return null;
		// data type 1 is bytes
		if(m_dataType != 1)
		 return null;		
		return( readRawByteData());
	}
	
	/**
	 * Dispatches on the leader's type: 0 reads ints, 1 reads bytes; any other type returns null
	 * with the payload left unread.
	 */
	public Object GetData() throws PrivException
	{
		Object ret = null;
		if( !chkDataLeader() )
			 return null;
		switch( m_dataType )
		{
			case 0 :
				ret = readRawIntData();
				break;
			case 1:
				ret = readRawByteData();
		}
		return ret;
	 
	}

	/**
	 * Same scheme as readRawByteData in chunks of 4096 ints. For 5000 ints: buffer starts at 4096,
	 * one full chunk, then grows to 5000 for the 904-int remainder.
	 */
	public int[] readRawIntData() throws PrivException
	{	
	int[] data = null;
	 try
	  {
	  	
	  	int icnt;
	  	int len = m_dataLen;
		if( len < 0 )
			throw new PrivException("PI.readRawIntData invalid length:"+len, KErrorMsg);
		data = new int[Math.min(len, KsockSize/4)];

		int fullread = len/(KsockSize/4);
		int partialread = len%(KsockSize/4);
		int cnt,idx ;
		//read out as many full packets as we need to
		idx = 0;
		for( cnt = 0; cnt < fullread; cnt++ )
			{
			data = growInts(data, idx + KsockSize/4, len);
			for( icnt = 0; icnt < KsockSize/4; icnt++ )
				{
				data[idx] = m_dataIn.readInt();
				idx++;
				}
			}

  // read the left over partial packet if it exists
		if(partialread > 0 )
		 {
			data = growInts(data, len, len);
			for( icnt = 0; icnt < partialread; icnt++ )
				{
				data[idx] = m_dataIn.readInt();
				idx++;
			 	}
		 }

		if( !chkDataTrailer() )
			{
			data = null;
			}
		 }
	  catch( Exception e )
		{
  	    throw new PrivException(e.toString(), KFatalMsg);
	 	}
		return data;
	}

	/**
	 * Returns null for a non-int type, leaving that block's payload unread.
	 */
	public int[] GetIntData() throws PrivException
	{
		if( !chkDataLeader() )
			 return null;
		if(m_dataType != 0)
			return null;
		return( readRawIntData());
	}

	/**
	 * Records type 1 and the length even when no leader is written. Payload goes out in 16384-byte
	 * chunks, each flushed; the remainder is flushed only with the trailer. For 40000 bytes: two
	 * flushed chunks, 7232 bytes, then the trailer. Every caller in this class passes true for
	 * both flags.
	 */
	protected boolean SendByteData(byte[] data,int datalen,boolean sendDataHeader,boolean sendDataTrailer) throws PrivException
	{
		boolean rval = true;
		try
		{
			m_dataType = 1;
			m_dataLen = datalen;
			if(sendDataHeader)
			{
				m_dataOut.writeInt( 875836468 );
				m_dataOut.writeInt( m_dataType );
				m_dataOut.writeInt( m_dataLen );
			}
			if( datalen > 0 )
			{
				int fullwrite = datalen/KsockSize;
				int partialwrite = datalen%KsockSize;
				int cnt;
				for( cnt = 0; cnt < fullwrite; cnt++ )
					{
					m_dataOut.write(data,cnt*KsockSize,KsockSize);  // flush packet
					m_dataOut.flush();
					}
				if( partialwrite > 0 )
				 {
				 m_dataOut.write(data,cnt*KsockSize,partialwrite);  // partial packet
				 }
			 }
			if(sendDataTrailer)
			 {
			 m_dataOut.writeInt( 1128481603 );
			 m_dataOut.flush();
			}
		}
		catch( Exception e )
		{
  	    throw new PrivException(e.toString(), KFatalMsg);
		}
		return rval;
	}


	/**
	 * Unlike SendByteData, type and length are recorded only when the leader is written. Chunks
	 * are 4096 ints, matching 16384 bytes; data must hold at least datalen elements.
	 */
	protected boolean SendIntData(int[] data,int datalen,boolean sendDataHeader,boolean sendDataTrailer) throws PrivException
	{
		boolean rval = true;
		try
		{
			if(sendDataHeader)
			 {
			 m_dataType = 0;
			 m_dataLen = datalen;
			 m_dataOut.writeInt( 875836468 );
			 m_dataOut.writeInt( m_dataType );
			 m_dataOut.writeInt( datalen );
			 }
				if( datalen > 0 )
				{
				int fullwrite = datalen/(KsockSize/4);
				int partialwrite = datalen%(KsockSize/4);
				int cnt,icnt ;
				int idx = 0;
				for( cnt = 0; cnt < fullwrite; cnt++ )
					 {
					 for( icnt = 0; icnt < KsockSize/4; icnt++ )
					 	{
					 	m_dataOut.writeInt(data[idx]); 
					 	idx++;
		 			 	}
					 m_dataOut.flush();
					 }
				 if( partialwrite > 0 )
					{
					for(icnt=0; icnt< partialwrite; icnt++)
						{
						m_dataOut.writeInt(data[idx]);
						idx ++; 
		 			 	}
					}
				}
			if(sendDataTrailer)
			 {
			 m_dataOut.writeInt( 1128481603 );
			 m_dataOut.flush();
			 }
		}
		catch( Exception e )
		{
  	    throw new PrivException(e.toString(), KFatalMsg);
	 	}
		return rval;
	}
	
	/**
	 * Type 2 with 2048-long chunks; the readers here handle only types 0 and 1, so GetData returns
	 * null for such a block.
	 */
	protected boolean SendLongData(long[] data,int datalen,boolean sendDataHeader,boolean sendDataTrailer) throws PrivException
	{
		boolean rval = true;
		try
		{
			if(sendDataHeader)
			 {
			 m_dataType = 2;
			 m_dataLen = datalen;
			 m_dataOut.writeInt( 875836468 );
			 m_dataOut.writeInt( m_dataType );
			 m_dataOut.writeInt( datalen );
			 }
				if( datalen > 0 )
				{
				int fullwrite = datalen/(KsockSize/8);
				int partialwrite = datalen%(KsockSize/8);
				int cnt,icnt ;
				int idx = 0;
				for( cnt = 0; cnt < fullwrite; cnt++ )
					 {
					 for( icnt = 0; icnt < KsockSize/8; icnt++ )
					 	{
					 	m_dataOut.writeLong(data[idx]); 
					 	idx++;
		 			 	}
					 m_dataOut.flush();
					 }
				 if( partialwrite > 0 )
					{
					for(icnt=0; icnt< partialwrite; icnt++)
						{
						m_dataOut.writeLong(data[idx]);
						idx ++; 
		 			 	}
					}
				}
			if(sendDataTrailer)
			 {
			 m_dataOut.writeInt( 1128481603 );
			 m_dataOut.flush();
			 }
		}
		catch( Exception e )
		{
  	    throw new PrivException(e.toString(), KFatalMsg);
	 	}
		return rval;
	}


	/**
	 * Connects as a consumer to port 9745 and echoes KPrivLaunch byte blocks doubling from 1024 to
	 * 1048576 bytes, up to ten round trips per size, reporting mismatched bytes. A non-KAck status
	 * sets i to 200, so after i++ the log reports 201. It ends with a KBye header and always
	 * returns true.
	 */
	public static boolean test( String[] args )
	{
		PrivInterface pi = new PrivInterface(KConsumer, KDefPort7920+1825,null,null );
		int size = 1024;
		PckHdr ph = new PckHdr(size,KPrivLaunch,(short)0,4);
		try
		{
			while(size <= 1048576)
			{
				byte[] data = new byte[ size ];
				int i;
				for( i = 0; i < size; i++)
					data[i] = (byte)'#';
				ph.m_ldataLen = size;
				for(i = 0; i<10 ; i++)
				{
					if(pi.SendPckAndByteData(ph,data) && pi.GetPckAndByteData() )
					{
						 for( int chk = 0; chk <size; chk++)
						 	if(data[chk] != pi.m_rbbuf[chk])
						 		System.out.println("different at:"+chk+" a:"+data[chk]+" b:"+pi.m_rbbuf[chk]+"\n");
						 if(pi.m_rph.m_CmdStatus != PrivInterface.KAck)
							i = 200;
						if(pi.m_rbbuf != null)
							pi.m_rbbuf = null;
						
					}
					else
					{
						break;
						}				
				}
				System.out.println("completed "+Integer.toString(i)+" transfers with ack at size of :"+size);
				size *= 2;
			}
			ph.m_Cmd = PrivInterface.KBye;
			ph.m_ldataLen = 0;
			pi.SendPckHdr(ph);
		}
		catch(Exception e)
			{
				System.out.println(e.toString());
			}
		return true;
	}

	public static void main( String[] args)
	{
		test(args);
	}
	public String getPeerOSVersion()
	{
	  return m_peerOSVersion;
	}
	/**
	 * Case-insensitive substring test on the peer OS string; needs a completed handshake, since a
	 * null string throws NullPointerException.
	 */
	public boolean isPeerOpenVMS()
	{
	  return ( m_peerOSVersion.toLowerCase().indexOf("vms") >= 0 );
	}	
	/**
	 * Matches either of two substrings of the lowercased peer OS string.
	 */
	public boolean isPeerTru64()
	{
	  String lowerCaseOS = m_peerOSVersion.toLowerCase();
	  if(lowerCaseOS.indexOf("tru64") >= 0)
		return true;
	  if(lowerCaseOS.indexOf("digital unix") >= 0)
		return true;
	  return false;
	}	
	  
	public boolean isPeerHPUX()
	{
	  return ( m_peerOSVersion.toLowerCase().indexOf("hp-ux") >= 0 );
	}	
	
	public boolean isPeerLinux()
	{
	  return ( m_peerOSVersion.toLowerCase().indexOf("linux") >= 0 );
	}
	
	public boolean isPeerWindows()
	{
	  return ( m_peerOSVersion.toLowerCase().indexOf("windows") >= 0 );
	}	
	 
	public int getPeerPIVersion()
	{
	  return m_peerPIVersion;
	}
	
	public String getPeerPIType()
	{
	  return m_peerPIType;
	}

	/**
	 * Sends command 102, reads an int block whose first element is the name count, then one byte
	 * block per name; three names mean three reads. Returns null when the count is not positive or
	 * a PrivException occurs, which is printed.
	 */
	public String[] getPeerAgents()
	{
		String[] ret = null;
		PckHdr ph = new PckHdr(4, (short) 102, (short)0, 4);
		try
		{
			SendPckHdr(ph);
			int[] agents = GetIntData();
			if(agents[0] > 0)
			{
				List<String> names = new ArrayList<String>();
				for(int x=0; x<agents[0]; x++)
				{
					names.add(new String(GetByteData()));
				}
				ret = names.toArray(new String[names.size()]);
			}
		}
		catch (PrivException e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns the configured timeout, not the socket's current setting.
	 */
	public int getNoBlockSockReadTimeout()
    {
    	return m_CSRcvTimeout;
    }
	
    /**
     * Returns the socket's current timeout, where 0 means reads wait indefinitely; a
     * SocketException is logged and also yields 0.
     */
    public int getCSRcvTimeout()
    {
        int ret = 0;
        try
        {
            ret = m_cs.getSoTimeout();
        }
        catch (SocketException e)
        {
        	DESTALog.logItem("PrivInterface.getCSRcvTimeout: Error getting socket option", e, 4);
        }
        return ret;
    }
	
	/**
	 * Returns false, after logging, when the socket rejects the option.
	 */
	public boolean setCSRcvTimeout(int to)
	{
	  boolean ret = false;
	  try
	  {
	  	m_cs.setSoTimeout( to );
	  	ret = true;
	  }
	  catch (SocketException e)
	  {
	  	DESTALog.logItem("PrivInterface.setCSRcvTimeout: Error setting socket option", e, 4);
	  }
	  return ret;
	}
	
	/**
	 * Applies the configured m_CSRcvTimeout, as the handshakes do before their reads.
	 */
	public boolean setCSRcvTimeout()
	{
		boolean ret = false;
		try
		{
			m_cs.setSoTimeout( m_CSRcvTimeout );
			ret = true;
		}
		catch (SocketException e)
		{
			DESTALog.logItem("PrivInterface.setCSRcvTimeout: Error setting socket option", e, 4);
		}
		return ret;
	}
	
	  /**
	   * Goes false only when a handshake step receives nothing, whether or not an exception was
	   * thrown.
	   */
	  public boolean isHandshakeOK()
	  {
	  	return m_handshakeOK;
	  }	
}

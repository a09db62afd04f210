package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.Util;
import com.evnolia.ars.cron;
import com.evnolia.ars.crs.ih.nimbus.NimbusServiceEvent;
import com.evnolia.ars.crs.managedentities.OsemManagedEntity;
import com.evnolia.ars.crs.managedentities.OsemManagedEntityFactory;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.plugins.PluginManager;
import com.evnolia.ars.settings.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Static holder of the sender threads, delivery filters and alert throttling; the sender fields
 * stay null until makeOut sets them up.
 */
public final class Outbound
  {

  /**
   * All state is static, so no instance is ever created.
   */
  private Outbound()
    {
    }

  // a message goes into the forwarding station and waits its turn to be 
  // processed.  This ensures the message is received
  // by CRS quickly compared to processing the message directly in the 
  // calling thread.

  static public void forward( Message m )
    {
    // The caller only queues the message; threadedForward runs later on the outbound sender
    // thread, so the caller returns quickly.
    s_outbound.push( m );
    }

  /**
   * Complete the processing for this adverse event, and send the problem data
   * on its way.  This includes adding computed and managed system 
   * data and setting the delivery status before sending 
   * the data to its ultimate recipient.  
   * 
   * This is done in the context of the sender thread, so we can do more detailed
   * processing before sending outbound.  The sender thread will then process the 
   * next entry on its queue of entries to be forwarded.
   */
  public static void threadedForward( Message m )
    {
    // The payload must be a ProblemTable; the check runs only when assertions are enabled.
    MessageTable t = m.getPayload();
    assert ( t instanceof ProblemTable );
    boolean localOnly = m.isLocalOnly();

    // make sure system info from ISEE / eTrust is resolved to local DNS or IP, as needed

    t.put( "SYSTEM_IP", Util.resolveLocalHost( t.gets("SYSTEM_IP") ) );
    // Resolved names are written back before the CSID and managed-entity lookups below, which take
    // the table as input.
    t.put( "SYSTEM_NAME", Util.resolveLocalHost( t.gets("SYSTEM_NAME") ) );
    if ( t.m_sid == null )
      t.m_sid = Util.getCSID( t );

    // The lookup runs only when no entity is attached yet; a null result leaves the system unknown
    // to the filters below.
    if ( t.m_ms == null )    // maybe we have new info in the database
      t.m_ms = OsemManagedEntityFactory.managedEntityLookup( t.getLookupData() );

    // the system could have some notifications set to be ignored or filtered locally or remotely
    // getReportFilterInt returns 3 to ignore, 0 for both Remote and Local, 1 for Local, 2 for Remote
    // an unknown system is ignored only if both local and remote filtering are on
    // otherwise the notification will be forwarded in the normal way
    
    if ( m_notificationIgnore )
      {
      // With both filters on, an unknown system is dropped; a known one is dropped only when its
      // report filter is 3. A dropped notice is logged but never saved or forwarded.
      if ( ( (m_filterLocal && m_filterRemote) && (t.m_ms == null) ) ||
           ( (t.m_ms != null) && (t.m_ms.getReportFilterInt() == OsemManagedEntity.NO_REPORTING) ) )
        {
        SystemLog.info( "Notification " + t.gets( "CASE_TITLE" ) + " from " + t.gets( "SYSTEM_NAME" ) +
               " ignored" );
        return;
        }
      else
        {
        System.out.println( "Managed entity " + 
               ((t.m_ms == null) ? "null" : Integer.valueOf( t.m_ms.getReportFilterInt() )) );
        }
      }

    // set up the in-memory health manager nodes with the newly incoming nodes
    
    Health.updateHealthNode(m);

    // local processing first.
    //  check if we have no remote delivery configured, if so then
    //  deliver the message locally only
    

    if ( m_remote == null )
      {
      m_tracer.finest( new String( "No outbound node, so delivering locally only" ) );

      // Without remote delivery, a disabled endpoint saves the notice as Stalled and skips local
      // email entirely.
      if ( !SenderThread.getEnabledState() )
        {
        SystemLog.logger.fine( "Report stalled because reporting disabled" );
        t.setStatus("Stalled");
        //send notification to nimbus
        NimbusServiceEvent.createHpsimServiceEvent(t, false);
        saveNotification( m );
        }
      else if ( !sendLocal( m ) )
        {
        NimbusServiceEvent.createHpsimServiceEvent(t, false);
        // sendLocal has already saved the notice, so a local filter rejection only notifies Nimbus
        // and the sending client.
        sendStatus( m, "Blocked" );       // tell CRS running in an SPG of failure
        }
      // The local-only path ends here; the status checks below apply only when a remote thread
      // exists.
      return;
      } // end no remote delivery

    // if sending remotely, we have more checks to process.

    boolean inTransit = false;

    // check if reporting has been turned off at this endpoint
    
    if ( !SenderThread.getEnabledState() )
      {
      // The checks are exclusive and ordered: disabled reporting outranks SNMP, rule filter,
      // system filter and authorization, and the first match sets the status.
      SystemLog.logger.fine( "Report stalled because reporting disabled" );
      t.setStatus("Stalled");
      } // end if reporting disabled

    else if ( !isSNMPok( m ) )
      {
      SystemLog.logger.fine( "Report stalled because of a SNMP configuration issue" );
      // An SNMP_RETRY of "0" with an unknown or untyped system lands here; EXTENDED_STATUS records
      // the reason.
      t.setIncident( "EXTENDED_STATUS", "Device SNMP configuration" );
      t.setStatus("Configuration");
      }

    // check if the action was local only in order to send on to the management
    // station but not offsite.
    
    else if ( localOnly )
      {
      SystemLog.logger.fine( "Report blocked because of rule filter" );
      t.setStatus("Local Only");
      }

    // check if we are only to send to the remote system via the filters (system properties)
    
    else if ( !passedDeliveryFilter( t, true ) )
      {
      SystemLog.logger.fine( "Report blocked because of system filter");
      t.setStatus("Blocked");
      }

    // after all normal checks, send authorized remote messages on.
    
    else if ( m_authorizer.isAuthorized( m ) )
      {
      // Only this branch sets inTransit, so every other status is saved without being sent.
      t.setStatus("In transit");
      inTransit = true;
      }

    else // the message waits for manual authorization
      {
      SystemLog.logger.fine( "Report waiting for manual authorization" );
      t.setStatus("Authorizing");
      }

    // isee tells the Nimbus service event whether the notice was mapped for an ISEE protocol.
    boolean isee = false;
    try
      {
      // if protocol is ISEE, then take service events into Nimbus 
      if ( (m_protocol == CRSsettings.OUT_ISEE) || (m_protocol == CRSsettings.OUT_ISEESMSPI) )
        {
        // map messages with no Service Process ID, so they go right into
        // Service Events and not the Problem Console.
        t.setIncident( "none", null);
        // Protocols 2 and 4 are the two ISEE sender threads chosen in makeOut.
        isee = true;
        }
      }
    catch ( Throwable e )
      {
      // If setIncident throws, isee stays false and the notice is still saved.
      SystemLog.error( e );
      }

    NimbusServiceEvent.createHpsimServiceEvent(t, isee);
    // The notice is saved with its final status before it is queued, so the history holds it even
    // if sending fails later.
    saveNotification( m );

    if ( inTransit )
      forwardRemote( m );
    } // end ThreadedForward


  
  // this routine is used to tell a client program that the problem has
  // been sent on with the given status message.
  
  static boolean sendStatus( Message m, String status )
    {
    String messageID = m.getValue( "MESSAGE_ID" );
    XMLreceiver x = m.getReceiver();
    // Returns false when the message has no receiver or when delivering the status XML throws.
    boolean rval = ( x != null );
    if ( rval )
      try
      {
      // The status goes back as a one-notification XML document through the receiver that accepted
      // the original message.
      String msg = "<?xml version=\"1.0\"?><notifications><notification>" +
                   "<MESSAGE_ID>" + messageID + "</MESSAGE_ID>" +
                   "<STATUS>" + status + "</STATUS>" + 
                   "</notification></notifications>";
      StringReader r = new StringReader( msg );
      BufferedReader br = new BufferedReader( r );
      m.getReceiver().receiveXML( m, br );
      }
    catch ( Exception e )
      {
      SystemLog.error( e );
      rval = false;
      }
    return rval;
    }

  // return true if everything is ok with the SNMP setup, else false

  private static boolean isSNMPok( Message m )
    {
    boolean rval = true;
    String s = m.getValue( "SNMP_RETRY" );

    MessageTable t = m.getPayload();   
    // With SNMP_RETRY "0" and a null or "Unknown" system the check fails; any other retry value
    // always passes.
    if( s.equals( "0" ) && ( t.m_ms == null || t.m_ms.getType().equals( "Unknown" ) ) )
      {
      rval = false;
      }
    return rval;
    } // end isSNMPok


  // save the notice in the in-memory notifications file
  // if saved then check if there are any attachments to be moved
  
  static private void saveNotification( Message m )
    {
    MessageTable t = m.getPayload();

    // Without a notifications store, the notice is only logged as an error and any attachment is
    // not copied.
    if ( CRSmain.notifications != null )
      {
      // A message whose receiver is the notifications store is saved as a CSG notice and may carry
      // an attachment; any other receiver means an SPG notice.
      if ( m.getReceiver() == CRSmain.notifications )
        {
        CRSmain.notifications.saveNotificationCSG( m );
        if ( t.containsKey( "ATTACHMENT_FILE" ) )
          copyAttachmentFile( t.gets( "ATTACHMENT_FILE" ) );
        }
      else 
        {
        CRSmain.notifications.saveNotificationSPG( m );
        }
      }
    else
      SystemLog.error( "CRSmain.notifications was null when attempting to send message" );
    } // end saveNotification


  
  // queue for remote delivery, or mark a problem stalled if there is no remote thread

  static public void forwardRemote( Message m )
    {
    m_tracer.finest( "Calling putSender with m_remote thread" );
    if ( m_remote != null )
      putSender( m_remote, m );
    else if ( CRSmain.notifications != null && m.getPayload() instanceof ProblemTable)
      CRSmain.notifications.updateStatus(m.getValue( "MESSAGE_ID" ), "Stalled");
    }

  // local email delivery
  
  static public boolean sendLocal( Message m )
    {
    // The notice is saved before filtering, so a rejected notice still stays in the history.
    saveNotification( m );
    if ( passedDeliveryFilter( m.getPayload(), false ) )
      {
      if ( m_local != null )
        {
        m_tracer.finest( "Calling putSender with m_local thread" );
        putSender( m_local, m );
        }
      else
        sendStatus( m, "Stalled" );
      // A notice that passes the filter counts as handled even when local email is not set up; the
      // sender is then told it is Stalled.
      return true;
      }
    return false;
    }

  // Relay Gateway SMTP manager, currently used for email only
  
  static public void forwardCrgSmtp( Message m )
    {
    m_tracer.finest( "Calling putSender with m_crgSmtp thread" );
    putSender( m_crgSmtp, m );
    }

  // File transfer processing is currently run by this holder, 
  // although forwarding is handled separately

  static public void forwardFileTransfer( Message m )
    {
    m_tracer.finest( "Calling putSender with m_fileSender thread" );
    putSender( m_fileSender, m );
    }

  private static void putSender( SenderThread s, Message m )
    {
    // A null thread is tolerated, so stop can push to every thread whether or not it was set up;
    // the message is traced and dropped.
    if ( s != null )
      s.push( m );
    else
      m_tracer.finest( "SenderThread not set up for " + m.toString() );
    }

  static public void copyAttachmentFile( String fileName )
    {
    try
      {
      if ( m_fileSender == null )
        {
        SystemLog.error( m_loc.localize( "OUTBOUND_INIT_ERROR" ) );
        return;
        }

      // Don't save attachment unless there is a service provider to ship it to
      
      String sp = CRSsettings.getServiceProviderID();
      // Attachments are queued only when a service provider ID exists; otherwise the file is
      // logged and left in place.
      if ( sp == null )
        {
        SystemLog.info( m_loc.localize1( "IGNORE_ATTACHMENT", fileName ) );
        }
      else
        {
        FileTransferTable t = new FileTransferTable();
        m_fileSender.push( t.createFileTransferMessage( m_attachmentFolder.getCanonicalPath(), sp, fileName ) );
        }
      }
    catch ( Exception e )
      {
      SystemLog.error( m_loc.localize2( "ATTACHMENT_FAILURE", fileName, e.toString() ) );
      }
    }

  /**
   * Initiate the stop condition.  A stop message is sent to each sender thread
   * and to the subscribers, and the outbound clients are woken up.
   */
  static public void stop()
    {
    // Cleared first, so isRunning reports false while the stop messages are delivered.
    m_running = false;
    // One stop message goes to every queue and subscriber instead of waiting for the queues to
    // drain.
    Message m = new Message( "stop" );

    // we do this instead of wait'ing for messages to drain through the queues
    
    if ( s_outbound != null )
      s_outbound.push( m );
    forwardRemote( m );
    putSender( m_local, m );
    forwardFileTransfer( m );
    forwardCrgSmtp( m );
    forwardStatus( m );

    // Subscribers are cleared only after forwardStatus has handed them the stop notice.
    m_subscribers.clear();

    // Wakes clients sleeping in retry waits so they abort instead of finishing their delay.
    OutboundClient.stop();
    }

  public static boolean isRunning()
    {
    return m_running;
    }

  public static void sendLocalAlert( String key, String value )
    {
    // An empty m_alertTo means no LOCAL_ALERT recipient; the throttle check runs last, so alerts
    // skipped for these reasons are not counted.
    if ( m_local == null || m_alertTo.equals("") || inAlertTimeoutPeriod() )
      {
      return;
      }
    AlertTable t = new AlertTable();
    try
      {
      // The brief text comes from key + "_BRIEF" and the full text from key, both from the
      // CRSalerts messages.
      m_local.push( t.createAlertMessage( m_alertTo,
                             m_alertMessages.localize1( key + "_BRIEF", value ),
                             m_alertMessages.localize1( key, value ), false ) );
      }
    catch ( Exception e )
      {
      SystemLog.error( e );
      }
    }

  public static void sendLocalAlert( String key, String description, String value )
    {
    if ( m_local == null || m_alertTo.equals("") || inAlertTimeoutPeriod() )
      {
      return;
      }
    AlertTable t = new AlertTable();
    try
      {
      // Same as the two-argument form, except that the full text also receives description.
      m_local.push( t.createAlertMessage( m_alertTo,
                             m_alertMessages.localize1( key + "_BRIEF", value ),
                             m_alertMessages.localize2( key, value, description ), false ) );
      }
    catch ( Exception e )
      {
      SystemLog.error( e );
      }
    }

  public static int getAlertCount()
    {
    return m_alertCount;
    }
 
  public static void clearAlertCount()
    {
    assert ( m_alertResumeTime != null );
    m_alertCount = 0;
    // A resume time just before now makes the next alert open a fresh one-day window.
    m_alertResumeTime.setTime( System.currentTimeMillis() - 1 );
    CRSmain.control.setAlertCount( 0 );
    }

  // return true if we are still in timeout allowing up to
  // m_maxAlerts time to come and go
  
  private static boolean inAlertTimeoutPeriod()
    {
    // With MAX_ALERTS 5, alerts one to five are sent, the fifth disables alerts, and later ones
    // are skipped until a day after the window opened.
    Date now = new Date();
    if ( m_alertsDisabled )
      {
      if ( now.after( m_alertResumeTime ) )
        {
        SystemLog.info( m_loc.localize( "RESUME_ALERTS" ) );
        setAlertQuietWindow( now );
        return inAlertTimeoutPeriod();
        }
      else
        {
        SystemLog.info( m_loc.localize( "SKIPPING_ALERT" ) );
        return true;
        }
      }
    else
      {
      // An expired window resets the count even when alerts were never disabled.
      if ( now.after( m_alertResumeTime ) )
        setAlertQuietWindow( now );
        
      // we count from zero because we will send the MAX_ALERTS alert
      // so we are fine testing for equality after the first set of alerts
      
      assert ( m_alertCount < m_maxAlerts );
      m_alertCount++;
      if ( m_alertCount == m_maxAlerts )
        {
        m_alertsDisabled = true;
        SystemLog.info( m_loc.localize( "MAX_ALERTS" ) );
        }
      CRSmain.control.setAlertCount( m_alertCount );
      }
    return false;
    }

  private static void setAlertQuietWindow( Date now )
    {
    m_alertResumeTime = new Date( now.getTime() + cron.MILLISECONDS_PER_DAY ); // one day of mSec later
    m_alertCount = 0;
    m_alertsDisabled = false;
    }


  // this is where we really start things up.
  // read the configuration and start the sender threads
  static public synchronized void makeOut() throws Exception
    {
    m_tracer.finest( "Called Outbound.makeOut to initialize Outbound" );
    // The authorizer subscribes before any thread starts, so it receives status updates for the
    // first message.
    subscribeForCallUpdates( m_authorizer );
    m_alertMessages = new LocalizedString( "CRSalerts" );
    m_maxAlerts = Settings.get( "MAX_ALERTS" ).getIntValue();
    m_running = true;
    m_remoteAsync = false;
    m_remote = null;

    // Retries are allowed before any sender thread can enter a retry wait.
    OutboundClient.start();

    // set up file sending thread, this has no multiple threads of its own
    
    m_attachmentFolder = new File( EnvironmentInfo.root, "Attachments" );
    m_fileSender = new FileSenderThread( "fileSending" );
    m_fileSender.start();

    // a filter setting of 1 filters out unknown systems during delivery
    
    m_filterLocal = ( Settings.get( "LOCAL_FILTER" ).getIntValue() == CRSsettings.FILTER_SUPPORTED_MS_SELECTED );

    // Only the value 1 turns a filter on; any other value leaves unknown systems deliverable.
    m_filterRemote = ( Settings.get( "REMOTE_FILTER" ).getIntValue() == CRSsettings.FILTER_SUPPORTED_MS_SELECTED );

    // should we ignore an incoming notice if we have the system marked in the System Manager?
    
    m_notificationIgnore = Settings.get( "NOTIFICATION_IGNORE" ).getIntValue() == 1;
    
    // Codes handled below: 0 HTTP, 1 remote SMTP, 2 ISEE, 3 SMSPI, 4 ISEE SMSPI, 5 none, 6
    // external command; any other value throws PROTOCOL_ERROR.
    m_protocol = Settings.get( "OUTBOUND_PROTOCOL" ).getIntValue();
    String mode = Settings.get( "OPERATIONAL_MODE" ).getStringValue();
    String outboundNode = Settings.get( "OUTBOUND_NAME" ).getStringValue();
    String remoteSMTPserver = Settings.get( "REMOTE_SMTP_SERVER" ).getStringValue();

    // In gateway mode only the plugin's remote and email threads run, beside the file sender; the
    // outbound queue, local email and protocol sender are never created.
    if ( mode.equals( "Service Provider Gateway" ) )
      {
      // load the CRG plugin to support gateway operation
      
      CRGhook crg = (CRGhook) PluginManager.getPlugin( "com.evnolia.ars.crs.crg.CRGplugin" );
      if ( crg == null )
        throw new ARSException( "PLUGIN_MISSING", "CRGplugin" );
      m_remote = crg.getCRGremoteThread();
      m_crgSmtp = crg.getCRGemailThread();
      m_remote.start();
      m_crgSmtp.start();
      return; // SPG mode is a standalone functional mode -- returns if SPG mode !!!!
      } // end CRG configuration

    // make the outbound forwarding thread
    
    s_outbound = new OutboundSenderThread();
    s_outbound.start();
    
    // now we choose a sender thread based on the protocol chosen.

    if ( m_protocol == CRSsettings.OUT_NONE )
      {
      m_tracer.finest( "No outbound node because outbound protocol is set to none" );
      // Protocol 5 leaves m_remote null, which makes threadedForward deliver locally only.
      m_remoteAsync = true;
      }
    else if ( m_protocol == CRSsettings.OUT_HTTP )
      {
      // HTTP to cascading servers
      if ( nodeIsNotValid( outboundNode ) )
        {
        // The HTTP sender is still created when the node is invalid; only m_remoteAsync changes.
        m_tracer.finest( "??? No valid remote system with HTTP protocol selected" );
        m_remoteAsync = true;
        }
      m_tracer.finest( "Using HTTPsenderThread on CSG or managed system" );
      m_remote = new HTTPSenderThread( "OUTBOUND_NAME", "OUTBOUND_PORT", "remote", "SPG/CSG" );
      }
    else if ( m_protocol == CRSsettings.OUT_SMTP )
      {
      // Email notification
      if ( !CRSsettings.isProductOSEM() )
        m_remoteAsync = true;
      // An invalid SMTP server is only logged; the sender is still created.
      if ( nodeIsNotValid( remoteSMTPserver ) )
        SystemLog.error( "??? No valid remote SMTP server with SMTP protocol selected" );
      m_tracer.finest( "Using SMTPsenderThread on email only system" );
      m_remote = new SMTPsenderThread( "REMOTE_SMTP_SERVER", "REMOTE_SMTP_PORT", "EMAIL_REMOTE", "remote", 
               true, false, "Remote SMTP" );
      }
    else if ( m_protocol == CRSsettings.OUT_ISEE )
      {
      // ISEE center server 
      m_tracer.finest( "Using ISEEsenderThread on CSG or managed system" );
      m_remote = new ISEESenderThread( "WCCP_CENTRAL_SERVER", "WCCP_PORT", "remote", "ISEE" );
      }
    else if ( m_protocol == CRSsettings.OUT_CLI )
      {
      m_tracer.finest( "Using CLIsenderThread to spawn external command" );
      m_remote = new CLIsenderThread( "COMMAND", "COMMAND_HB", "CLI_FORMAT", "remote", "CLI" );
      m_remoteAsync = true;
      }
    else if ( m_protocol == CRSsettings.OUT_SMSPI )
      {
      m_tracer.finest( "Using SMSPIsenderThread on CSG or managed system" );
      m_remote = new SMSPISenderThread( "SMSPI_SERVER", "SMSPI_PORT", "remote2", "SMSPI" );
      }
    else if ( m_protocol == CRSsettings.OUT_ISEESMSPI )
      {
      m_tracer.finest( "Using ISEEsenderThread on CSG or managed system" );
      m_remote = new ISEESMSPISenderThread( "remote3", "ISEESMSPI" );
      }
    else 
      throw new ARSException( "PROTOCOL_ERROR", Settings.get( "OUTBOUND_PROTOCOL" ).getStringValue() );
    
    // now set up local email

    setupLocalEmail();

    if ( m_remote != null )
      m_remote.start();
    }  // end MakeOut

  private static boolean nodeIsNotValid( String node )
    {
    // null, "" and "(none)" count as not valid; any other string, even whitespace, counts as
    // valid.
    return ((node!=null) && !node.equals("") && !node.equals("(none)"))?false:true;
    }

  private static void setupLocalEmail()
    {
    boolean respond = false;
    m_local = null;
    // respond is true only when no remote thread exists, and it is passed to the local SMTP
    // sender.
    if ( m_remote == null )
      respond = true;

    try
      {
      // A blank LOCAL_SMTP leaves m_local null, which turns off local email and local alerts.
      if ( !Settings.get( "LOCAL_SMTP" ).getStringValue().trim().equals( "" ) )
        {
        m_tracer.finest( "Setting up forlocal email delivery" );
        m_alertTo = Settings.get( "LOCAL_ALERT" ).getStringValue().trim();
        m_local = new SMTPsenderThread( "LOCAL_SMTP", "LOCAL_PORT", "EMAIL_LOCAL", "local", respond, true, "Local SMTP" );
        m_local.start();
        }
      }
    catch ( Exception e )
      {
      // A settings failure is logged and leaves m_local null.
      SystemLog.error( m_loc.localize2( "GET_SETTING_ERROR", "EMAIL_LOCAL", e.toString() ) );
      }
    }

  // true if notification history updates are supposed to be client driven

  public static boolean isRemoteAsync()
    {
    return m_remoteAsync;
    }

  // if we have no remote delivery then this is a local-only enterprise

  public static boolean isLocalOnly()
    {
    return (m_remote == null)?true:false;
    }


  // register a client to receive call status updates
  
  public static void subscribeForCallUpdates( IcallStatusUpdate update )
    {
    m_tracer.finest( "A client subscribed to receive status updates" );
    m_subscribers.add( update );
    }

  public static void forwardStatus( Message m )
    {
    // Each subscriber is called on the caller's thread in subscription order; stop uses this to
    // deliver its stop message.
    Iterator i = m_subscribers.listIterator();
    while ( i.hasNext() )
      {
      IcallStatusUpdate u = (IcallStatusUpdate) i.next();
      m_tracer.finest( "Sending status update or stop notice to subscriber" );
      u.statusUpdate( m );
      }
    }

  // return true if we should send the message, based on the delivery
  // type (java flag) and the filter that might be set.

  public static boolean passedDeliveryFilter( MessageTable t, boolean remote )
    {
    boolean rval = false;
    boolean listedOnly = remote?m_filterRemote:m_filterLocal;

    // table will supply either 1, 2, or 3 with default 1

    String routeAction = t.gets( "ROUTE_ACTION" );
    // -1 marks an unknown system and never matches a report filter value.
    int filterSetting = -1;
    // When validString yields null, the route action defaults to "1", which allows both remote and
    // local delivery.
    if ( Util.validString( routeAction ) == null )
      routeAction = "1";

    if ( t.m_ms != null )
      filterSetting = t.m_ms.getReportFilterInt();

    m_tracer.finest( "Report filter value for " + t.gets( "SYSTEM_NAME" ) + ": " + 
           Integer.toString( filterSetting ) );

    System.out.println( "remote=" + remote + " routeAction=" + routeAction + "listedOnly=" 
          + listedOnly );

    if ( remote )
      {
      // Route actions 1 and 3 allow remote delivery: a known system passes when its report filter
      // is 0 or 2, an unknown one only when remote filtering is off.
      if ( routeAction.equals( "1" ) || routeAction.equals( "3" ) )
        {
        // if not configured locally, forward unresolved only if we are not in filter mode
        
        if ( t.m_ms == null )
          rval = ( listedOnly == false );

        // otherwise the systems we can use do not include local_only
        
        else if ( filterSetting == OsemManagedEntity.LOCAL_REMOTE || 
             filterSetting == OsemManagedEntity.REMOTE_ONLY )
          rval = true;
        }
      }
    else     // local, use different settings than for remote
      {
      // ...and if we are remote-only, we cannot deliver anything locally
      
      if ( routeAction.equals("1") || routeAction.equals( "2" ) )
        {
        // Route actions 1 and 2 allow local delivery: a known system passes with report filter 0
        // or 1, an unknown one only when local filtering is off.
        if ( t.m_ms == null )
          rval = ( listedOnly == false );
        else if ( filterSetting == OsemManagedEntity.LOCAL_REMOTE || 
             filterSetting == OsemManagedEntity.LOCAL_ONLY )
          rval = true;
        }
      }
    return rval;
    }

  public static boolean getLocalCommState()
    {
    // With local email set up, its channel state is reported; without it, the state is true only
    // if a remote thread exists.
    if ( m_local != null )
      return m_local.getCommState();
    if ( m_remote != null )
      return true;
    return false;
    }

  public static boolean getRemoteCommState()
    {
    // No remote thread at all counts as a working remote channel.
    if ( m_remote != null && !m_remote.getCommState() )
      return false;
    return true;
    }

  // the outbound protocol is set by the user
  private static int m_protocol = 0;

  private static OutboundSenderThread s_outbound;
  /**
   * Both stay null until makeOut runs; a null m_remote means local-only delivery.
   */
  private static SenderThread m_local, m_remote;
  private static SenderThread m_crgSmtp = null; // for remote delivery to an SPG
  private static FileSenderThread m_fileSender = null;
  private static boolean m_running = true;
  private static String m_alertTo = "";
  private static LocalizedString m_alertMessages = null;
  private static boolean m_remoteAsync = false;

  private static File m_attachmentFolder; // where ATTACHMENT_FILEs are stored

  private static Vector<IcallStatusUpdate>               m_subscribers = new Vector<IcallStatusUpdate>();
  private static LocalizedString              m_loc = ARSException.getLocalizedHandler();
  private static RemoteDeliveryAuthorizer     m_authorizer = RemoteDeliveryAuthorizer.getInstance();
  private static int                          m_alertCount = 0;
  /**
   * Starts at class load, so the first alert opens a new one-day window.
   */
  private static Date                         m_alertResumeTime = new Date();
  private static boolean                      m_alertsDisabled = false;
  private static int                          m_maxAlerts = 0;
  private static boolean                      m_filterLocal = false;
  private static boolean                      m_filterRemote = false;
  private static boolean                      m_notificationIgnore = false;
 

  private static Logger m_tracer = Trace.getTracer( "TRACE_OUTBOUND" );

  /**
   * Supplied by the CRG plugin in gateway mode; its two threads serve remote delivery and email.
   */
  public interface CRGhook
    {
    public SenderThread getCRGremoteThread();
    public SenderThread getCRGemailThread();
    }

  } // end Outbound

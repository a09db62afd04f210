package com.evnolia.ars.crs;

import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.http.HttpSender;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.scmJNI;
import com.evnolia.ars.settings.SettingFile;

import java.io.BufferedReader;
import java.net.ServerSocket;

/******************************************************************************/
public class ServiceManager
{
   /**
    * Only args[0] is read. Values other than stop or restart just open the log and return.
    */
   public static void main( String[] args )
   {
      try
      {
         if( args.length > 0 )
         {
            // Redirect crsm root
            EnvironmentInfo.setRoot();

            // Initialize logging
            SystemLog.open( "INFO", "yes", 100000, 50, true );

            if( args[0].equalsIgnoreCase( "stop" ) )
               stopCRSM();
            else if( args[0].equalsIgnoreCase( "restart" ) )
               restartCRSM();
         }
         else
         {
            System.out.println( "Argument is required" );
         }
      }
      catch( Exception e )
      {
         System.out.println( "Exception: " + e.toString() );
      }
   } // end of main()


   /***************************************************************************/
   private static void restartCRSM()
   {
      HttpSender s;
      BufferedReader r;
      String portString = SettingFile.getProperty( "INBOUND_PORT" );
      int port = Integer.parseInt( portString );

      // See if we can bind to incoming port; if so, then CRSM is not running
      if( isPortInUse( port ) != null )
      {
         try
         {
            s = new HttpSender( "http://127.0.0.1:" + portString + "/user/control?CONTROL_BUTTON=RESTART_BUTTON&SERVICE=yes");
            r = s.getPage();
            r.close();
         }
         catch( Exception e )
         {
            System.out.println( "Exception when sending restart: " + e.toString() );
         }
         
         // Give things a chance to get started.
         try { Thread.sleep( 5000 ); }
         catch( Exception e ) {}
            
         // Send a bogus button request
         try
         {
            // Sent after the pause whatever the outcome of the restart request. Failures are only
            // printed.
            s = new HttpSender( "http://127.0.0.1:" + portString + "/user/control?CONTROL_BUTTON=BOGUS_BUTTON&SERVICE=yes");
            r = s.getPage();
            r.close();
         }
         catch( Exception e )
         {
            System.out.println( "Exception when sending bogus button request: " + e.toString() );
         }
      }
   } // end of restartCRSM()


   /***************************************************************************/
   private static void stopCRSM()
   {
      HttpSender s;
      BufferedReader r;
      String portString = SettingFile.getProperty( "INBOUND_PORT" );
      int port = Integer.parseInt( portString );

      // See if we can bind to incoming port; if so, then CRSM is not running
      int c = 0;
      while( isPortInUse( port ) == null )
      {
         // Wait a while as maybe CRSM is still starting up.
         if( c++ > 3 )
         {
            // After about 20 seconds exit
            System.out.println( "CRSM is not running." );
            return;
         }
         
         System.out.println( "Waiting to see if CRSM is starting." );
         try { Thread.sleep( 5000 ); }
         catch( Exception e ) {}
      }
      
      // CRSM is started, send stop button
      try
      {
         s = new HttpSender( "http://127.0.0.1:" + portString + "/user/control?CONTROL_BUTTON=STOP_BUTTON&SERVICE=yes");
         r = s.getPage();
         r.close();
       
         // Reached only when the stop request succeeded. An exception skips the wait.
         waitForStop( port );
      }
      catch( Exception e )
      {
         System.out.println( "Exception when sending stop: " + e.toString() );
      }
   } // end of stopCRSM()


   /***************************************************************************/
   public static void waitForStop( int port )
   {
      // Wait for CRSM to really stop.
      // Will stop after waiting up to 500 seconds.
      for( int x = 0; x < 1000; x++ )                   
      {
         // 1000 passes of 500 ms each. Progress is printed every tenth pass, about every 5
         // seconds, starting with the first.
         try { Thread.sleep( 500 ); }
         catch( Exception e ) {}

         if( isPortInUse( port ) == null )
         {
            // Stopped
            return;
         }

         if( x % 10 == 0 )
            System.out.println( "Waiting for CRSM to stop" );
      }

      System.out.println( "CRSM is hung. No longer waiting for it to stop." );
   } // end of waitForStop()


   /***************************************************************************/
   public static Exception isPortInUse( int port )
   {
      // Returns the bind failure, or null when the port could be bound and was released. Any bind
      // failure counts as in use, not only a port that is held.
      Exception status = null;

      try
      {
         // Binding fails if the port is already in use
         ServerSocket s;
         s = new ServerSocket( port );
         s.close();
      }
      catch( Exception e )
      {
         status = e;
      }
      
      return status;
   } // end of isPortInUse()


   /***************************************************************************/
   public static void setStoppedByService()
   {
      m_stoppedByService = true;
   }

   /***************************************************************************/
   public static void stopService()
   {
      // The service was stopped for some reason
      // We are on the way down.  Tell windows.
      // If we are still up when Windows asks for a status
      // then Windows won't be able to stop.
      if( CRSmain.m_loadcrsmJNI )
      {
         String service = SettingFile.getProperty( "CRSM_SERVICE" );
         if( service == null || service.equals( "" ) )
            service = "CRSM5invoker";

         try
         {
            // The status is matched by suffix. A stop is requested only after setStoppedByService
            // was called; otherwise nothing is sent.
            String status = m_scm.getServiceStatus( service );

            if( status.endsWith( "stopped" ) )
            {
               SystemLog.logger.fine( service + " already stopped." );
               return;
            }
            else if( status.endsWith( "stop pending" ) )
            {
               SystemLog.logger.fine( service + " already has stop pending" );
               return;
            }
            else if( m_stoppedByService )
            {
               SystemLog.logger.fine( "Stopping " + service );
               m_scm.stopService( service );
            }
         }
         catch( Exception e )
         {
            SystemLog.error( e );
         }
      }
   } // end of stopService()


   /***************************************************************************/
   public static boolean queryServiceState( String state )
   {
      // Get CRSM service name
      String service = SettingFile.getProperty( "CRSM_SERVICE" );

      // Set default
      if( service == null || service.equals( "" ) )
      {
         service = "CRSM5invoker";
      }

      try
      {
         String status = m_scm.getServiceStatus( service );

         // Suffix match, so callers pass the tail of the status text, such as "stopped". Any
         // exception gives false.
         if( status.endsWith( state ) )
         {
            return true;
         }
      }
      catch( Exception e )
      {
         SystemLog.error( e );
     }
     
     return false;
   } // end of queryServiceState()

   
   /**
    * Only ever set to true, never cleared.
    */
   private static boolean   m_stoppedByService = false;
   private static scmJNI    m_scm = new scmJNI();

} // end of class ServiceManager

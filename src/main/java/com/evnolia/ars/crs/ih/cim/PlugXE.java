package com.evnolia.ars.crs.ih.cim;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.crs.CRSmain;
import com.evnolia.ars.crs.CRSsettings;
import com.evnolia.ars.crs.ServiceManager;
import com.evnolia.ars.crs.TimerThread;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.platform.AppRegistry;
import com.evnolia.ars.scmJNI;
import com.evnolia.ars.settings.SettingFile;
import com.evnolia.ars.settings.Settings;
import com.evnolia.ars.settings.StringSetting;
import org.apache.oro.text.perl.Perl5Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 *  This class implements all the features needed to 'edit in' CRM support
 *  for Insight Manager.
 *<br> 
 *<br>
 *This involves modifying Insight Manager's globalsettings.props. Entries are made so 
 *CRM can get events from IM7. REV files are compiled with Insight's mcompile
 *command.  The entire setup is activated 
 *by stopping and restarting Insight Manager XE.
 */

public class PlugXE {


    // Runs the initialization in its own thread
    public class CimInit extends Thread {


        /**
         * The thread name is what shows up in thread dumps and logs while Insight setup runs.
         */
        public CimInit() {
            setName("IM7Initialization");
        }


        @Override
		public void run() {
            // Setup runs only if TimerThread accepts the registration; otherwise the thread ends
            // without touching Insight, and no waiter is notified.
            if (TimerThread.registerThread(this)) {
                initXEw();
                TimerThread.removeThread(this);
                // Wakes anything waiting on this thread object once setup has finished and the
                // thread is deregistered.
                synchronized (this) {
                    notifyAll();
                }
            }
        }
    }


    /**
     * Constructor checks for 'plug' points 
     *
     *@param root the root directory of this CRSM install
     */
    public PlugXE(String root) throws Exception {
        try {
            // The install root comes from EnvironmentInfo.root, not from the root argument.
            m_rootCRS = EnvironmentInfo.root;
            m_exists = false;
            // Without the JNI library nothing is probed, so m_exists stays false and primed()
            // always returns false.
            if (CRSmain.m_loadcrsmJNI) {
                m_registryXE = new AppRegistry("COMPAQ", XE_APP_NAME, XE_APP_VERSION);

                if (m_registryXE.exists()) {
                    // The returned status is discarded. Any exception up to setupForXE lands in
                    // the catch below, which leaves m_exists false unless setupForXE itself threw.
                    CRSsettings.m_scmJNI.getServiceStatus(XE_SERVICE_NAME);
                    m_exists = true;
                    setupForXE();
                }
            }
        } catch (Exception e) {
            SettingFile.setProperty("REV_FILES_OK", "false");  // not OK
            SystemLog.error(e);
        } finally {
            // The registry handle is closed on every path, so all registry reads and writes must
            // happen inside setupForXE during construction.
            if (m_registryXE != null) {
                m_registryXE.closeAppRegistry();
            }
        }
    }


    public boolean exists() {
        return m_exists;
    }


    /**
     * This method is used to check  the IM7 config file to see if
     * it has been primed for CRSM. This saves the CRSM from starting and
     * stopping Insight XE.
     * 
     *@return  true if IM7 is ready to open connection to CRSM
     */
    public boolean primed() throws java.io.IOException, ARSException {
        if (m_exists == false) {
            return false;
        }

        // Load the .props file
        loadProperties(m_propertiesFileXE, m_propertiesXE);
        // m_propertiesXE is never cleared, so load() only adds or overwrites keys. A key removed
        // from the file since an earlier load still counts as present.
        if (checkPropertyXE(PROP_PROVIDER_NAME, OUR_PROVIDER_NAME) == false) {
            return false;
        }

        if (checkPropertyXE(PROP_RECEIVE_URL, m_receiveURL) == false) {
            return false;
        }

        if (checkPropertyXE(PROP_LOOKUP_URL, m_lookupURL) == false) {
            return false;
        }

        // Only "yes" passes. If XE_SEND holds anything else, initXEw writes that value here and
        // primed() keeps returning false.
        if (checkPropertyXE(PROP_SERVICE_ENABLE, SERVICE_ENABLED) == false) {
            return false;
        }
        
        // Pending REV files force a fresh initialization even when every property already matches.
        if( SettingFile.getProperty("NEW_REV_FILES").equalsIgnoreCase("true") ) {
            return false;
        }

        return true;
    }


    /**
     *  This is the primary method to 'plug' CRS capability into Insight Manager.
     *  It does the following:
     *  <br>1. Stops Insight Manager.
     *<br>2.  Modifies Insight's property file so that it has the receive and
     *  lookup URLs for CRS.
     *<br>3.  Compile each REV file using Insight's mcompile command.
     *<br>4.  Restarts Insight Manager if it was running.
     *<br> Unless running stand-alone, the work is done in a separate thread.
     *  
     */
    public synchronized void initXE() throws Exception {
        // Sets up the status response to the UI
        try {
            // Progress starts at "1". compileRevFiles raises it per file and initXEw resets it to
            // "0" when the run ends.
            Settings.get("IM7INIT_INPROGRESS").setValue("1");
            if (!m_standAlone) {
                CRSmain.control.setIm7Init();
            }
        } catch (Exception e) {
            SystemLog.error(e);
        }

        // Stand-alone runs stay on the calling thread, so main does not return before the work is
        // done.
        if (m_standAlone) {
            // Go it alone
            initXEw();
        } else {
            // Fork off a separate thread
            CimInit cimInit = new CimInit();
            // This method holds the lock only while starting the thread. initXEw is synchronized
            // on the same PlugXE, so overlapping runs queue up.
            cimInit.start();
        }
    }


    /**
     * Stops Insight, sets up .props file, compiles REV files and
     * restarts IM7.
     */
    private synchronized void initXEw() {
        // Stays false if stopXE throws, so the finally block never starts a service this run did
        // not stop.
        boolean restartXE = false;

        try {
            String batchFile = m_rootCRS + "\\" + XE_COMPILE;
            // get the current state of Xe_Send
            String enableXE = getXE_SEND();

            // Get the current State of IM7 Service
            restartXE = stopXE();

            /*
             *  Update the properties file
             */
            loadProperties(m_propertiesFileXE, m_propertiesXE);
            // Insight is stopped before the file is rewritten and started again only in the
            // finally block, after the props file is saved and the REV files are compiled.
            m_propertiesXE.put(PROP_PROVIDER_NAME, OUR_PROVIDER_NAME);
            m_propertiesXE.put(PROP_RECEIVE_URL, m_receiveURL);
            m_propertiesXE.put(PROP_LOOKUP_URL, m_lookupURL);
            m_propertiesXE.put(PROP_MAIN_URL, m_mainURL);
            m_propertiesXE.put(PROP_SERVICE_ENABLE, enableXE);
            saveProperties(m_propertiesFileXE, m_propertiesXE);
            // Must follow saveProperties, because it rewrites the file that Properties.store just
            // produced.
            fixXEproperties(m_propertiesFileXE);
            createBatchFile(batchFile); // Recreate the batch file before compiling
            compileRevFiles();
        } catch (Exception e) {
            try {
                Settings.get("REV_FILES_OK").setValue("false"); // Not good
            } catch (Exception s) {
                SystemLog.error(s);
            }
            SystemLog.error(e);
        } catch (Throwable t) {
            SystemLog.error(t);
        } finally {
            try {
                // Insight is restarted only if this run found it not stopped; a service that was
                // already stopped stays stopped.
                if (restartXE) {
                    startXE();
                }
            } catch (Exception e) {
                SystemLog.error(e);
            }

            try {
                // Reset on success and on failure, so the UI never stays in the in-progress state.
                Settings.get("IM7INIT_INPROGRESS").setValue("0");
       
                if (!m_standAlone) {
                    CRSmain.control.setIm7Init();
                }
            } catch (Exception e) {
                SystemLog.error(e);
            }
        }
        CRSmain.control.setXEprimedText();
    }
    /**
     * Requires an instance where exists() is true, since m_scm and the props path are set only in
     * setupForXE. Only ServiceEnable is changed; the provider name and URLs stay in the file.
     * Exceptions reach the caller after the restart.
     */
    public synchronized void disableXE() throws Exception {
        boolean restartXE = false;

        try {
            // Get the current State of IM7 Service
            restartXE = stopXE();

            /*
             *  Update the properties file
             */
            loadProperties(m_propertiesFileXE, m_propertiesXE);

            m_propertiesXE.put(PROP_SERVICE_ENABLE, SERVICE_DISABLED);
            saveProperties(m_propertiesFileXE, m_propertiesXE);
            // Now turn CRSM off as far as IM7 is concerned
            StringSetting xeEnabled = (StringSetting)Settings.get("xe_enabled");
            // Reached only after the props file is saved; if the save throws, xe_enabled keeps its
            // old value.
            xeEnabled.setValue( "false");
        } finally {
            if (restartXE) {
                startXE();
            }      
        }
    }


    /**
     *  Grabs the Windows registry entries needed for this object.
     *  Windows registry supplies the location of InsightXe. The location
     *  of the properties file is then computed
     */
    private void setupForXE() throws Exception {
        // Get into the Registry
        m_registryXE.writeRegistry(XE_PROVIDER_KEY, XE_PROVIDER_NAME);
        m_rootXE = m_registryXE.readRegistry(XE_REG_PATH_KEY);
        // With DestDir "D:\Insight" this gives "D:\Insight\config\globalsettings.props".
        m_propertiesFileXE = m_rootXE + "\\" + XE_PROPERTY_FILE;
        SystemLog.logger.fine("PLUGXE: Insight properties file " + m_propertiesFileXE);

        // Setup for later
        String port = SettingFile.getProperty("INBOUND_PORT");
        m_receiveURL = URL_PREFIX+ port   + EVENT_URL_SUFFIX;
        m_lookupURL   = URL_PREFIX + port + LOOKUP_URL_SUFFIX;
        m_mainURL     = URL_PREFIX + port + MAIN_URL_SUFFIX;
        
        String batchFile = m_rootCRS + "\\" + XE_COMPILE;

        // Setup the REV Path
        m_revFilePath = m_rootCRS + "\\" + XE_DATA;


        // Setup the batch command
        m_command[0] = "\"" + batchFile + "\"";

        // Create the batch file
        createBatchFile(batchFile);

        // prepare the SCM
        m_scm = new scmJNI();

        // Create the xe_enabled setting and mark it enabled
        StringSetting xeEnabled = new StringSetting( "xe_enabled",false,"false");
        // Marked true whenever Insight is found; disableXE sets it back to false.
        xeEnabled.setValue("true");
    }



    /**
     * Creates the batch file used to compile REV files.
     *
     *<br> The created file changes to the Insight Manager folder and runs <br>
     *mcompile -c %1 -p "&lt;REV path&gt;\\" <br>
     * where %1 is the REV file name.
     */
    private void createBatchFile(String batchFile) throws java.io.IOException {
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileOutputStream(batchFile));
            SystemLog.logger.fine("Creating Batch file " + batchFile);
            // "/d" makes cmd change the drive as well as the directory.
            out.println("cd /d \"" + m_rootXE + "\"");

            // With m_revFilePath "C:\CRSM\cimXE" this writes: mcompile -c %1 -p "C:\CRSM\cimXE\\".
            // Under the usual Windows argument rules, the doubled backslash keeps the closing
            // quote from being escaped. %1 is m_command[1].
            out.println("mcompile -c %1 -p \"" + m_revFilePath + "\\\\\"");
        }
        finally {
            if (out != null) {
                out.close();
            }
        }
    }


    /**
     * Stops Insight Manager XE
     */
    private boolean stopXE() throws Exception {
        // First stop PPA 
        try {
            // An ARSException, such as a wait timeout, aborts the stop. Any other failure with the
            // analyzer is ignored and Insight is stopped anyway.
            stopPPA();
        }
        catch (ARSException a) {
            throw a;
        }
        catch (Exception e) {
        }

        String status;
        SystemLog.logger.fine("Attempting to stop " + XE_SERVICE_NAME);
        status = m_scm.getServiceStatus(XE_SERVICE_NAME);

        // Returns true only when the service was not already stopped and has now reached
        // "stopped"; a timeout throws instead.
        if (status.endsWith("stopped"))
            return false;

        // A stop that is already pending is only waited on, not requested again.
        if (status.endsWith("stop pending") == false) {
            m_scm.stopService(XE_SERVICE_NAME);

        }
        return waitForService(XE_SERVICE_NAME, "stopped");
    }


    /**
     * Stops Proliant Performance Analyzer
     */
    private boolean stopPPA() throws Exception {

        String status = m_scm.getServiceStatus(PPA_SERVICE_NAME);

        SystemLog.logger.fine("Attempting to stop " + PPA_SERVICE_NAME);

        if (status.endsWith("stopped"))
            return false;

        if (status.endsWith("stop pending") == false) {
            m_scm.stopService(PPA_SERVICE_NAME);
        }
        return waitForService(PPA_SERVICE_NAME, "stopped");

    }


    /**
     * Starts Insight Manager XE
     */
    private boolean startXE() throws Exception {
        
        SystemLog.logger.fine("Attempting to start " + XE_SERVICE_NAME);
        String status = m_scm.getServiceStatus(XE_SERVICE_NAME);
        // An Insight service that is already running returns false and leaves the analyzer
        // untouched.
        if (status.endsWith("running"))
            return false;
        // A paused or resuming service is stopped first. The stale status then leads to a fresh
        // start request below.
        if (status.startsWith("continue") || 
            status.startsWith("pause")) {
                stopXE();
        }
        
        // A start that is already pending is only waited on.
        if (status.startsWith("start") == false) {
            m_scm.startService(XE_SERVICE_NAME);
        } 
        
        // The analyzer is started only after Insight is running. A non-ARS failure there makes
        // this return false; an ARSException propagates.
        if( waitForService(XE_SERVICE_NAME, "running")) {
            try {
                startPPA();
                return true;
            }
            catch (ARSException a) {
                throw a;
            }
            catch (Exception e) {
                
            }
        } 
        
        return false;
    }
    
   /**
     * Starts Proliant Performance Analyzer
     */
   private boolean startPPA() throws Exception {
       String status = m_scm.getServiceStatus(PPA_SERVICE_NAME);
       SystemLog.logger.fine("Attempting to start " + PPA_SERVICE_NAME);
       
       if (status.endsWith("running"))
           return false;
       
       if (status.startsWith("continue") || 
           status.startsWith("pause") ) {
           // Paused or resuming is cleared by a full stop before starting.
           stopPPA();
       }
       
       if (status.startsWith("start") == false) {
           m_scm.startService(PPA_SERVICE_NAME);
       }
       
       return waitForService(PPA_SERVICE_NAME, "running");
  }
    
    /**
     * Waits for status of servicName until it equals waitFor
     */
    private boolean waitForService(String serviceName, String waitFor)
        throws Exception {

        String status = "not called";
        int i;
        for (i = 0; i < RETRY_MAX; i++) {
            status = m_scm.getServiceStatus(serviceName);
            // Needs an exact match, while callers test status with startsWith/endsWith.
            if (status.equals(waitFor)) {
                SystemLog.logger.fine("- " + serviceName + " is now " + waitFor);
                return true;
            }
            try {
                SystemLog.logger.fine("- Waiting for service status: " + waitFor);
                // 60 polls one second apart give about a minute per state change. Interrupts are
                // ignored and polling continues.
                Thread.sleep(1000L);
            }
            catch (InterruptedException in) { }
        }

        // Carries the last status seen, so the error shows where the service got stuck.
        throw new ARSException(serviceName, status, waitFor);
    }


    /**
     * Load the Windows prop file
     */
    private void loadProperties( String path, Properties p) throws IOException {
        FileInputStream in = null;
        int retry = 3;
        SystemLog.info("Loading Properties " + path);
        // Up to three attempts; only failures inside load() are retried. Failing to open the file
        // throws at once, and the third failed load rethrows.
        while (retry-- > 0 ) {
            in = new FileInputStream(path);
            try {
                p.load(in);
                retry = 0;
            } catch(java.io.IOException e) {
                if( retry == 0 ) {
                    throw e;
                }
                SystemLog.warn( "Rereading " + path);
            } finally {
                in.close();
            }
        }
    }


    /**
     * Resave the PROPS. The .props file is written to a temporary file
     * which then replaces the original.
    */
   private void saveProperties(String path,  Properties p) throws IOException {
       // High availability.  Save in a tmp file
       // delete original and rename
       String tempFileName = path + "~";
       FileOutputStream out = null;
       int retry = 3;   

       SystemLog.info("Writing Properties " + path);
         
       // Writes to "<path>~" first, so the original is untouched until a write has completed.
       while( retry-- > 0 ) {  // write to the file with the appended ~ suffix
           out = new FileOutputStream (tempFileName);
           try {
               p.store(out, "File modified by CRSM");
               retry = 0;
           } catch( java.io.IOException e) {
              if( retry <= 0 ) {  
                  throw e;
              }
              SystemLog.warn( "Rewriting " + path);
           } catch (Exception e) {
               SystemLog.error(e);
           } finally {
               out.close();
           }
       }
       
       // As far as we know there are no errors - delete original and rename the backup
       File tempFile = new File(tempFileName);
       if( tempFile.exists()) {
           File newFile = new File(path);
           // File.renameTo on Windows fails onto an existing file, hence the delete first. If the
           // delete fails, the "~" file is left beside the unchanged original.
           if( newFile.delete() == false  ) {
               SystemLog.error("PLUGXE Failed to delete " + path);
           } else {
               tempFile.renameTo(newFile);
           }
       }
   }


     /**
      * Returns false if the property is missing or if the value of the
      *property not not match the supplied value
      *
      *@return false if the property entry does not exist or value
      * <br> provided in parameter list
      */
     private boolean checkPropertyXE(String propertyName, String propertyValue) {
         String p = m_propertiesXE.getProperty(propertyName);
         if (p == null) // entry must be missing
         {
             System.out.println( "property " + propertyName  + " is null");
             return false;
         }

         // A null expected value checks only that the key is present. Values compare
         // case-insensitively.
         if (propertyValue != null) {
             if (p.equalsIgnoreCase(propertyValue) == false) {
                 System.out.println( "CIM7 property " + propertyName +
                     " value = " + p + " Expected value = " + propertyValue);
                 return false;
             }
         }
         return true;
     }


    /**
     * Returns the XE_SEND setting, "yes" if it is not set.
     */
    private String getXE_SEND() throws IOException {
        String r = SettingFile.getProperty("XE_SEND");
        if (r == null) {
            // An unset XE_SEND enables the service.
            return SERVICE_ENABLED;
        } else {
            return r;
        }
    }


    /**
     *  Runs the mcompile.exe on each file in the directory
     * specified by  member m_revFilePath.
     */
    private void compileRevFiles() throws java.io.IOException {
        File revFolder = new File(m_revFilePath);
        String newRevFiles = "false";
        String success = "true";
        
        if (revFolder.isDirectory() == false) {
           throw new IOException(m_revFilePath + " not a directory");
        }

        // File.list() gives no defined order, so the compile order of REV files may vary.
        String[] fileList = revFolder.list();

        for (int i = 0; i < fileList.length; ++i) {
            // m_command is shared instance state, which is safe here only because initXEw is
            // synchronized.
            m_command[1] = fileList[i];
            if (fileList[i].toLowerCase().endsWith(".rev")) {
                try {
                    // Create and fork off the process
                    Process p = new ProcessBuilder(m_command).redirectErrorStream(true).start();

                    // Now collect the output
                    InputStreamReader r = new InputStreamReader(p.getInputStream());
                    BufferedReader br = new BufferedReader(r);

                    if (br != null) {
                        String line = null;
                        StringBuffer b = new StringBuffer();
                        // stdout is read to the end before waitFor(), so the child cannot stall on
                        // a full output pipe.
                        while ((line = br.readLine()) != null) {
                            if (line.toLowerCase().indexOf(">rem") < 0) { // Kill echo-ed remark
                                if (line.trim().length() > 0) {  // A little neatness in the manager console
                                    b.append(line + "\r\n");
                                }
                            }
                        }  // while

                        br.close();
                        SystemLog.info(b.toString());
                    } // if br not null
      
                    p.waitFor();
                    // A failing file marks the whole run as failed, but the remaining files are
                    // still compiled.
                    if (p.exitValue() != 0) {
                       success = "false";
                       SystemLog.error("Error integrating " + fileList[i]);
                    } else {
                       SystemLog.info("Integrated " + fileList[i]);
                    }

                } catch (InterruptedException e) {
                   SystemLog.error("Error integrating " + fileList[i]);
                   success = "false";
                }
            }
            if (!m_standAlone) {
                // i counts all entries, not only .rev files, and is taken before the file is
                // counted. With 40 entries the progress runs 0→1, …, 39→97 and never reaches 100.
                int percent = (i * 100) / fileList.length;
                // Keeps in-progress values at 1 or more; only the end of initXEw writes "0".
                if (percent < 1) {
                    percent = 1;
                }
                try {
                    Settings.get("IM7INIT_INPROGRESS").setValue(Integer.toString(percent));
                    CRSmain.control.setIm7Init();
                } catch (Exception e) {
                    SystemLog.error(e);
                }
                // Stop the file integration when a restart is requested
                if( CRSmain.restart ) {
                    newRevFiles = "true";
                    break;
                }             
                
            }
        }  // For...
        
        // Save the combined status of the integration  
        SettingFile.setProperty( "REV_FILES_OK", success);
        
        try {
            // "false" only after a full pass with no restart request.
            Settings.get("NEW_REV_FILES").setValue(newRevFiles);
        } catch ( ARSException e) {
            SystemLog.error(e);
        }
    }
    
    /**
     * Fixes escaped colons in the saved .props file: each
     * double backslash followed by a colon becomes a single escaped colon.
     * Reads file in a Vector and saves it in the same place.
     */
    private void fixXEproperties(String path) throws IOException {
        Perl5Util perl = new Perl5Util();
        File xeProps = new File(path);

        if (xeProps.exists() == false)
            throw new IOException(path + " missing");
        String in = null;
        Vector<String> out = new Vector<String>(200,200);
        int retry = 3;
        SystemLog.logger.fine("fixXEproperties Reading " + path);
        while (retry-- > 0) {
            out.clear();
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(xeProps)));
            try {
                while ((in = r.readLine()) != null) {
                    // Substitution works line by line, so a match never spans lines; the g flag
                    // replaces every match on a line.
                    String fixed = perl.substitute("s#\\\\\\\\\\:#\\:#g", in);
                    out.addElement(fixed);
                }
                retry = 0;   // End of loop 
            } catch(java.io.IOException e){
                if( retry <= 0 ) {  
                    throw e;
                }
                SystemLog.warn("fixXEproperties Rereading " + path);
            } finally {          
              r.close();
            }
        }
        
        retry = 3;
        SystemLog.logger.fine("fixXEproperties Writing " + path);
        while (retry-- > 0) {
            PrintWriter w = null;
            try {
              
              // Same temp-then-replace scheme as saveProperties, using "<path>~".
              w = new PrintWriter( new FileOutputStream( xeProps + "~"));
              Enumeration lines = out.elements();
              while (lines.hasMoreElements()) {
                  w.println((String)lines.nextElement());
              }
              retry = 0;  // End of loop
            } catch ( java.io.IOException e ) {
                if( retry <= 0 ) {  
                    throw e;
                }
                SystemLog.warn( "fixXEproperties Rewritting " + path);
            } finally {
                if (w != null) {
                    w.close();
                }
            }
        }
        
        // delete the original and replace. 
        File tempFile = new File(xeProps + "~");
        if( tempFile.exists()) {  
            
           // Deleted first because renameTo on Windows does not replace an existing file.
           if( xeProps.delete() == false  ) {
               SystemLog.error( "PLUGXE Failed to delete " + path);
           } else {
              tempFile.renameTo(xeProps);
           }
        }

    }


    // Managers and support objects
    scmJNI m_scm = null;
    /**
     * Valid only during construction; the constructor's finally closes it.
     */
    AppRegistry m_registryXE;

   // m_exist is true if Insight exists.
    boolean m_exists = false;

    // Info extracted from the registry
    String m_rootXE = null;
    String m_propertiesFileXE = null;
    Properties m_propertiesXE = new Properties();  // Contents of Xe props
   
    // CRSM paths, URLs and batch command
    String m_rootCRS = null;
    String m_receiveURL = null;
    String m_lookupURL = null;
    String m_mainURL = null;
    String m_revFilePath = null;
    /**
     * [0] is the quoted batch path, set once in setupForXE; [1] is the REV file name, set per
     * file.
     */
    String[] m_command = new String[2];

    private static final String XE_SERVICE_NAME = "InsightXE";
    private static final String XE_APP_NAME = "Insight Manager XE";
    private static final String XE_APP_VERSION = "";
 
    private static final String XE_PROPERTY_FILE = "config\\globalsettings.props";
    private static final String PPA_SERVICE_NAME = "Proliant Performance Analyzer";
    private static final String COMMAND_INITIALIZE = "initialize";
    private static final String COMMAND_DISCONNECT = "disconnect";

    /*
     * Registry entry marking the provider as installed
     */
    private static final String XE_PROVIDER_KEY = "Services";
    private static final String XE_PROVIDER_NAME = "CRSM-CSG installed";
    // Registry key that supplies the root path
    private static final String XE_REG_PATH_KEY = "DestDir";
    /*
     * Primary entries in the Windows props file
     * determine if CIM7 is configured for CRSM
     */
    private static final String PROP_SERVICE_ENABLE = "ServiceEnable";
    private static final String PROP_PROVIDER_NAME = "ServiceProviderName";
    private static final String PROP_RECEIVE_URL = "ServiceProviderURL";
    private static final String PROP_LOOKUP_URL = "ServiceEventURL";
    private static final String PROP_MAIN_URL = "ServiceMainPage";

    private static final String SERVICE_ENABLED = "yes";
    private static final String SERVICE_DISABLED = "no";
    
    private static final String OUR_PROVIDER_NAME = "CRSM-CSG";

    /**
     * An instance field, so the IP is captured when each PlugXE is created, before the constructor
     * body runs.
     */
    private final String URL_PREFIX = "http://" + EnvironmentInfo.getSystemIP() + ":";
 
    private static final String EVENT_URL_SUFFIX = "/ms/eventXML";
    private static final String LOOKUP_URL_SUFFIX = "/user/notifications";
    private static final String MAIN_URL_SUFFIX = "/default.htm";
    private static final String XE_DATA = "cimXE";
    private static final String XE_COMPILE = "xecompile.bat";


    private static final int RETRY_MAX = 60;  
 
    
    /**
     * Static, so setting it in main switches every instance to synchronous runs without UI
     * updates.
     */
    private static boolean m_standAlone = false;
    

    /*
     * Used for commandLine debugging
     */
    public static void main(String[] args) {
        m_standAlone = true;
        LocalizedString translator = new LocalizedString("CRSerrorMessages");
        ARSException.setLocalizedHandler(translator);
        
        try {
            EnvironmentInfo.setRoot();
            // Loaded before any registry or service call, since those go through JNI.
            System.loadLibrary("crsmJNI");

            /**
             * Check to ensure CRS is not running
             */
            String portString = SettingFile.getProperty("INBOUND_PORT");
            // A missing or non-numeric port throws here and is reported by the catch below.
            int port = Integer.parseInt(portString);
            // A null result is taken to mean CRSM is not running; anything else prints the stop
            // message.
            if( ServiceManager.isPortInUse(port) == null) {

                translator = new LocalizedString("CRSerrorMessages");
                ARSException.setLocalizedHandler(translator);
                  
                CRSsettings.createLoggerSettings();
                // Setup the SystemLog using it
  
                SystemLog.open();
  
                // Then, can create the settings
                CRSsettings.createSettings();
                CRSsettings.init();
  
                // Defaults to "initialize"; the first argument overrides it.
                String command = COMMAND_INITIALIZE;
                if (args.length > 0) {
                    command = args[0];
                }
  
                PlugXE base = new PlugXE(EnvironmentInfo.root);
                // Quits silently when Insight is not found.
                if (base.exists() == false) {
                    return;
                }
  
  
                if (command.equals("initialize")) {
                    base.initXE();
                } else if (command.equals("disconnect")) {
                    base.disableXE();
                } else {
                    System.out.println("USAGE - PlugXE [initialize | disconnect ]");
                }
            } else {
                System.out.println("Stop the CRSM before using this command interface");
            }
        } catch (Exception e) {
            System.err.println("*** Exception ***");
            e.toString();
            e.printStackTrace();
            }
    }

}

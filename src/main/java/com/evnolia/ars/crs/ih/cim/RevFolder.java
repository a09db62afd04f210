package com.evnolia.ars.crs.ih.cim;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.crs.CRSmain;
import com.evnolia.ars.crs.CRSsettings;
import com.evnolia.ars.crs.Outbound;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Static helpers for the REV file version and the NEW_REV_FILES flag.
 */
public class RevFolder {
    
    
    /**
    * Reads the 'version.txt' file of the REV files, preferring the
    * one in the download folder.
    * 
    *@return the version string or "-1"
    */
    public  static String getVersion( )  {  

        // if auto-download exists, use that version.
        File readFileVersion = new File( EnvironmentInfo.root + "/" +"download" + "/version.txt" );
        // A version in the download folder wins over the installed cimXE one.
        if( readFileVersion.exists() ) {
            return readFileVersion(readFileVersion);
        } else {
            return readFileVersion( new File( EnvironmentInfo.root + "/" + "cimXE/version.txt"));
        }
    }
    
   public static String readFileVersion( File versionFile) {     
        String version = "-1";
        BufferedReader br = null;
        int retry = 3;
   
        // All three passes run even after a successful read, and the last read wins. "-1" remains
        // only if every open fails.
        while (retry-- != 0) {
            try {
                br = new BufferedReader(new FileReader(versionFile));
                do {
                    // Skips blank lines. An empty or all-blank file yields null, not "-1".
                    version = br.readLine();
                } while( version != null && version.length() <= 0 );
            }
            catch (IOException e) {
                SystemLog.error(e);
            }
            finally {
                if (br != null) {
                    try {
                        br.close();
                    }
                    catch (Exception e2) { }
                }
            }
        }

        return version;
    }

   /*
    * Determines if the passed string  is older than what is installed locally
    */
   public static boolean isOldVersion( String downStreamVersion) {
       // String comparison, not numeric: "10" sorts before "9", so "10" counts as older than "9".
       if( downStreamVersion.compareTo(RevFolder.getVersion()) < 0 ) {
           return true;
       }
       return false;
   }
   
  public static void setNewRevFiles( boolean newFiles ) throws ARSException {
         Settings.get("NEW_REV_FILES").setValue( newFiles ? "true":"false");
         CRSmain.control.setXEprimedText();

      // The alert goes out only for new files on a host where Insight was found.
      if( newFiles && CimIH.plugXE.exists()) {
          Outbound.sendLocalAlert( "NEW_REV", CRSsettings.getSystemName());
      }
   }
}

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
import java.math.BigInteger;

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
   
        // All three passes run even after a successful read, and the last read wins. "-1" is
        // returned if every open fails or the file holds no non-blank line.
        while (retry-- != 0) {
            try {
                br = new BufferedReader(new FileReader(versionFile));
                do {
                    // Skips blank lines. An empty or all-blank file yields null here.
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

        return version != null ? version : "-1";
    }

   /*
    * Determines if the passed string  is older than what is installed locally
    */
   public static boolean isOldVersion( String downStreamVersion) {
       // Numeric versions (digits, optionally dot separated) compare by value; others compare as strings.
       if( compareVersions(downStreamVersion, RevFolder.getVersion()) < 0 ) {
           return true;
       }
       return false;
   }

   private static int compareVersions( String a, String b) {
       String pattern = "\\d+(\\.\\d+)*";
       if( !a.matches(pattern) || !b.matches(pattern) ) {
           return a.compareTo(b);
       }
       String[] pa = a.split("\\.");
       String[] pb = b.split("\\.");
       for( int i = 0; i < Math.min(pa.length, pb.length); i++ ) {
           int c = new BigInteger(pa[i]).compareTo(new BigInteger(pb[i]));
           if( c != 0 ) {
               return c;
           }
       }
       return pa.length - pb.length;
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

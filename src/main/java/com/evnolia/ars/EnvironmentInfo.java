package com.evnolia.ars;

import com.evnolia.ars.logging.SystemLog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;

/** 
 * This class acts as a centralized access point to environment specific
 * information.  This is stuff that's typically machine or operating system
 * specific, and inapplicable to other objects.
 */
public class EnvironmentInfo 
{
    /**
     * gets the machine's name.  This is the full system name up to the first dot.
     *
     * @return a string containing the machine's name
     */
    public static String getSystemName()
    {
	String returnedSystemName;
	
	try 
	    {
		returnedSystemName = getFullSystemName( );
		
		// truncate full system name string for SystemName string
		int delimiter = returnedSystemName.indexOf('.');
		// Keeps the text before the first dot; for example, "srv1.corp.local" gives "srv1". A name
		// without a dot is returned whole.
		returnedSystemName = 
		    delimiter > -1 ? returnedSystemName.substring( 0, delimiter ) : returnedSystemName;
	    } 
	catch ( UnknownHostException e ) 
	    {
		SystemLog.error(e);
		returnedSystemName = "Unknown";
	    }
	return returnedSystemName;
    }
	
	
    /**
     * gets the machine's full name.  This is equivalent to InetAddress.getLocalHost().getHostName()
     *
     * @return a string containing the machine's full name
     */
    public static String getFullSystemName() 
       throws UnknownHostException
    {
       return InetAddress.getLocalHost().getHostName();	
    }
   
    
   /**
    *  Return the IP address
    */
    public static String getSystemIP() 
       throws UnknownHostException
    {
		return InetAddress.getLocalHost().getHostAddress( );	
    }
    
    
    /**
     * gets the machine's OS version.  Currently equivalent to System.getProperty("os.version").  Can be modified 
     *   later if needed.
     * 
     * @return a string describing the machine's OS version.
     */
    public static String getOSversion()
    {
	return System.getProperty("os.version");
    }
     
    
    
    /**
     * gets the machine's OS name.  Currently equivalent to System.getProperty("os.name").  Can be modified 
     *   later if needed.
     * 
     * @return a string containing the machine's OS name.
     */
    public static String getOSname()
    {
	return System.getProperty("os.name");
    }
    
    
    
    /**
     * returns the system's default file separator
     *
     * @return a string containing the system's default file separator
     */
    public static String getFileSeparator()
    {
	return System.getProperty( "file.separator" );	
    }
    
    
    public static String setRoot()
    	throws java.io.IOException
    {	
    	// EnvironmentInfo is loaded from the class path, so getResource searches the class path.
    	Class aClass = EnvironmentInfo.class;
    	URL url;
    	File f;
    	
    	boolean isJar = false; // something is in a jar file
    	
    	url = aClass.getResource( "/CRSalerts.properties" );
    	
    	if ( url == null )
    		throw new IOException( "EnvironmentInfo.setRoot - Class.getResource returned null" );
    	
		root = url.toString();
		
		int c = root.indexOf( "!");
	
		// For a jar URL such as "jar:file:/app/lib/x.jar!/CRSalerts.properties", this keeps
		// "file:/app/lib/x.jar", dropping "jar:" and everything from "!".
		if ( c > 0 )
		{
			root = root.substring( 4, c );
			isJar = true;
		}
		
        url = new URL( root );        
		f = new File( url.getPath() );
		// The root is the folder holding the jar (/app/lib in the example above). For a plain file
		// such as /app/classes/CRSalerts.properties, it is the parent of that file's folder, /app.
		if ( !isJar )
			f = f.getParentFile();

		root = f.getParent( );
		// getPath leaves escapes such as %20 in place; decoding restores the file system name.
		root = URLDecoder.decode( root.replace( "+", "%2B" ), "UTF-8" );		
		
		if ( root == null )
			throw new IOException( "EnvironmentInfo.setRoot - null root" );

		File test = new File( root, "html" );
		rootFile = new File( root );
		// A root is accepted only if it contains an html subfolder.
		if ( !test.isDirectory() )
		{	
			System.out.println ( "Cannot find root. Tried " +  root );
			throw new IOException( "Did not find root at " + root );
		}
			
		return root;
    }
    
    public static String root     = null;
    public static File rootFile   = null;
}

package com.evnolia.ars;

/**
 * Facade class to hide implementation details of the native library.
 *
 */

public class scmJNI
{
   /**
    * returns the status of the service that is designated by servicename.
    */
   public native String getServiceStatus(String servicename) throws Exception;


   /**
    * starts the service named {servicename}
    */
   public native void startService(String servicename) throws Exception;


   /**
    * stops the service named {servicename}
    */
   public native void stopService(String servicename) throws Exception;

}

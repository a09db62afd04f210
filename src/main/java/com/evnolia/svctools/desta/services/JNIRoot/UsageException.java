/*
 * A checked exception whose fixed message lists the accepted command forms: an optional node name
 * followed by one of five -cmd values.
 */
package com.evnolia.svctools.desta.services.JNIRoot;

class UsageException extends Exception {

   private static final long serialVersionUID = -2195934963168285415L;

   public UsageException() {
      super("usage: [-node <nodename>] -cmd getcore\n" +
                "                          -cmd setcore\n" +
                "                          -cmd repcore\n" +
                "                          -cmd subinc\n" +
                "                          -cmd subdat");
   }

}

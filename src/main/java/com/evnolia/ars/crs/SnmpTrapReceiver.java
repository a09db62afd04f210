package com.evnolia.ars.crs;

/**
 * Implemented by consumers of received traps. receiveTrap may throw any Exception, so callers must
 * handle failures from each implementation. listenerStopped reports that the listener thread
 * ended.
 */
public interface SnmpTrapReceiver
{
   /***************************************************************************
    * Called when a trap has been received.
    * @param senderIP - ip address of the sender
    * @param senderMIB - mib object that sent the trap
    * @param senderComm - sender's community name
    * @param trapOid - oid that identifies the trap
    * @param timestamp - timestamp as reported in the packet
    * @param generic - generic trap type
    * @param specific - specific trap type
    * @param varbindcount - number of varbinds in the packet
    * @param varbinds - array of varbinds that were in the packet
    */
   public void receiveTrap( String senderIP,
                            String senderMIB,
                            String senderComm,
                            String trapOid,
                            String timestamp,
                            int    generic,
                            int    specific,
                            int    varbindcount,
                            String[] varbinds ) throws Exception;

   /***************************************************************************
    * Called when the SnmpTrapReceiver thread (client listener) was
    * terminated.
    */
   public void listenerStopped();
}

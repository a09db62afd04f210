/*
 * Listens for SNMP traps on one UDP port, on a thread that the constructor starts. Each datagram
 * is wrapped in an SnmpTrapEvent tagged with the port and passed to the service's incomingTrap;
 * decoding errors are logged and the loop goes on. The loop ends only when the socket fails. After
 * shutdown that failure is expected and only logged; otherwise the service is told through
 * receiverAborted.
 */
package com.qualelio.services.protocol.snmp;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;
import com.qualelio.util.BrowserHelper;
import com.qualelio.util.log.SysInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

class SnmpTrapReceiver implements Runnable {

    private DatagramSocket socket;
    private int port;

    /**
     * DatagramPacket discards bytes of a datagram beyond this size.
     */
    private static final int BUFFER_SIZE = 1500;
    /**
     * One buffer serves every packet, so each receive overwrites the bytes of the previous trap
     * after incomingTrap returns.
     */
    private byte[] buffer;
    private Thread thread;


    private SnmpServiceLocalImpl service;
    private volatile boolean shuttingDown;

    // This is appletized

    SnmpTrapReceiver(SnmpServiceLocalImpl service, int port) throws SocketException {


        // Network privileges are requested from the hosting browser before the socket is opened.
        if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE) {
            netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
            netscape.security.PrivilegeManager.enablePrivilege("UniversalListen");
        } else if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
        }

        socket = new DatagramSocket(port);
        this.port = port;
        this.service = service;

        buffer = new byte[BUFFER_SIZE];

        thread = new Thread(this);
        thread.start();
        shuttingDown = false;
    }

    public void finalize() {
        if (!shuttingDown) {
            socket.close();
        }
    }

    int getPort() {
        return port;
    }

    public void run() {

        // run executes on the new thread, so the privilege request is made again here before the
        // socket is read.
        if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE) {
            netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
            netscape.security.PrivilegeManager.enablePrivilege("UniversalListen");
        } else if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
        }

        try {

            while (true) {

                DatagramPacket packet = new DatagramPacket(buffer, BUFFER_SIZE);

                // Blocking read; a failed receive is retried once
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    // A second failure propagates to the outer catch and stops the receiver.
                    socket.receive(packet);
                }

                try {
                    service.incomingTrap(new SnmpTrapEvent(packet, port));
                } catch (Asn1Exception e) {
                    SysInfo.getLog().warning("ASN.1 Error in decoding received trap : " + e);
                } catch (IOException e) {
                    SysInfo.getLog().warning("IO Error in decoding received trap : " + e);
                }
            }
        } catch (Exception e) {
            // Closing the socket in shutdown makes the blocked receive throw, so the flag
            // separates a requested stop from a real failure.
            if (shuttingDown) {
                SysInfo.getLog().info("SnmpTrapReceiver is shutting down");
            } else {
                service.receiverAborted(this);
            }
        }
    }

    void shutdown() {
        // The flag is set before the close, so run's catch already sees it when receive fails.
        shuttingDown = true;
        socket.close();
    }
}

package com.qualelio.services.protocol.snmp;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;
import com.qualelio.util.BrowserHelper;
import com.qualelio.util.log.SysInfo;
import com.qualelio.util.time.Countdown;
import com.qualelio.util.time.ICountdownNotification;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

import netscape.security.PrivilegeManager;

/**
 *
 * Handles sending request PDUs to remote agents and receiving the corresponding
 * response PDUs.
 *
 * Operation:
 *
 * When sending requests, each request is assigned the next RequestID of this
 * loading dock and is kept pending, keyed by that RequestID, until a response
 * arrives or its timeout expires.
 *
 * When receiving responses:
 * A single datagram socket is used to receive all response PDUs.
 *
 */
class SnmpLoadingDock implements ICountdownNotification, Runnable {
    private static final int BUFFER_SIZE = 1500;    // Size of receive buffer

    // Socket used for sending requests and receiving response packets from all remote agents.
    // @see: run()
    private DatagramSocket receiveSocket;
    // Socket used for sending timeout packets to the receive socket.
    private DatagramSocket sendSocket;
    private InetAddress localHost;
    private int receivePort;        // Port # we are receiving from; used as local port in Datagram socket
    private int sendPort;

    private int nextRequestId;

    // Hashtable of requests awaiting responses keyed by the corresponding
    // RequestID (See sendShipment())
    private Hashtable pendingInvoices;

    // Sole thread allocated for receiving response Datagrams and dispatching
    // delivery on the thread.
    // @see: run()
    private Thread receiveThread;

    private int receivedCount;

    private Countdown countdown;

    private Thread countdownThread;

    /*
     * Timeout Packet
     *      4 bytes : SnmpLoadingDock Request ID
     */
    private DatagramPacket timeoutPacket;

    /**
     * Creates the socket necessary for SNMP mesage transmission/receipt and
     * spawns the dedicated thread to listen to the socket and handle delivery.
     *
     * @see: run()
     */
    SnmpLoadingDock() throws SocketException, UnknownHostException {
        SysInfo.getLog().trace("SnmpLoadingDock():  creating sockets");

        if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE) {
            PrivilegeManager.enablePrivilege("UniversalConnect");
        } else if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
        }

        receiveSocket = new DatagramSocket();
        receivePort = receiveSocket.getLocalPort();
        sendSocket = new DatagramSocket();
        sendPort = sendSocket.getLocalPort();

        pendingInvoices = new Hashtable();

        SysInfo.getLog().trace("SnmpLoadingDock starting receive thread");
        receiveThread = new Thread(this);
        receiveThread.start();

        SysInfo.getLog().trace("SnmpLoadingDock starting timeout handler");
        countdown = new Countdown();
        countdownThread = new Thread(countdown);
        countdownThread.start();

        SysInfo.getLog().trace("SnmpLoadingDock creating timeout packet");
        localHost = InetAddress.getLocalHost();
        byte[] timeoutData = new byte[4]; // Timeout Packet
        timeoutPacket = new DatagramPacket(timeoutData, timeoutData.length,
            InetAddress.getLocalHost(), receivePort);
    }

    /**
     * Recreates the sockets necessary for SNMP mesage transmission/receipt.
     * Notify all clerks whose orders were pending of a serious error.
     * @param failedSocket Socket that triggered trouble.
     */
    private synchronized void restartSockets(DatagramSocket failedSocket) {
        if (failedSocket == receiveSocket) {
            // Create new sockets and notify all clerks.
            try {
                DatagramSocket oldReceiveSocket = receiveSocket;
                DatagramSocket oldSendSocket = sendSocket;
                receiveSocket = new DatagramSocket();
                receivePort = receiveSocket.getLocalPort();
                sendSocket = new DatagramSocket();
                sendPort = sendSocket.getLocalPort();
                timeoutPacket.setPort(receivePort);
                oldReceiveSocket.close();
                oldSendSocket.close();

                Enumeration e = pendingInvoices.elements();
                while (e.hasMoreElements()) {
                    notifyAllClerks((SnmpInvoice)e.nextElement(),
                        SnmpConstants.SNMP_ERR_COMM_CRASH);
                }
                pendingInvoices.clear();

                SysInfo.getLog().warning("SNMP service communication layer encountered socket failure.  Restarted successfully.  All outstanding requests are void and cancelled.");
                Thread.currentThread();
                Thread.dumpStack();
            } catch (SocketException se) {
                throw new Error("SNMP service cannot operate without a valid socket.  Can't reestablish communication.");
            }
        }
    }

    /**
     * Time assigned to a request has elapsed.  Must handle just like a lost
     * shipment.
     *
     * @param requestID Key assigned to timer; the RequestID of this SnmpInvoice.
     */
    public void countdownTrigger(Object requestID) {
        //Handle timeout.
        if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE) {
           PrivilegeManager.enablePrivilege("UniversalConnect");
        } else if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT) {
           PolicyEngine.assertPermission(PermissionID.NETIO);
        }

        if (pendingInvoices.get(requestID) != null) {
            // Timed-out invoice is still pending.
            int requestId = ((Integer)requestID).intValue();
            byte data[] = timeoutPacket.getData();
            data[0] = (byte) ((requestId >>> 24) & 0xff);
            data[1] = (byte) ((requestId >>> 16) & 0xff);
            data[2] = (byte) ((requestId >>> 8) & 0xff);
            data[3] = (byte) (requestId & 0xff);
            try {
                sendSocket.send(timeoutPacket);
            } catch (IOException e) {
                restartSockets(receiveSocket);
            }
        }
    }

    /**
     * Provides 3 types of fan out...
     *
     * 1) We declare all of the clerks to have failed due to a retryable error.
     * 2) We rebreak the order back into it's original pieces and resend them
     * to the agent in hopes that it will be able to handle it.
     * 3) Assuming that it is getting bad/out of range and that all clerks have not
     * failed, we only notify those who failed and regenerate the PDU without
     * including them.
     *
     * @param invoice  Record of original invoice params
     * @param receivedPdu PDU from Agent which informed us of the error.
     */
    private void handleBadShipment(SnmpInvoice invoice,
		                           SnmpRequestResponsePdu receivedPdu) {
        SysInfo.getLog().trace(new StringBuffer("SnmpLoadingDock.handleBadShipment(...) : ").append(receivedPdu.getErrorIndex())
                                                                                                                                                       .append(",").append(receivedPdu.getErrorStatus()).toString());

        SnmpClerk[] clerks = invoice.getClerks();
        int numClerks = invoice.getNumClerks();
        int errorStatus = receivedPdu.getErrorStatus();
        int errorIndex = receivedPdu.getErrorIndex() - 1;

        if (errorIndex < 0 || errorIndex >= numClerks) {
            // Entire PDU corrupted, or the error index names no clerk of this invoice
            for (int i = 0; i < numClerks; i++) {
                clerks[i].receiveBadShipment(errorStatus);
            }
            return;
        }

        if (numClerks != 1 && invoice.okayToBreakUpShipment()) {

            if (errorIndex > 0) // Fan out: Resubmit orders for clerks which likely didn't fail
                sendShipment(new SnmpInvoice(invoice, 0, errorIndex));

            int ix = -1;
            if (receivedPdu.getErrorStatus() == SnmpConstants.SNMP_ERR_TOOBIG) {
                // Resend starting with the clerk at the error index
                ix = errorIndex;
            } else {
                SysInfo.getLog().info(new StringBuffer().append("NOTIFYING BAD CLERK ").append(errorIndex).toString());
                try {
                    clerks[errorIndex].receiveBadShipment(errorStatus);
                    ix = errorIndex + 1;
                } catch (NullPointerException e) {
                    SysInfo.getLog().trace("SnmpLoadingDock.handleBadShipment(...) : DUMP -->");
                    SysInfo.getLog().trace(new StringBuffer().append("\tNotifying Clerk ").append(errorIndex).toString());
                    SysInfo.getLog().trace(new StringBuffer().append("\tNumber of Clerks = ").append(invoice.getNumClerks()).toString());
                    SysInfo.getLog().trace(new StringBuffer().append("\tError Index = ").append(receivedPdu.getErrorIndex()).toString());
                    throw e;
                }
            }
            for (int i = ix; i < numClerks; i++) {
                sendShipment(new SnmpInvoice(invoice, i, 1));
            }
            return;
        }

        if (numClerks > 1) {
            for (int i = 0, n = errorIndex; i < n; i++) {
                clerks[i].receiveBadShipment(SnmpConstants.SNMP_ERR_ATOMIC_SUCCESS);
            }
            clerks[errorIndex].receiveBadShipment(errorStatus);
            for (int i = errorIndex + 1, n = numClerks; i < n; i++) {
                clerks[i].receiveBadShipment(SnmpConstants.SNMP_ERR_ATOMIC_UNKNOWN);
            }
        } else {
            for (int i = 0, n = numClerks; i < n; i++) {
                clerks[i].receiveBadShipment(errorStatus);
            }
        }
    }

    /**
     * Notifies all clerks with the same error status for this invoice.
     *
     * @param invoice  Record of original invoice params
     * @param errorStatus Error status to report to all clerks.
     */
    private void notifyAllClerks(SnmpInvoice invoice, int errorStatus) {
        SnmpClerk[] clerks = invoice.getClerks();
        int numClerks = invoice.getNumClerks();
        for (int i = 0; i < numClerks; i++) {
            clerks[i].receiveBadShipment(errorStatus);
        }
    }

    private void handleGoodShipment(SnmpInvoice invoice, SnmpRequestResponsePdu receivedPdu) {
        SnmpClerk[] clerks = invoice.getClerks();
        int numClerks = invoice.getNumClerks();

        if (receivedPdu.getNumberOfVarBinds() == numClerks) {
            SysInfo.getLog().trace(new StringBuffer("SnmpLoadingDock.handleGoodShipment(...) : Delivering to ").append(numClerks).append(" clerks").toString());
            for (int i = 0; i < numClerks; i++) {
                clerks[i].receiveGoodShipment(receivedPdu.getVarBind(i));
            }
        } else {
            notifyAllClerks(invoice, SnmpConstants.SNMP_ERR_RESPONSE_SIZE_MISMATCH); /* the PDU doesn't have the number of varbinds it should
                                            * have, so it may have been truncated by the sending entity. */
            return;
        }
    }

    private void handleLostShipment(SnmpInvoice invoice) {
        SysInfo.getLog().trace("SnmpLoadingDock.handleLostShipment(...)");

        if (invoice.getNumClerks() > 1 && invoice.okayToBreakUpShipment()) {
            // Fan out
            int c = invoice.getNumClerks();
            for (int i = 0; i < c; i++) {
                sendShipment(new SnmpInvoice(invoice, i, 1));
            }
        } else if (invoice.getRetriesLeft() > 0) {
            // Could retry and we may win, go for the gusto!
            invoice.timeout();
            sendShipment(invoice);
        } else {
            // Fan in
            SnmpClerk[] clerks = invoice.getClerks();
            int c = invoice.getNumClerks();
            for (int i = 0; i < c; i++) {
                clerks[i].receiveBadShipment(SnmpConstants.SNMP_ERR_TIMEOUT);
            }
        }
    }

    /**
     * Receive a response PDU (Datagram) and properly distribute it to the waiting clerks, if it is valid,
     * or handle appropriately if an error has occurred.
     *
     * @param receiveDatagramPacket  Response PDU etc.
     */
    private void receiveShipment(DatagramPacket receiveDatagramPacket) {
        SysInfo.getLog().trace(new StringBuffer("SnmpLoadingDock.receiveShipment(...) : ").append(++receivedCount).toString());

        SnmpRequestResponsePdu response;
        Integer key;
        SnmpInvoice invoice;

        if (receiveDatagramPacket.getAddress().equals(localHost) && receiveDatagramPacket.getPort() == sendPort) {
            //Timeout Packet.
            byte data[] = receiveDatagramPacket.getData();
            int requestId = 0;
            for (int i = 0; i < 4; i++) {
	            requestId = requestId << 8 | data[i] & 0xFF;
            }
            key = new Integer(requestId);
            invoice = (SnmpInvoice) pendingInvoices.remove(key);
            if (invoice != null) {
                handleLostShipment(invoice);
            }
            return;
        }


        //Standard Response Packet
        try {
            response = new SnmpRequestResponsePdu(receiveDatagramPacket);
            key = new Integer(response.getRequestID());
            invoice = (SnmpInvoice) pendingInvoices.remove(key);

            if (invoice == null) {
                // The request already timed out or was cancelled, so the
                // late response is dropped.
            } else {
                if (response.getErrorStatus() == SnmpConstants.SNMP_ERR_NONE) {
                    handleGoodShipment(invoice, response);
                } else {
                    handleBadShipment(invoice, response);
                }
            }

        } catch (Asn1Exception e) {
            // Error in reading PDU
            SysInfo.getLog().warning(new StringBuffer("SNMP service received invalid PDU from ")
                .append(receiveDatagramPacket.getAddress())
                .append(".  Some requests may timeout.")
                .toString());
            return;

        } catch (IOException e) {
            // Lower-level IO error
            SysInfo.getLog().warning(new StringBuffer("SNMP service received incomplete PDU from ")
                .append(receiveDatagramPacket.getAddress())
                .append(".  Some requests may timeout.")
                .toString());
            return;
        }


    }

    /**
     * Receive loop: blocks on the receive socket and dispatches every
     * received datagram.
     *
     */
    public void run() {
        if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE) {
           PrivilegeManager.enablePrivilege("UniversalConnect");
        } else if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT) {
           PolicyEngine.assertPermission(PermissionID.NETIO);
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        DatagramPacket receiveDatagramPacket = new DatagramPacket(buffer, buffer.length);

        while (true) {
            try {
                receiveDatagramPacket.setLength(BUFFER_SIZE);

                SysInfo.getLog().trace("SnmpLoadingDock.run() : Blocking on receive");
                receiveSocket.receive(receiveDatagramPacket);

                receiveShipment(receiveDatagramPacket);
            } catch (IOException e) {
                try {
                    receiveDatagramPacket.setLength(BUFFER_SIZE);
                    SysInfo.getLog().trace("SnmpLoadingDock.run() : Blocking on receive");
                    receiveSocket.receive(receiveDatagramPacket);
                    receiveShipment(receiveDatagramPacket);
                } catch (IOException e2) {
                    /*  Restart the entire socket set so that pending clerks are
                     *  notified of the failure instead of waiting indefinitely.
                     */
                    System.out.println(e2.getMessage());
                    e2.printStackTrace();
                    restartSockets(receiveSocket);
                }
            }
        }
    }

    /**
     * Encodes the invoice with a new RequestID, sends it to the agent and
     * starts its timeout.
     *
     */
    void sendShipment(SnmpInvoice invoice) {
        if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE) {
           PrivilegeManager.enablePrivilege("UniversalConnect");
        } else if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT) {
           PolicyEngine.assertPermission(PermissionID.NETIO);
        }
        SysInfo.getLog().trace(new StringBuffer("SnmpLoadingDock.sendShipment(...) : ").append(invoice.getNumClerks()).toString());

        int requestID;
        synchronized (this) {
            requestID = nextRequestId++;
        }
        SnmpEncoder pdu = invoice.getEncoder();

        pdu.encodeRequestID(requestID);
        pdu.prepareForNetwork();

        byte[] bytes = pdu.getBytes();
        int len = pdu.getLength();

        Integer key = new Integer(requestID);
        pendingInvoices.put(key, invoice);    // Must happen BEFORE T/O can expire

        DatagramPacket sendDatagramPacket = new DatagramPacket(bytes, len, invoice.getHost(), invoice.getPort());

        try {
            receiveSocket.send(sendDatagramPacket);
            countdown.countdown(this, key, invoice.getTimeout() * 1000L);
        } catch (IOException e) {
            restartSockets(receiveSocket);
        }

        /*
         * We are storing references to the invoice/encoder until the agent responds
         * OR the invoice times out and fails.  There must be a timer in order
         * for the service to avoid keeping all of these references forever.
         */
    }
}

package com.qualelio.services.protocol.snmp;

import com.qualelio.util.concurrency.ThreadResource;

/**
 * Clerk that delivers the result of a single variable of an order to its
 * customer on a pooled thread.
 *
 */
class SnmpModificationClerk implements SnmpClerk, Runnable {
    private SnmpCustomer customer;
    private int clerkIndex;

    private SnmpVarBind varBind;
    private int errorStatus;
    private boolean goodShipment;

    static
    {
        //Allocate a pool of Threads that would be used for event Notification
        ThreadResource.allocatePool( SnmpClerk.POOL_NAME, SnmpClerk.POOL_NUM_THREADS, SnmpClerk.POOL_THREAD_PRIORITY);
    }

    /**
     * Constructor.
     *
     * @param customer Object responsible for making this request.
     * @param clerkIndex Index of destination likened to a cookie which is passed
     *        back to the calling application.
     */
    SnmpModificationClerk(SnmpCustomer customer, int clerkIndex) {
        this.customer = customer;
        this.clerkIndex = clerkIndex;

        this.varBind = null;
        this.errorStatus = 0;
        this.goodShipment = false;
    }

    /**
     * Records the failure and schedules delivery on the clerk pool.
     * @param errorStatus Reason for bad shipment.
     */
    public synchronized void receiveBadShipment(int errorStatus) {
        this.varBind = null;
        this.goodShipment = false;
        this.errorStatus = errorStatus;
        ThreadResource.allocateResource( "SnmpClerkPool", this);
    }

    /**
     * Records the result and schedules delivery on the clerk pool.
     *
     * @param varBind Received good shipment.
     */
    public synchronized void receiveGoodShipment(SnmpVarBind varBind) {
        this.varBind = varBind;
        this.goodShipment = true;
        this.errorStatus = 0;
        ThreadResource.allocateResource( "SnmpClerkPool", this);
    }

    /**
     * Delivers the recorded result to the customer.
     *
     */
    public void run() {
        SnmpVarBind varBind = null;
        int errorStatus = 0;
        int clerkIndex = 0;

        synchronized (this) {
            clerkIndex = this.clerkIndex;
            varBind = this.varBind;
            errorStatus = this.errorStatus;
        }

        if (goodShipment) {
            customer.deliverSuccessfulOrder(clerkIndex, varBind);
        } else {
            customer.deliverFailedOrder(clerkIndex, errorStatus);
        }
    }

}

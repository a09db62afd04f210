package com.qualelio.services.protocol.snmp;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.NoSuchElementException;

/**
 *
 * Makes the requests given by clients, collects the results, and delivers those results to
 * the clients.
 *
 *
 */
public interface SnmpService {

    public abstract boolean addTrapListenerProfile(SnmpTrapListener snmpTrapListener, SnmpTrapProfile snmpTrapProfile)
        throws SocketException;

    public abstract SnmpTrapProfile[] listTrapListenerProfiles(SnmpTrapListener listener)
        throws NoSuchElementException;

    /**
     * Places an order to inspect "variables" with corresponding instances on the agent
     * located at dotAddress:udpPort using the specified community.
     *
     * @param dotAddress The dot notation address or hostname of the agent upon which
     * the variables will be inspected.
     * @param udpPort The UDP port associated with the agent process.
     * @param retries The maximum number of retries when communicating with the agent.
     * @param timeout The time to wait for the agent to respond before
     * considering the request to have timed out.
     * @param community
     * @param flags
     * @param variables
     * @param customer The object wanting this order to be placed.
     * @param cookie An object used to match all clerks (a member of a customer) with
     * the order.  So many times this will describe the entire order.
     *
     * @see SnmpCustomer.cookie for more info
     */
    public abstract void placeInspectionOrder(String dotAddress, int udpPort, int retries, int timeout, long cookie, byte flags, String community, String[] variables, SnmpCustomer customer, int clerks);

    /**
     * Places an order to inspect "variables" with corresponding instances on the agent
     * located at ia:udpPort using the specified community.
     *
     * @param ia The InetAddress of the agent upon which the variables will be inspected.
     * @param udpPort The UDP port associated with the agent process.
     * @param retries The maximum number of retries when communicating with the agent.
     * @param timeout The time to wait for the agent to respond before
     * considering the request to have timed out.
     * @param community
     * @param variables
     * @param customer The object wanting this order to be placed.
     * @param cookie An object used to match all clerks (a member of a customer) with
     * the order.  So many times this will describe the entire order.
     *
     * @see SnmpCustomer.cookie for more info
     */
    public abstract void placeInspectionOrder(InetAddress ia, int udpPort, int retries, int timeout, long cookie, byte flags, String community, String[] variables, SnmpCustomer customer, int clerks);

    /**
     * Places an order to change the current values of the "variables" on the agent
     * located at dotAddress:udpPort using the specified community.
     *
     * @param dotAddress The dot notation address or hostname of the agent upon which
     * the variables will be changed.
     * @param udpPort The UDP port associated with the agent process.
     * @param retries The maximum number of retries when communicating with the agent.
     * @param timeout The time to wait for the agent to respond before
     * considering the request to have timed out.
     * @param community
     * @param variables The variables to change.
     * @param values Each value corresponds to a variable in the variables parameter
     * and must be of the ASN.1 type specified by the corresponding entry in the format
     * parameter.
     * @param customer The object wanting this order to be placed.
     *
     * @see SnmpCustomer.cookie for more info
     */
    public abstract void placeModificationOrder(String dotAddress, int udpPort, int retries, int timeout, String community, boolean isSet, String[] variables, byte[] format, Object[] values, SnmpCustomer customer, int clerks);

    /**
     * Places an order to change the current values of the "variables" on the agent
     * located ia:udpPort using the specified community.
     *
     * @param ia The InetAddress of the agent upon which the variables will be changed.
     * @param udpPort The UDP port associated with the agent process.
     * @param retries The maximum number of retries when communicating with the agent.
     * @param timeout The time to wait for the agent to respond before
     * considering the request to have timed out.
     * @param community
     * @param variables The variables to change.
     * @param values Each value corresponds to a variable in the variables parameter
     * and must be of the ASN.1 type specified by the corresponding entry in the format
     * parameter.
     * @param customer The object wanting this order to be placed.
     *
     * @see SnmpCustomer.cookie for more info
     */
    public abstract void placeModificationOrder(InetAddress ia, int udpPort, int retries, int timeout, String community, boolean isSet, String[] variables, byte[] format, Object[] values, SnmpCustomer customer, int clerks);

    public abstract void removeTrapListener(SnmpTrapListener listener)
        throws NoSuchElementException;

    public abstract boolean removeTrapListenerProfile(SnmpTrapListener snmpTrapListener, SnmpTrapProfile snmpTrapProfile)
        throws NoSuchElementException;
}

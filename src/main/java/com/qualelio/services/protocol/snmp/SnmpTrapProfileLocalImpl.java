/*
 * Holds the filters that decide whether a received SNMP trap matches a subscriber: a port, plus
 * optional lists of agent addresses, enterprise OIDs, generic trap types and specific trap types.
 * The add and remove methods grow and shrink these lists under the object's lock. The list methods
 * hand out array copies, and doesTrapFitProfile tests an event against the filters. An empty list
 * places no constraint on its field, so a new profile matches every trap that arrives on its port.
 */
package com.qualelio.services.protocol.snmp;

import java.net.InetAddress;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

class SnmpTrapProfileLocalImpl implements SnmpTrapProfile {

    /**
     * Filter lists kept as raw Vectors; the add methods compare with equals and keep duplicates
     * out, and any non-empty list must contain the event's value for a match.
     */
    private Vector enterpriseOIDs;
    private Vector agentAddresses;
    private Vector genericTrapTypes;
    private Vector specificTrapTypes;
    /**
     * Only traps received on this port can match; it is 162 by default, the standard SNMP trap
     * port.
     */
    private int port;

    public SnmpTrapProfileLocalImpl() {
        enterpriseOIDs = new Vector();
        agentAddresses = new Vector();
        genericTrapTypes = new Vector();
        specificTrapTypes = new Vector();
        port = 162;
    }

    /**
     * The default lists are built first, then a zero or negative port is rejected with
     * IllegalArgumentException.
     */
    public SnmpTrapProfileLocalImpl(int port) throws IllegalArgumentException {
        this();
        if (port > 0) {
            this.port = port;
        } else {
            throw new IllegalArgumentException("Port must be > 0");
        }
    }

    public synchronized boolean addAgentAddress(InetAddress address) {
        // indexOf compares with equals, so an address already present is not added again and the
        // call returns false; true means it was added.
        if (agentAddresses.indexOf(address) == -1) {
            agentAddresses.addElement(address);
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean addEnterpriseOID(String oid) throws IllegalArgumentException {
        // For example "1.3.6.1.4.1" is accepted, while "1.3.x" throws IllegalArgumentException
        // before the duplicate check runs.
        if (isValidOID(oid)) {
            if (enterpriseOIDs.indexOf(oid) == -1) {
                enterpriseOIDs.addElement(oid);
                return true;
            } else
                return false;
        } else {
            throw new IllegalArgumentException("Invalid OID");
        }
    }

    public synchronized boolean addGenericTrapType(Integer generic) {
        if (genericTrapTypes.indexOf(generic) == -1) {
            genericTrapTypes.addElement(generic);
            return true;
        } else
            return false;
    }

    public synchronized boolean addSpecificTrapType(Integer specific) {
        if (specificTrapTypes.indexOf(specific) == -1) {
            specificTrapTypes.addElement(specific);
            return true;
        } else
            return false;
    }

    /**
     * Returns false on the first mismatch, checking port first, then agent address, enterprise OID
     * and generic type, each only when its list is non-empty.
     */
    boolean doesTrapFitProfile(SnmpTrapEvent event) {

        if (event.getPort() != port) {
            return false;
        }

        if (agentAddresses.size() > 0) {
            if (agentAddresses.indexOf(event.getAgentAddress()) == -1) {
                return false;

            }
        }
        if (enterpriseOIDs.size() > 0) {
            if (enterpriseOIDs.indexOf(event.getEnterpriseOID()) == -1) {
                return false;
            }
        }

        if (genericTrapTypes.size() > 0) {
            if (genericTrapTypes.indexOf(event.getGenericTrapType()) == -1) {
                return false;

            }
        }

        // Specific trap types are consulted only for enterprise-specific traps. For example, a
        // profile listing specific type 5 still matches a trap of any other generic type that
        // passed the earlier checks.
        if (event.getGenericTrapType().equals(SnmpConstants.TRAP_ENTERPRISE_SPECIFIC)) {

            // If there aren't any evaluate as a match, ie. ignore them
            if (specificTrapTypes.size() > 0) {
                if (specificTrapTypes.indexOf(event.getSpecificTrapType()) == -1) {
                    return false;
                }
            }
        }

        // If we are here, it must fit
        return true;
    }

    public int getPort() {
        return port;
    }

    /**
     * Accepts a string when every dot-separated token parses as an int. StringTokenizer skips
     * empty tokens, so a string with no tokens, or one with doubled or trailing dots such as
     * "1..3.", passes. "1.3.x", or a token beyond the int range, fails.
     */
    private static boolean isValidOID(String oid) {
        StringTokenizer st = new StringTokenizer(oid, ".");

        while (st.hasMoreTokens()) {
            try {
                Integer.parseInt(st.nextToken());
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null rather than an empty array when no addresses are set; otherwise copyInto fills
     * a new array, so changing the array leaves the profile unchanged.
     */
    public synchronized InetAddress[] listAgentAddresses() {
        if (agentAddresses.size() == 0) {
            return null;
        } else {
            InetAddress[] addresses = new InetAddress[agentAddresses.size()];
            agentAddresses.copyInto(addresses);
            return addresses;
        }
    }

    public synchronized String[] listEnterpriseOIDs() {
        if (enterpriseOIDs.size() == 0) {
            return null;
        } else {
            String[] oids = new String[enterpriseOIDs.size()];
            enterpriseOIDs.copyInto(oids);
            return oids;
        }
    }

    public synchronized Integer[] listGenericTrapTypes() {
        if (genericTrapTypes.size() == 0) {
            return null;
        } else {
            Integer[] generic = new Integer[genericTrapTypes.size()];
            genericTrapTypes.copyInto(generic);
            return generic;
        }
    }

    public synchronized Integer[] listSpecificTrapTypes() {
        if (specificTrapTypes.size() == 0) {
            return null;
        } else {
            Integer[] specific = new Integer[specificTrapTypes.size()];
            specificTrapTypes.copyInto(specific);
            return specific;
        }
    }

    /**
     * Returns true when the removal leaves the list empty, so the profile no longer filters on
     * agent address, and false while entries remain. Throws NoSuchElementException when the
     * address was not in the list.
     */
    public synchronized boolean removeAgentAddress(InetAddress address) throws NoSuchElementException {

        if (agentAddresses.removeElement(address)) {
            if (agentAddresses.size() == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            throw new NoSuchElementException();
        }
    }

    /**
     * Same contract as removeAgentAddress, applied to enterprise OIDs.
     */
    public synchronized boolean removeEnterpriseOID(String oid) throws NoSuchElementException {
        if (enterpriseOIDs.removeElement(oid)) {
            if (enterpriseOIDs.size() == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            throw new NoSuchElementException();
        }
    }

    public synchronized boolean removeGenericTrapType(Integer generic) throws NoSuchElementException {
        if (genericTrapTypes.removeElement(generic)) {
            if (genericTrapTypes.size() == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            throw new NoSuchElementException();
        }
    }

    public synchronized boolean removeSpecificTrapType(Integer specific) throws NoSuchElementException {
        if (specificTrapTypes.removeElement(specific)) {
            if (specificTrapTypes.size() == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            throw new NoSuchElementException();
        }
    }
}

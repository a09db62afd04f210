/*
 * Holds the SNMP service settings in static fields that start with defaults and may be overridden
 * once, when the class loads, from jsnmp.* system properties. The static block reads all those
 * properties, applies the ones that parse and reports each result on standard output. Instances
 * keep no state of their own: every getter and setter reads or writes the shared static fields, so
 * a change made through one instance is seen by all of them. The setters reject out-of-range
 * values with IllegalArgumentException before storing anything.
 */
package com.qualelio.services.protocol.snmp;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;
import com.qualelio.util.BrowserHelper;

import netscape.security.PrivilegeManager;

/**
 *
 * Interface for configuring a jSNMP service instance.
 *
 */
public class SnmpServiceConfiguration {

    //Global User configurable Variables with defaults.
    static int c_clerkThreadPool = 10; /* Maximum number of concurrent Threads used for Order Delivery */
    static int c_bufferDelay = 20; /* Period of time in ms to wait for clerk orders for this address */
    static int c_cachePrunePeriod = 30; /* Time in seconds between cache cleanups. */
    static int c_cacheExpireFloor = 60; /* Lower limit on Cached object lifetime in seconds. */
    static int c_cacheExpireFactor = 2; /* Factor representing an upper limit on an object's possible lifetime. */
    static boolean c_forceGC = false; /* Take garbage out? */


    static {

    	// Before the System.getProperty calls, the code asks the browser security layer for
    	// permission to read properties; for any browser other than these two, no request is made.
    	if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE) {
           PrivilegeManager.enablePrivilege("UniversalPropertyRead");
        } else if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT) {
           PolicyEngine.assertPermission(PermissionID.PROPERTY);
        }

        // All seven properties are read up front; an unset property comes back as null, and its
        // default then stays in place.
        String configFile = System.getProperty("jsnmp.properties");
        String clerkProperty = System.getProperty("jsnmp.clerkThreadPool");
        String bufferProperty = System.getProperty("jsnmp.bufferDelay");
        String CPPproperty = System.getProperty("jsnmp.cachePrunePeriod");
        String CEFproperty = System.getProperty("jsnmp.cacheExpireFactor");
        String CEFloorProperty = System.getProperty("jsnmp.cacheExpireFloor");
        String forceGCproperty = System.getProperty("jsnmp.forceGC");

        // Setting jsnmp.properties prints the available options and exits
        if (configFile != null) {
            // Setting jsnmp.properties to any value prints the help text and ends the process with
            // status 1 while the class is still loading, so none of the other properties are
            // applied.
            System.out.println("\n\nThe following are available to configure the jSNMP Service:\n");
            System.out.println(" clerkThreadPool=<int>\n\tThe number of threads available for order delivery\n");
            System.out.println(" bufferDelay=<int>\n\tThe amount of time in ms the Shipper delays to accomplish PDU packing.\n");
            System.out.println(" cachePrunePeriod=<int>\n\tThe period of the cache cleanup thread in seconds.\n");
            System.out.println(" cacheExpireFactor=<int>\n\tA variable factor used during cache cleanup. Larger = larger caches.\n");
            System.out.println(" cacheExpireFloor=<int>\n\tThe minimum lifetime of a cacheable object in seconds.\n");
            System.out.println(" forceGC\n\tForces Garbage Collection at the end of every cache cleanup.\n");
            System.exit(1);
        }


        // Each numeric property follows the same pattern: -Djsnmp.clerkThreadPool=25 stores 25 and
        // reports it, while a value such as "abc" throws NumberFormatException, which is caught so
        // the default of 10 stays and the message says so. Values parsed here do not go through
        // the range checks that the setters apply.
        if (clerkProperty != null) {
            try {
                c_clerkThreadPool = Integer.parseInt(clerkProperty);
                System.out.println(new StringBuffer("ClerkThreadPool configured to ").append(c_clerkThreadPool).append("\n").toString());
            } catch (NumberFormatException excp) {
                System.out.println(new StringBuffer("Ignoring invalid argument to jsnmp.clerkThreadPool...using default: ").append(c_clerkThreadPool).append("\n").toString());
            }
        }

        if (bufferProperty != null) {
            try {
                c_bufferDelay = Integer.parseInt(bufferProperty);
                System.out.println(new StringBuffer("BufferDelay configured to ").append(c_bufferDelay).append("\n").toString());
            } catch (NumberFormatException excp) {
                System.out.println(new StringBuffer("Ignoring invalid argument to jsnmp.bufferDelay...using default: ").append(c_bufferDelay).append("\n").toString());
            }
        }

        if (CPPproperty != null) {
            try {
                c_cachePrunePeriod = Integer.parseInt(CPPproperty);
                System.out.println(new StringBuffer("CachePrunePeriod set to ").append(c_cachePrunePeriod).append("\n").toString());
            } catch (NumberFormatException excp) {
                System.out.println(new StringBuffer("Ignoring invalid argument to jsnmp.cachePrunePeriod...using default: ").append(c_cachePrunePeriod).append("\n").toString());
            }
        }

        if (CEFproperty != null) {
            try {
                c_cacheExpireFactor = Integer.parseInt(CEFproperty);
                System.out.println(new StringBuffer("CacheExpireFactor set to ").append(c_cacheExpireFactor).append("\n").toString());
            } catch (NumberFormatException excp) {
                System.out.println(new StringBuffer("Ignoring invalid argument to jsnmp.cacheExpireFactor...using default: ").append(c_cacheExpireFactor).append("\n").toString());
            }
        }

        if (CEFloorProperty != null) {
            try {
                c_cacheExpireFloor = Integer.parseInt(CEFloorProperty);
                System.out.println(new StringBuffer("CacheExpireFloor set to ").append(c_cacheExpireFloor).append("\n").toString());
            } catch (NumberFormatException excp) {
                System.out.println(new StringBuffer("Ignoring invalid argument to jsnmp.cacheExpireFloor...using default: ").append(c_cacheExpireFloor).append("\n").toString());
            }
        }

        // Only the presence of the property is tested, so any value, including "false" or an empty
        // string, turns forced collection on.
        if (forceGCproperty != null) {
            c_forceGC = true;
            System.out.println("Will force Garbage Collection at end of every cache cleanup.\n");
        }

    }

	/**
	 * The constructor is package-private and does no work, because all configuration lives in the
	 * static fields that the static block has already set.
	 */
	SnmpServiceConfiguration() {}

    /**
     * accessor
     *
     */
    public synchronized int getBufferDelay() {
        return c_bufferDelay;
    }

    /**
     * accessor
     *
     */
    int getCacheExpireFactor() {
        return c_cacheExpireFactor;
    }

    /**
     * accessor
     *
     */
    synchronized int getCachePrunePeriod() {
        return c_cachePrunePeriod;
    }

    /**
     * accessor
     *
     */
    public synchronized int getClerkThreadPool() {
        return c_clerkThreadPool;
    }

    /**
     * mutator
     *
     */
    public synchronized void setBufferDelay(int bufferDelay) {
        // Zero passes this check and is stored, while -1 is rejected before the field changes.
        if (bufferDelay < 0) {
            throw new IllegalArgumentException("Negative value for buffer delay is invalid");
        }
        c_bufferDelay = bufferDelay;
    }

    /**
     * mutator
     *
     */
    void setCacheExpireFactor(int factor) {
        // The smallest accepted factor is 1; 0 and any negative value throw, and the stored value
        // stays unchanged.
        if (1 > factor) {
            throw new IllegalArgumentException("ExpireFactor must be an integer greater than 0");
        }
        c_cacheExpireFactor = factor;
    }

    /**
     * mutator
     *
     */
    synchronized void setCachePrunePeriod(int CachePrunePeriod) {
        // Zero passes this check and is stored; only negative periods are rejected.
        if (CachePrunePeriod < 0) {
            throw new IllegalArgumentException("Negative value for CachePrunePeriod is invalid");
        }
        c_cachePrunePeriod = CachePrunePeriod;
    }

    /**
     * mutator
     *
     */
    public synchronized void setClerkThreadPool(int ClerkThreadPool) {
        // As with the other setters, zero is accepted here and only a negative count throws.
        if (ClerkThreadPool < 0) {
            throw new IllegalArgumentException("Negative value for ClerkThreadPool is invalid");
        }
        c_clerkThreadPool = ClerkThreadPool;
    }
}

package com.qualelio.services.protocol.snmp;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;
import com.qualelio.util.BrowserHelper;

import java.net.SocketException;

import netscape.security.PrivilegeManager;

/**
 *
 * Static singleton class used as the connection to the local
 * service. This singleton is responsible for maintaining access to the local
 * service instance, once it has been instantiated.
 *
 */
public class SnmpLocalInterfaces {
    /**
      * The Release version
      */
    private static final String REVISION = "$Revision: 6 $";

    /**
     * Singleton Instance of the service.
     */
    private static SnmpServiceLocalImpl service = null;
    private static SnmpServiceConfiguration serviceConfiguration = null;

    private static SnmpTrapProfileFactory trapProfileFactory = null;

    /**
     * Private Snmp Local Interfaces Constructor.
     */
    private SnmpLocalInterfaces() {}

    /**
     * The public getService call.
     * This call returns the singleton instance of the local SnmpService,
     * creating it and its configuration on the first call.
     * @return SnmpService: This is the instance of the service to be used
     * @exception SocketException
     */
    public synchronized static SnmpService getService() throws SocketException {

    	if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE) {
           PrivilegeManager.enablePrivilege("UniversalConnect");
           PrivilegeManager.enablePrivilege("UniversalListen");
        } else if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT) {
           PolicyEngine.assertPermission(PermissionID.NETIO);
        }

        if (service == null) {      // First time called
            serviceConfiguration = new SnmpServiceConfiguration();
            service = new SnmpServiceLocalImpl();
        }

        return service;
    }


    public synchronized static SnmpServiceConfiguration getServiceConfiguration(SnmpService service) throws IllegalArgumentException {
	    if (service == null) {
            throw new IllegalArgumentException("SnmpLocalInterfaces.getServiceConfiguration() requires a valid SnmpService as a parameter.");
        }

	    return serviceConfiguration;
    }

    public synchronized static SnmpTrapProfileFactory getTrapProfileFactory() {
        if (trapProfileFactory == null) {
            trapProfileFactory = new SnmpTrapProfileFactoryLocalImpl();
        }
        return trapProfileFactory;
    }
}

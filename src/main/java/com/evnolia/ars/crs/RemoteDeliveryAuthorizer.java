/*
 * Singleton that decides whether a message may be delivered remotely without manual approval, and
 * forwards messages once their status becomes Authorized. isAuthorized needs both the global
 * AUTO_AUTHORIZE setting and the message's managed system to allow delivery; otherwise it raises a
 * local AUTH alert.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.crs.managedentities.OsemManagedEntity;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;
import com.hp.svctools.managedentities.ManagedEntity;

public class RemoteDeliveryAuthorizer implements IcallStatusUpdate
{
    public void statusUpdate(Message m) {
	// Messages carrying a notice are ignored. Only a status of "Authorized", in any case, is
	// forwarded.
	String notice = m.readNotice();
	if(notice != null) {
	    SystemLog.logger.fine("RemoteDeliveryAuthorizer ignoring "+notice+" notice");
	    return;
	}
	if(m.getValue("STATUS").equalsIgnoreCase("Authorized")) {
	    SystemLog.logger.fine("Forwarding newly authorized message");
	    String messageID = m.getValue("MESSAGE_ID");
	    // A missing notification only produces a warning; the message is still re-targeted to
	    // /ms/event and forwarded.
	    if( ! (CRSmain.notifications.updateStatus(messageID, "In transit")) )
	    {
		SystemLog.warn(
		    CRSmain.translator.localize1("NOTIFICATION_MISSING", messageID));
	    }
	    m.setDestination("/ms/event", CRSmain.notifications);
	    Outbound.forwardRemote(m);
	}
	
    }

    public boolean isAuthorized(Message m) {
	LocalizedString loc = CRSmain.translator;
	String systemName = m.getValue("SYSTEM_NAME");
	try {
	    // Only the "automatic" setting can authorize. A settings read error is logged and falls
	    // through to the alert and a false result.
	    String auth = Settings.get("AUTO_AUTHORIZE").getStringValue();
	    if(auth.equalsIgnoreCase("automatic")) {
		if(isSystemAuthorized(m)) {
		    return true;
		}
	    }
	} catch (ARSException e) {
	    SystemLog.error
		(loc.localize1("READ_SETTINGS_ERROR", "AUTO_AUTHORIZE"));
	}
	Outbound.sendLocalAlert("AUTH", systemName);
	return false;
    }

    private boolean isSystemAuthorized(Message m) {
	OsemManagedEntity s = m.getPayload().m_ms;
	// With no managed system, or no AUTO_AUTHORIZE field on it, the message is allowed. "manual"
	// refuses, "automatic" allows, and any other value refuses and is logged.
	if(s == null) {
	    return true;
	}
	String authorize = s.get("AUTO_AUTHORIZE"); 
	if(authorize == null) {
	    return true;
	}
	if(authorize.equalsIgnoreCase("manual")) {
	    return false;
	}
	if(authorize.equalsIgnoreCase("automatic")) {
	    return true;
	}
	/* an unrecognised value is treated as not authorized */
	SystemLog.logger.fine("Authorize field for " + s.get(ManagedEntity.NAME) +
		       " has incorrect value: " + authorize);
	return false;
    }
   
    /**
     * Created once when the class loads, and the private constructor blocks other instances.
     */
    private static RemoteDeliveryAuthorizer m_auth = new RemoteDeliveryAuthorizer();

    private RemoteDeliveryAuthorizer () {
    }

    /**
     * Get the single instance of the RemoteDeliveryAuthorizer
     * @return The Remote Delivery Authorizer
     */
    public static RemoteDeliveryAuthorizer getInstance() {
	return m_auth;
    }
}

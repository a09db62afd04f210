/*
 * Serves one page through the substitution engine: it registers itself as its own provider and
 * fills the single "notification" placeholder with the details its Notifications object renders
 * for the request's "id"; it offers no anchors.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.SubstitutionEngine;
import com.evnolia.ars.SubstitutionProvider;

import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Notification extends SubstitutionEngine implements SubstitutionProvider {
	private Notifications m_notifications;

	
	public Notification(Notifications notifications) throws FileNotFoundException {
		super("/user/notification", "html/notification.htm", false);
		registerProvider(this);
		m_notifications = notifications;
	}

	public Enumeration placeholders() {
		Vector vec = new Vector();
		vec.addElement(new String("notification"));
		return vec.elements();
	}

	public String substitutePlaceholder(String placeholder, Hashtable vars) {
		// Every placeholder name gets this result; a missing "id" passes null to displayDetails.
		return m_notifications.displayDetails((String) vars.get("id"));
	}

	public Enumeration anchors() {
		return null;
	}

	public String substituteAnchor(String anchor, Hashtable vars) {
		return null;
	}

}

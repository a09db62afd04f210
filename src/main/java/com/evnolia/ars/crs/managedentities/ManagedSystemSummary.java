/*
 * Serves the managed-system HTML form as a substitution engine that is also its own substitution
 * provider. processHttp handles UPDATE posts by checking the identifying fields and resolving or
 * creating the entity through getMsFromVars. It answers with a done page on success and otherwise
 * falls back to the parent's page handling. substituteAnchor resolves the same entity and emits
 * JavaScript that fills each form field with a stored value, escaped by escapeJsString.
 */
package com.evnolia.ars.crs.managedentities;

import com.evnolia.ars.SubstitutionEngine;
import com.evnolia.ars.SubstitutionProvider;
import com.evnolia.ars.Util;
import com.evnolia.ars.http.HttpFileResponse;
import com.evnolia.ars.http.HttpResponse;
import com.hp.svctools.managedentities.ManagedEntity;
import com.hp.svctools.managedentities.ManagedEntityCache;
import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.BufferedReader;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ManagedSystemSummary extends SubstitutionEngine implements SubstitutionProvider
{
	public ManagedSystemSummary(ManagedSystems managedSystems)
	{
		// The path and template name are handed to the parent, and registering this instance as
		// provider connects anchors() and substituteAnchor to that template.
		super("/user/managedSystem", "html/managedSystem.htm", true);
		registerProvider(this);
		m_managedSystems = managedSystems;
	}
	
	@Override
	public HttpResponse processHttp(Hashtable<String,String> vars) throws Exception
	{
		System.out.println("processHttp " + vars);
		if(vars.containsKey("UPDATE")) {
			String id = vars.get(ManagedEntity.NAME);
			String ip = vars.get("SYSTEM_IP");
			String sn = vars.get(ManagedEntity.ENTERED_SERIAL);
			String asn = vars.get(ManagedEntity.ACQUIRED_SERIAL);
			String pn = vars.get(ManagedEntity.ENTERED_PRODUCTID);
			// Because && binds tighter than ||, a missing name is always rejected. Otherwise the
			// request is rejected only when the name is empty or contains whitespace and there is
			// also no IP and neither serial; for example, a name of web01 always passes the
			// pattern.
			if(id == null || !id.matches("^\\S+$") && !Util.isIp(ip) && Util.validString(sn) == null && Util.validString(asn) == null)
				throw new UnknownHostException("Name: " + id);

			// A null result, such as a UID that matches nothing, does not end the update but falls
			// through to normal rendering.
			if(getMsFromVars(vars) != null)
				return(new HttpFileResponse("ManagedSystemDone.htm"));
		}

		return(super.processHttp(vars));
	}
	
	@Override
	public void setPostStream(BufferedReader in) throws Exception {m_postIn = in;}

	@Override
	public void clean() throws Exception {}
	
	/**
	 * This is the only anchor listed by anchors() and the only one substituteAnchor fills; any
	 * other anchor yields an empty string.
	 */
	static String CURRENT_VALUES_ANCHOR = "set_current_values";

	@Override
	public Enumeration anchors()
	{
		Vector<String> vec = new Vector<String>();

		vec.addElement(CURRENT_VALUES_ANCHOR);

		return(vec.elements());
	}
	
	/**
	 * No placeholders are offered, which is consistent with substitutePlaceholder returning an
	 * empty string.
	 */
	@Override
	public Enumeration placeholders() 
	{ 
		Vector<String> vec = new Vector<String>();

		return(vec.elements());
	}

	@Override
	public String substitutePlaceholder(String placeholder, Hashtable vars)
	{
		String html = new String();

		return html;
	}

	/**
	 * Returns true only when both an entity and a submitted TYPE exist and they differ ignoring
	 * case, so a missing TYPE never counts as a mismatch.
	 */
	private boolean typeMismatch(OsemManagedEntity entity, Hashtable<String,String> vars)
	{
		boolean rval = false;
		String type = vars.get(ManagedEntity.TYPE);
		if(entity != null && type != null && !entity.getType().equalsIgnoreCase(type))
			rval = true;
		return rval;
	}
	
	// Finds the entity by UID, or by name/IP/serial in the cache, creating a new one if none is cached.
	private OsemManagedEntity getMsFromVars(Hashtable<String,String> vars)
	{
		OsemManagedEntity entity = null;

		HashtableIgnoreCase<String,String> htic = new HashtableIgnoreCase<String,String>(vars);
		// convertEnumerated is applied to the case-insensitive copy only, so the key checks below
		// still read the raw vars.
		OsemDefaultManagedEntity.convertEnumerated(htic);
		// UID takes priority: an unknown UID returns null without falling back to a name, IP or
		// serial lookup.
		if(vars.containsKey("UID"))
		{
			String uid = vars.get("UID").trim();
			entity = OsemManagedEntityFactory.getManagedEntityByUid(uid);
			if (entity != null)
				entity.set(htic);
		}
		else if (vars.containsKey(ManagedEntity.NAME) || vars.containsKey("SYSTEM_IP") || vars.containsKey(ManagedEntity.ENTERED_SERIAL))
		{
			if ( (entity = (OsemManagedEntity)ManagedEntityCache.lookup(htic))==null)
			{
				entity = OsemManagedEntityFactory.newEntity(htic);
			}
			else if (entity.isHPSIMCacheStale())
			{
				if (typeMismatch(entity, vars))
				{
					entity.set(htic);
					entity = OsemManagedEntityFactory.newEntity(htic);
				}
				else
					entity.set(htic);
			}
			else 
			{
				// Only a fresh cache hit filters the table through osemOnly before set; the
				// new-entity and stale paths pass the unfiltered table.
				OsemDefaultManagedEntity.osemOnly(htic);
				entity.set(htic);
			}
		}
		else
			System.out.println("getMsFromVars key lookup failed "); 
	
		
		return entity;
	}
	
	@Override
	public String substituteAnchor(String anchor, Hashtable<String,String> vars) 
	{
		StringBuffer sb = new StringBuffer();
		if(anchor.equals(CURRENT_VALUES_ANCHOR)){
			OsemManagedEntity ms = getMsFromVars(vars);
			if(ms != null) {
				// vars is reassigned to the entity's own table, so the loop and the TIMEZONE check
				// read stored values, not the request.
				vars = ms.getEnumIndexs();
				Enumeration e = vars.keys();
				while(e.hasMoreElements()){
					String msElement = (String)e.nextElement();
					String value = vars.get(msElement).trim();
					sb.append("\tdocument.managedSystem." + msElement.toUpperCase() + ".value = \"" + escapeJsString(value) + "\";\n");
				}
				// The host's timezone offset is used only when the entity stores no TIMEZONE, so a
				// stored value is never replaced.
				if(!vars.containsKey(ManagedEntity.TIMEZONE))
					sb.append("\tdocument.managedSystem." + ManagedEntity.TIMEZONE.toUpperCase() + ".value = \"" + Util.getHostTZOffset(false) + "\";\n");
				System.out.println("HpsimCacheTime = "+ ms.get("HPSIMCACHETIME"));
				// HPSIM_ENTITY becomes TRUE only while the cache entry is fresh; a stale entry
				// clears it.
				if (ms.isHPSIMCacheStale())
					sb.append("\tdocument.managedSystem.HPSIM_ENTITY.value = \"\";\n");
				else
					sb.append("\tdocument.managedSystem.HPSIM_ENTITY.value = \"TRUE\";\n");
			}
			else
				sb.append("\tdocument.managedSystem." + ManagedEntity.TIMEZONE.toUpperCase() + ".value = \"" + Util.getHostTZOffset(false) + "\";\n");
		}

		return sb.toString();
	}

	private static String escapeJsString(String s)
	{
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c == '/'
					|| c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029')
				out.append(String.format("\\u%04x", (int) c));
			else
				out.append(c);
		}
		return out.toString();
	}

	private BufferedReader m_postIn = null;
	/**
	 * The field is static, so every constructed instance shares one value, and each constructor
	 * call replaces it.
	 */
	private static ManagedSystems m_managedSystems = null;
}

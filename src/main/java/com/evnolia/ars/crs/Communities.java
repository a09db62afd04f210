/*
 * Serves the communities page at /user/communities by registering itself as the substitution
 * provider for communities.htm and turning the shared community file's host map into paged,
 * sortable HTML table rows. Requests carrying the delete-checked or clear-all keys change the
 * community file and answer with a redirect page; any other request goes to the base engine, which
 * calls back into substitutePlaceholder. The page and page-count values worked out while building
 * rows are written back into the request table, so placeholders substituted later from that table
 * can show them. Host, mask and value text is HTML-escaped before it enters the markup.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.HostAddress;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.SubstitutionEngine;
import com.evnolia.ars.SubstitutionProvider;
import com.evnolia.ars.http.HttpFileResponse;
import com.evnolia.ars.http.HttpResponse;
import com.hp.svctools.managedentities.DefaultManagedEntity;
import com.hp.svctools.managedentities.ManagedEntity;
import com.objectspace.jgl.OrderedMap;
import com.objectspace.jgl.OrderedMapIterator;
import com.objectspace.jgl.Pair;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Communities extends SubstitutionEngine implements SubstitutionProvider 
{
	/**
	 * Read once, when the object is built, from the handler registered with ARSException.
	 */
	private LocalizedString m_loc = ARSException.getLocalizedHandler();
	private Community m_Community;
	
	public Communities() throws java.io.FileNotFoundException, ARSException
	{
		super("/user/communities","html/communities.htm",true);
			 
		// register module as provider
		registerProvider(this);
		m_Community = new Community(this);
	}

 	/** Builds the table rows listing the configured communities.
     */
    String displaySummary(Hashtable vars) 
    {
		StringBuffer html = new StringBuffer();

		// No communities configured
		OrderedMap hosts = CRSmain.communityFile.hosts();
		if (hosts.isEmpty())
		{
			html.append("<tr><td colspan=3>"+m_loc.localize("NO_COMMUNITIES")+"</td></tr>");
			return html.toString();
		}
			
		// Rows start at page zero unless the request names a page; the page value is parsed as a
		// decimal integer.
		int page = 0;
		int linesPerPage = 20;
		if (vars.containsKey("page"))
			page = Integer.valueOf((String)vars.get("page"));

		// Example with 45 hosts and 20 lines per page: lastPage is 2 and the remainder of 5 adds
		// one more, so pages is 3; page 2 gives startLine 40 and stopLine min(44, 59) = 44, which
		// is five rows. With exactly 40 hosts, pages is 2.
		int lastPage = hosts.size() / linesPerPage;
		int lastHosts = hosts.size() - 1; 
		int pages = lastPage + ((hosts.size() % linesPerPage) > 0 ? 1 : 0);

		int startLine = Math.max(0, page * linesPerPage);
		int stopLine =  Math.min(hosts.size() - 1, startLine + linesPerPage - 1);

		boolean banded = false;
		// get a sorted iterator into the hosts files entry point.
		String sort = "host";
		boolean sortDirection = true;
		if (vars.containsKey("sortdirection"))
			sortDirection = ((String) vars.get("sortdirection")).equalsIgnoreCase("up");
	    if (vars.containsKey("sortcolumn"))
		 	sort = (String) vars.get("sortcolumn");
		OrderedMapIterator omi = null;
		// A sort column other than host or value leaves the iterator null, and the method returns
		// an empty string with no rows.
		if (sort.equalsIgnoreCase("host")) 
			omi = hosts.begin();
		else if (sort.equalsIgnoreCase("value")) 
			omi = CRSmain.communityFile.values().begin();
		if (omi == null)	
			return html.toString();

		for (int line = startLine; line <= stopLine; line++)
		{
			HostAddress address = null;
			// Source is a sorted map
			html.append("<tr "+(banded ? "" : "bgcolor=\"#CCCCCC\"")+">\n");
			banded = !banded;
		            
			// The sortDirection provides the ability for the
			// iterator to pick the top or bottom pair values depending
			// on the sort button.
			Pair pair = (Pair) omi.get(sortDirection?line : (lastHosts - line));
			address = (HostAddress)pair.second;
		            
			// The checkbox value on
			String host = escapeHtml(String.valueOf(address.host()));
			// The checkbox name is report_ plus the escaped host, which getHostList later strips
			// back off to find the hosts to delete.
			String name = "report_"+host;
			html.append("<td align=\"center\"><input type=\"checkbox\" name=\""+name+"\" id=\""+name+"\" value=\"on\"></td>");

			if (address.mask() == null)
				html.append("\t<td align = \"right\"><A href=\"/user/community?HOST="+host+"\">"+host+"</a></td>\n");
			else
			{
				String mask = escapeHtml(String.valueOf(address.mask()));
				html.append("\t<td align = \"right\"><A href=\"/user/community?HOST="+host+"/"+mask+"\">"+host+" / "+mask+"</a></td>\n");
			}

			html.append("\t<td align = \"right\">"+escapeHtml(String.valueOf(address.value()))+"</td>\n");
			html.append("</tr>\n");
		}

		// Stored as strings so the page and pages placeholders can echo the values that were
		// actually used.
		vars.put("page", Long.toString(page));
		vars.put("pages", Long.toString(pages));

		return html.toString();
    }
    

    boolean remove(String host)
    {

	return true;
    }


    public HttpResponse processHttp(Hashtable vars) throws Exception
    {
		// The deleteChecked key comes from the delete button's submit action.
		if (vars.containsKey(".deleteChecked"))
		{
			deleteHosts(getHostList(vars));
			return redirectPage();
		}
		else if (vars.containsKey("clearall"))
		{
			CRSmain.communityFile.deleteAll();
			return redirectPage();
		}
		else
			return super.processHttp(vars); // Default action
    }

    private HttpResponse redirectPage() 
    {
		return new HttpFileResponse("redirectCommunities.htm");
    }

    
    /**
     * For example, a key report_h with value On adds h; a report_ key with any value other than
     * on, in any case, is skipped.
     */
    private Vector getHostList(Hashtable vars) 
    {
		// Get list of hosts checked to be deleted.
		// The check boxes are named report_ followed by the host.
		Vector hosts = new Vector();
		Enumeration e = vars.keys();
		while(e.hasMoreElements()) {
	    	String var = (String) e.nextElement();
	    	if (var.startsWith("report_")) {
				String host = var.substring("report_".length());
				String value = (String)vars.get(var);
				if (value.equalsIgnoreCase("on")) {
		    		hosts.addElement(host);	
				}
	    	}
		}
		return hosts;
    }


    private void deleteHosts(Vector nodes) throws Exception 
    {
		Enumeration e = nodes.elements();
		while (e.hasMoreElements())
		{
	    	String host = (String)e.nextElement();
	    	// This blindly deletes the hosts without a check for existence
	    	CRSmain.communityFile.delete(host);

		}
    }


    
    /**
     * Names the placeholders this provider answers; a placeholder not matched by name in
     * substitutePlaceholder, such as Communities, produces the summary rows.
     */
    public Enumeration placeholders() 
    {
		Vector vec = new Vector();
		vec.addElement(new String("pages"));
		vec.addElement(new String("Communities"));
		vec.addElement(new String("page"));
		vec.addElement(new String("sortcolumn"));
		vec.addElement(new String("sortdirection"));
		return vec.elements();
    }

    public String substitutePlaceholder(String placeholder, Hashtable vars) 
    {
	
		// Each request value is escaped before use, and a fixed default is returned when the key
		// is absent.
		if(placeholder.equals("page"))
	   	{
			if (vars.containsKey("page")) 
				return escapeHtml((String)vars.get("page"));
			else
				return "0";
		}
		else if(placeholder.equals("pages"))
	    {
			if (vars.containsKey("pages")) 
				return escapeHtml((String)vars.get("pages"));
			else
				return "-1";
		}
		else if(placeholder.equals("sortcolumn"))
	    {
			if (vars.containsKey("sortcolumn")) 
				return escapeHtml((String)vars.get("sortcolumn"));
			else
				return "host";
		}
		else if(placeholder.equals("sortdirection"))
	    {
			if (vars.containsKey("sortdirection")) 
				return escapeHtml((String)vars.get("sortdirection"));
			else
				return "up";
		}
		else 
	    {
			// Handle as a summary and leave more data in the vars table.
			return displaySummary(vars);
		}
    }
    
    public Enumeration anchors() 
    {
		return null;
    }

    /**
     * A null input is returned as null. For example, a<b becomes a&lt;b.
     */
    private static String escapeHtml(String s)
    {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
    }
    
    public String substituteAnchor(String anchor, Hashtable vars) 
    {
		return null;
	}
    
    /**
     * Compares each entry's NAME attribute with the key and removes only the first match,
     * returning true; the iterator advances only when there is no match, because the method
     * returns straight after a removal.
     */
    boolean removeKeyFromSortMap(OrderedMap om, String key) 
    {
	
		OrderedMapIterator omi = om.begin();
		Pair p = null;
		while (omi.hasMoreElements())
		{
			p = (Pair)omi.get();
			if (((DefaultManagedEntity)p.second).get(ManagedEntity.NAME).equals(key))
			{
				om.remove(omi);
				return true;
			}
			omi.advance();
		}
	
		return false;
    }

}

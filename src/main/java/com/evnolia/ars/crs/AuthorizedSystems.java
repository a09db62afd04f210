/*
 * Serves the paged list of authorized systems: template placeholders are filled from request
 * variables, and any other placeholder is replaced by an HTML table of the shared
 * CRSmain.authorization hosts, twenty rows per page, each with a checkbox named report_ plus the
 * host. Requests carrying .deleteChecked remove the checked hosts, clearall empties the list, and
 * both answer with a redirect page; anything else renders the template through the base engine.
 * The constructor also builds the single-system page handler.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.HostAddress;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.SubstitutionEngine;
import com.evnolia.ars.SubstitutionProvider;
import com.evnolia.ars.http.HttpFileResponse;
import com.evnolia.ars.http.HttpResponse;
import com.objectspace.jgl.OrderedMap;
import com.objectspace.jgl.OrderedMapIterator;
import com.objectspace.jgl.Pair;

import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AuthorizedSystems extends SubstitutionEngine implements SubstitutionProvider
{
	public AuthorizedSystems()
		throws FileNotFoundException, ARSException
	{
			super("/user/authorizedSystems", "html/authorizedSystems.htm", true);
			registerProvider(this);
			m_AuthorizedSystemSummary = new AuthorizedSystemSummary(this);
	}

	String displaySummary(Hashtable<String, String> vars)
	{
		StringBuffer html = new StringBuffer();
		OrderedMap hosts = CRSmain.authorization.hosts();

        if (hosts.isEmpty())
        {
	        html.append("<tr><td colspan=4>"+m_loc.localize("NO_AUTHORIZED_SYSTEMS")+"</td></tr>");
			return (html.toString());
		}

  	  	int page = 0;
  	  	int linesPerPage = 20;
        if (vars.containsKey("page")) page = Integer.valueOf(vars.get("page"));
        int lastPage = hosts.size() / linesPerPage;
        int lastHosts = hosts.size() - 1;
        int pages = lastPage + (((hosts.size() % linesPerPage) > 0) ? 1 : 0);
        int startLine = Math.max(0, page * linesPerPage);
        int stopLine = Math.min(hosts.size()-1, startLine + linesPerPage - 1);
		boolean banded = false;
		String sort = new String();
		boolean sortDirection = true;

		if (vars.containsKey("sortdirection")) sortDirection = (vars.get("sortdirection").equalsIgnoreCase("up"));
		if (vars.containsKey("sortcolumn")) sort = vars.get("sortcolumn");
		else sort = "host";


		OrderedMapIterator omi = null;

		// Only the host column is sortable; any other sortcolumn returns an empty table.
		if (sort.equalsIgnoreCase("host"))
					omi = hosts.begin();

		if (omi == null) return (html.toString());

		for (int line = startLine; line <= stopLine; line++)
		{
			HostAddress address = null;


			// Rows alternate, starting with a grey background on the first row.
			html.append("<tr "+(banded ? "" : "bgcolor=\"#CCCCCC\"") + ">\n");
			banded = !banded;

			Pair pair = (Pair)omi.get(sortDirection ? line : lastHosts-line);
			address = (HostAddress)pair.second;
        	String name = "report_"+address.host();


			html.append("<td align=\"center\"><input type=\"checkbox\" name=\"" + name + "\" id=\""+name+"\" value=\"on\"></td>");
			if(address.mask() == null)
			{
					html.append("\t<td align = \"right\"><A href=\"/user/authorizedSystem?HOST="
							+ address.host()+"\">"+address.host()+"</a></td>\n");
			}
			else
			{
					html.append("\t<td align = \"right\"><A href=\"/user/authorizedSystem?HOST="
							+ address.host()+"/"+address.mask()+"\">"
							  	  +address.host()+" / "+address.mask()+"</a></td>\n");
			}
			html.append("</tr>\n");
		}

		// Writes the computed paging back into vars, so the page and pages placeholders show it
		// only when the table is substituted before them; otherwise they fall back to the request
		// value or 0 and -1.
		vars.put("page", Long.toString(page));
	    vars.put("pages", Long.toString(pages));

		return(html.toString());
	}


	@Override
	public HttpResponse processHttp(Hashtable<String, String> vars)
	throws Exception
	{

		// .deleteChecked is checked before clearall, so a request carrying both deletes only the
		// checked hosts.
		if (vars.containsKey(".deleteChecked"))
			{
	     		deleteHosts(getHostList(vars));
	     		return (redirectPage());
			}
		else if (vars.containsKey("clearall"))
			{
	     		CRSmain.authorization.deleteAll();
	     		return (redirectPage());
			}
		return(super.processHttp(vars));
	}


    private Vector<String> getHostList(Hashtable<String, String> vars)
    {
		Vector<String> hosts = new Vector<String>();

		Enumeration e = vars.keys();
		while (e.hasMoreElements())
		{
			String var = (String)e.nextElement();
			if (var.startsWith("report_"))
			{
				String host = var.substring("report_".length());
				String value = vars.get(var);
				if (value.equalsIgnoreCase("on"))
				{
					hosts.addElement(host);
				}
			}
		}
		return (hosts);
	}


    private void deleteHosts(Vector nodes)
    throws Exception
    {
    Enumeration e = nodes.elements();
		while (e.hasMoreElements())
		{
			String host = (String)e.nextElement();
			CRSmain.authorization.delete(host);
		}
    }


    private HttpResponse redirectPage()
    {
    	return (new HttpFileResponse("redirectAS.htm"));
    }


	public Enumeration placeholders()
		{
			Vector<String> vec = new Vector<String>();
			vec.addElement(new String("pages"));
			vec.addElement(new String("AuthorizedSystems"));
			vec.addElement(new String("page"));
			vec.addElement(new String("sortcolumn"));
			vec.addElement(new String("sortdirection"));
			return (vec.elements());
		}


	public String substitutePlaceholder(String placeholder, Hashtable<String, String> vars)
		{
			if (placeholder.equals("page"))
			{
				if (vars.containsKey("page"))
				{
					return (escapeHtml(vars.get("page")));
				}
				return ("0");
			}
			if (placeholder.equals("pages"))
			{
				if (vars.containsKey("pages"))
				{
					return (escapeHtml(vars.get("pages")));
				}
				return ("-1");
			}
			if (placeholder.equals("sortcolumn"))
			{
				if (vars.containsKey("sortcolumn"))
				{
					return (escapeHtml(vars.get("sortcolumn")));
				}
				return ("host");
			}
			if (placeholder.equals("sortdirection"))
			{
				if (vars.containsKey("sortdirection"))
				{
					return (escapeHtml(vars.get("sortdirection")));
				}
				return ("up");
			}
			// Any other placeholder, including AuthorizedSystems, is replaced by the host table.
			return(displaySummary(vars));
		}


	private static String escapeHtml(String s)
		{
			// Replaces the five HTML-special characters with entities so echoed request values are
			// shown as text.
			if (s == null) return (null);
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
			return (sb.toString());
		}


	public Enumeration anchors()
		{
			// Supplies no anchors.
			return(null);
		}


	public String substituteAnchor(String anchor, Hashtable<String, String> vars)
		{
			return(null);
		}

	private LocalizedString m_loc = ARSException.getLocalizedHandler();
	private AuthorizedSystemSummary m_AuthorizedSystemSummary;
}

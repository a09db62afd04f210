/*
 * Renders a paged, sortable, filterable HTML table of managed systems for /user/managedSystems and
 * handles the page's delete buttons. The class registers itself as its own substitution provider.
 * The engine asks placeholders() which names to fill and calls substitutePlaceholder for each one:
 * the page, sort and filter names echo request variables HTML-encoded, and any other listed name
 * ("ManagedSystems") becomes the table rows built by displaySummary. displaySummary writes "page"
 * and "pages" back into vars, so those placeholders show the computed values only when they are
 * filled after the table. processHttp removes entities through OsemManagedEntityFactory and
 * returns a redirect, or otherwise hands the request to the engine.
 */
package com.evnolia.ars.crs.managedentities;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.ARSdefs;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.SubstitutionEngine;
import com.evnolia.ars.SubstitutionProvider;
import com.evnolia.ars.http.HttpFileResponse;
import com.evnolia.ars.http.HttpResponse;
import com.hp.svctools.managedentities.ManagedEntity;
import com.objectspace.jgl.OrderedMap;
import com.objectspace.jgl.OrderedMapIterator;
import com.objectspace.jgl.Pair;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class provides "Placeholders" that the SubstitutionEngine (our parent class) uses
 * to merge information from files with the Html files that are to be sent back to
 * the client's HrefResponse object.
 * This does not use the "HTMLTemplate" let's us have an Html file that starts before
 * our merge area (in the top Navigation area) and end's after the merge area (at the
 * bottom after the table is finished.)
 *
 */
public class ManagedSystems extends SubstitutionEngine implements SubstitutionProvider {
    /**
     * Shared localizer, used here only for the NO_SYSTEMS row text.
     */
    private static LocalizedString m_loc = ARSException.getLocalizedHandler();
    /**
     * Shared by every instance; a non-null value at construction means an earlier instance already
     * ran.
     */
    private static ManagedSystemSummary m_managedSystemSummary = null;

    public ManagedSystems() {
        super("/user/managedSystems", "html/managedSystems.htm", true);
        // Makes this object the supplier of placeholders() and substitutePlaceholder for its own
        // template.
        registerProvider(this);

        // Re-initialize the managed system factory when a summary already exists
        // from an earlier construction of this page.
        OsemManagedEntityFactory.getSystemCount();
        if (m_managedSystemSummary != null) {
            OsemManagedEntityFactory.initialize();
        }

        // Create the summary; it is not started here.
        m_managedSystemSummary = new ManagedSystemSummary(this);
    }


    String displaySummary(Hashtable<String, String> vars) {
        StringBuffer html = new StringBuffer();
        boolean banded = false;
        String sort = "name";
        boolean sortDirection = true;

        // Any value other than "up" (case-insensitive) means descending.
        if (vars.containsKey("sortdirection"))
            sortDirection = vars.get("sortdirection").equalsIgnoreCase("up") ? true : false;

        if (vars.containsKey("sortcolumn"))
            sort = vars.get("sortcolumn");

        OrderedMap fom = OsemManagedEntityFactory.getFilteredMapIterator(sort, vars);
        OrderedMapIterator omi = fom.begin();
        // A null iterator yields no rows at all and leaves page/pages unset in vars.
        if (omi == null) {
            return html.toString();
        }
        int systemCount = fom.size();

        // One row spanning the table stands in for an empty list.
        if (systemCount == 0) {
            html.append("<tr><td colspan=5>" + m_loc.localize("NO_SYSTEMS") + "</td></tr>");
            return html.toString();
        }
		
		// pick out which page we're on.
		int page = 0;
		int linesPerPage = ARSdefs.SYSTEMS_PER_PAGE;
		// Page numbers are zero-based; a non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		if (vars.containsKey("page"))
			page = Integer.valueOf(vars.get("page")).intValue();
        int lastPage = systemCount/linesPerPage;
        int lastSystem = systemCount - 1;
		// Rounds up: 25 systems at 10 per page gives 2 + 1 = 3 pages, and 20 gives exactly 2.
		int pages = (lastPage) + ((systemCount%linesPerPage ) > 0 ? 1 : 0 );
		
		// is there another page:
		int startLine = Math.max(0, (page*linesPerPage));
		int stopLine = Math.min(startLine+linesPerPage-1,  systemCount-1);
        
        for (int line = startLine; line <= stopLine; line++) {
            OsemDefaultManagedEntity ms = null;

            // The first row is grey and the rows alternate from there.
            html.append("<tr " + (banded ? "" : "bgcolor=\"#CCCCCC\"") + ">\n");
            banded = !banded;

            Pair pair = (Pair) omi.get(sortDirection ? line : (lastSystem - line));
            if (pair != null)
                ms = (OsemDefaultManagedEntity) pair.second;

            // A missing pair or entity still produces a row, with four blank cells.
            if (ms == null) {
                // No entity for this entry -- print empty cells
                html.append("\t<td>&nbsp;</td>\n");
                html.append("\t<td>&nbsp;</td>\n");
                html.append("\t<td>&nbsp;</td>\n");
                html.append("\t<td>&nbsp;</td>\n");
            } else {
                String entityName = ms.gets(ManagedEntity.NAME);
                String entitySerial = ms.gets(ManagedEntity.ENTERED_SERIAL);
                String entityProduct = ms.gets(ManagedEntity.ENTERED_PRODUCTID);
                String entityIp = ms.gets("SYSTEM_IP");
                String uid = ms.getUID();
                // The UID goes into both the link argument and the checkbox name "report_<uid>",
                // which getNodeList later strips to recover the UID.
                String arguments = "UID=" + htmlEncode(uid);
                String name = "report_" + htmlEncode(uid);
                html.append("\t<td align=\"center\"><input type=\"checkbox\" name=\"" + name + "\" id=\"" + name + "\" value=\"on\"></td>\n");
                html.append("\t<td align = \"left\"><A href=\"/user/managedSystem?" + arguments + "\">" + htmlEncode(entityName) + "</a></td>\n");
            
                // When the name is blank, the IP carries the link so the row stays clickable.
                if (entityName.trim().length() == 0)
                    html.append("\t<td align = \"left\"><A href=\"/user/managedSystem?" + arguments + "\">" + htmlEncode(entityIp) + "</a></td>\n");
                else
                    html.append("\t<td align = \"left\">" + htmlEncode(entityIp) + "</td>\n");

                // When both the name and the IP are blank, the serial carries the link.
                if (entityName.trim().length() == 0 && entityIp.trim().length() == 0)
                    html.append("\t<td align = \"left\"><A href=\"/user/managedSystem?" + arguments + "\">" + htmlEncode(entitySerial) + "</a></td>\n");
                else
                    html.append("\t<td align = \"left\">" + htmlEncode(entitySerial) + "</td>\n");
                    
                html.append("\t<td align = \"left\">" + htmlEncode(entityProduct) + "</td>\n");
                    
                // Type and serial-match text are written without htmlEncode.
                html.append("\t<td>" + ms.getLoadedType() + "</td>\n");
                html.append("\t<td>" + OsemManagedEntityFactory.getSnMatch(ms) + "</td>\n");
            }
            html.append("</tr>\n");
        }

        // Set up local variable with page and number of pages
        vars.put("page", Long.toString(page));
        vars.put("pages", Long.toString(pages));
        return html.toString();
    }

    /**
     * process any of buttons on this page.
     */
    public synchronized HttpResponse processHttp(Hashtable<String, String> vars) throws Exception {
        // Synchronized, so concurrent button posts run one at a time. ".deleteChecked" returns at
        // once, while ".deleteAcquired" falls through to the "clearall" check and then to the
        // engine.
        if (vars.containsKey(".deleteChecked")) {
            deleteNodes(getNodeList(vars));
            return redirectPage();
        }
        if (vars.containsKey(".deleteAcquired")) {
            deleteAcquired(getNodeList(vars));
        }
        if (vars.containsKey("clearall")) {
            // When filterDisplay returns true, only the entries passing the current filter are
            // removed; otherwise every entity is removed.
            if (OsemManagedEntityFactory.filterDisplay(vars)) {
                deleteNodes(toNodeList(OsemManagedEntityFactory.getFilteredMapIterator("name", vars)));
            } else {
                OsemManagedEntityFactory.removeAll();
            }
            return redirectPage();
        }
        // Requests with no delete action render the template through the engine.
        return(super.processHttp(vars));
    }

    /**
     * Collects the UIDs of the map's values in map order, skipping null entities; a null iterator
     * gives an empty vector.
     */
    Vector<String> toNodeList(OrderedMap om) {
        Vector<String> nodes = new Vector();
        OrderedMapIterator omi = om.begin();

        if (omi != null) {
            while (omi.hasMoreElements()) {
                Pair pair = (Pair) omi.nextElement();
                ManagedEntity me = (ManagedEntity) pair.second;

                if (me != null)
                    nodes.add(me.getUID());
            }
            return nodes;
        }
        return nodes;
    }

    /**
     * Every delete path answers with this redirect page.
     */
    private HttpResponse redirectPage() {
        return (new HttpFileResponse("redirectMS.htm"));
    }

    /**
     * Escapes the five HTML-special characters, for example "a<b" becomes "a&lt;b"; null passes
     * through as null.
     */
    private static String htmlEncode(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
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

    /**
     * Returns the UIDs of checkboxes posted as "report_<uid>" with value "on" (any case); the
     * order follows Hashtable key enumeration.
     */
    private Vector<String> getNodeList(Hashtable<String, String> vars) {
        Vector<String> nodes = new Vector();
        Enumeration e = vars.keys();

        while (e.hasMoreElements()) {
            String var = (String) e.nextElement();
            // Logs every request variable to standard output.
            System.out.println("getNodeList " + var + "=" + vars.get(var));
            if (var.startsWith("report_")) {
                String node = var.substring((new String("report_")).length());
                String value = vars.get(var);
                if (value.equalsIgnoreCase("on"))
                    nodes.addElement(node);
            }
        }
        return(nodes);
    }

    /**
     * Removes each UID in turn; an exception from removeByUID stops the loop and leaves the later
     * UIDs in place.
     */
    private void deleteNodes(Vector<String> nodes) throws ARSException {
        Enumeration e = nodes.elements();

        while (e.hasMoreElements()) {
            String nodeUID = (String) e.nextElement();
            OsemManagedEntityFactory.removeByUID(nodeUID);
        }
    }

    /**
     * Same loop as deleteNodes, but through removeAcquiredByUID.
     */
    private void deleteAcquired(Vector<String> nodes) throws ARSException {
        Enumeration e = nodes.elements();

        while (e.hasMoreElements()) {
            String nodeuid = (String) e.nextElement();
            OsemManagedEntityFactory.removeAcquiredByUID(nodeuid);
        }
    }

    // ---------------- placeholders() -------------------
    public Enumeration placeholders() {
        // "ManagedSystems" is the only name here without its own branch in substitutePlaceholder,
        // so it is the one that produces the table.
        Vector<String> vec = new Vector<String>();
        vec.addElement(new String("pages"));
        vec.addElement(new String("ManagedSystems"));
        vec.addElement(new String("page"));
        vec.addElement(new String("sortcolumn"));
        vec.addElement(new String("sortdirection"));
        vec.addElement(new String("nameFilter"));
        vec.addElement(new String("ipFilter"));
        vec.addElement(new String("snFilter"));
        vec.addElement(new String("pnFilter"));
        vec.addElement(new String("typeFilter"));
        vec.addElement(new String("matchFilter"));
        return vec.elements();
    }

    /**
     * Every echoed value is HTML-encoded. The defaults are page "0", pages "-1", sortcolumn
     * "name", sortdirection "up" and an empty string for each filter.
     */
    public String substitutePlaceholder(String placeholder, Hashtable<String, String> vars) {
        if (placeholder.equals("page"))
        {
        	if (vars.containsKey("page"))
                return htmlEncode(vars.get("page"));
        	else
        		return("0");
        }
		else
        if (placeholder.equals("pages"))
        {
            if (vars.containsKey("pages"))
                return htmlEncode(vars.get("pages"));
            else
                return("-1");
        }
        else
        if (placeholder.equals("sortcolumn"))
            {
                if (vars.containsKey("sortcolumn"))
                    return htmlEncode(vars.get("sortcolumn"));
                else
                    return "name";
            }
        else
        if (placeholder.equals("sortdirection"))
            {
                if (vars.containsKey("sortdirection"))
                    return htmlEncode(vars.get("sortdirection"));
                else
                    return "up";
            }
        else
        if (placeholder.equals("nameFilter"))
        {
            if (vars.containsKey("nameFilter"))
                return htmlEncode(vars.get("nameFilter"));
            else 
                return "";
        }
        else
        if (placeholder.equals("ipFilter"))
        {
            if (vars.containsKey("ipFilter"))
                return htmlEncode(vars.get("ipFilter"));
            else 
                return "";
        }
        else
        if (placeholder.equals("snFilter"))
        {
            if (vars.containsKey("snFilter"))
                return htmlEncode(vars.get("snFilter"));
            else 
                return "";
        }
        else
        if (placeholder.equals("pnFilter"))
        {
            if (vars.containsKey("pnFilter"))
                return htmlEncode(vars.get("pnFilter"));
            else 
                return "";
        }
        else
        if (placeholder.equals("typeFilter"))
        {
            if (vars.containsKey("typeFilter"))
                return htmlEncode(vars.get("typeFilter"));
            else 
                return "";
        }
        else
        if (placeholder.equals("matchFilter"))
        {
            if (vars.containsKey("matchFilter"))
                return htmlEncode(vars.get("matchFilter"));
            else 
                return "";
        }
        else
            return displaySummary(vars);
    }

    // ----------- anchors() -----------------------
    public Enumeration anchors() {
        // Returning null supplies no anchors.
        return null;
    }

    public String substituteAnchor(String anchor, Hashtable<String, String> vars) {
        return null;
    }
}

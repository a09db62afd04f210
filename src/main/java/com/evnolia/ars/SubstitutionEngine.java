/*
 * Renders an HTML template, read fresh for every request, replacing marker comments of the forms
 * placeholder:NAME and anchor:NAME with text. Providers register through registerProvider: each
 * placeholder name belongs to one provider, while an anchor name gathers several. processHttp
 * matches names ignoring case and tries fixed built-in placeholders before registered ones. Both
 * methods are synchronized on the engine, so registration and rendering never overlap.
 */
package com.evnolia.ars;

import com.evnolia.ars.crs.CRSsettings;
import com.evnolia.ars.crs.Outbound;
import com.evnolia.ars.crs.ih.cim.CimIH;
import com.evnolia.ars.http.HttpProcessThread;
import com.evnolia.ars.http.HttpProvider;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;
import com.objectspace.jgl.OrderedMapIterator;
import com.objectspace.jgl.Pair;
import org.apache.oro.text.perl.Perl5Util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SubstitutionEngine implements HttpProvider {
    /**
     * The template name is resolved against EnvironmentInfo.root at each request, not here.
     */
    public SubstitutionEngine(String url, String htmlFileName, boolean config) {
        HttpProcessThread.registerURL(url, this);
        m_htmlFileName = htmlFileName;
        m_config = config;
    }

    /**
     * A placeholder name already registered, ignoring case, makes it return false at once: names
     * handled earlier stay registered and the provider's anchors are skipped. An anchor matching
     * an existing name ignoring case joins that list under the existing spelling.
     */
    public synchronized boolean registerProvider(SubstitutionProvider provider) {
        if (provider.placeholders() != null) {
            for (Enumeration newPlaceholders = provider.placeholders(); newPlaceholders.hasMoreElements();) {
                String newPlaceholder = (String) newPlaceholders.nextElement();
                for (Enumeration registeredPlaceholders = m_placeholders.keys(); registeredPlaceholders.hasMoreElements();) {
                    String registeredPlaceholder = (String) registeredPlaceholders.nextElement();
                    if (newPlaceholder.equalsIgnoreCase(registeredPlaceholder))
                        return false;
                }
                m_placeholders.put(newPlaceholder, provider);
            }
        }
        if (provider.anchors() != null) {
            for (Enumeration newAnchors = provider.anchors(); newAnchors.hasMoreElements();) {
                String newAnchor = (String) newAnchors.nextElement();
                boolean sawAnchor = false;
                for (Enumeration registeredAnchors = m_anchors.keys(); registeredAnchors.hasMoreElements();) {
                    String registeredAnchor = (String) registeredAnchors.nextElement();
                    if (newAnchor.equalsIgnoreCase(registeredAnchor)) {
                        Vector<SubstitutionProvider> providerList = m_anchors.get(registeredAnchor);
                        providerList.addElement(provider);
                        sawAnchor = true;
                        break;
                    }
                }
                if (!sawAnchor) {
                    Vector<SubstitutionProvider> newAnchorProviders = new Vector<SubstitutionProvider>();
                    newAnchorProviders.addElement(provider);
                    m_anchors.put(newAnchor, newAnchorProviders);
                }
            }
        }
        return true;
    }

    /**
     * Only the first placeholder and the first anchor in a line are handled, each within that
     * line; the anchor search runs on the line after placeholder substitution.
     */
    public synchronized HttpResponse processHttp(Hashtable<String, String> vars) throws Exception {
        HttpResponse ret = new HttpResponse();
        // Opened outside the try, so a missing file throws without reaching the finally block.
        BufferedReader reader = new BufferedReader(new FileReader(EnvironmentInfo.root + "/" + m_htmlFileName));
        try {
            while (true) {
                String strLine = reader.readLine();
                if (strLine == null)
                    break;
                // The marker is found in a lowercased copy and "-->" in the original, so marker
                // case does not matter; without a closing "-->" on the same line the text is left
                // alone.
                int placeholderPrefix = strLine.toLowerCase().indexOf("<!--placeholder:");
                if (placeholderPrefix != -1) {
                    int placeholderStart = placeholderPrefix + "<!--placeholder:".length();
                    int placeholderSuffix = strLine.indexOf("-->", placeholderStart);
                    if (placeholderSuffix != -1) {
                        int placeholderEnd = placeholderSuffix + "-->".length();
                        String placeholderBody = strLine.substring(placeholderStart, placeholderSuffix);
                        // Null means no built-in applied, for example IM7_Exists when the XE check
                        // fails, and the registered lookup runs instead.
                        String specialValue = specialPlaceHolder(placeholderBody);
                        if (specialValue == null) {
                            for (Enumeration placeholders = m_placeholders.keys(); placeholders.hasMoreElements();) {
                                String registeredPlaceholder = (String) placeholders.nextElement();
                                if (placeholderBody.equalsIgnoreCase(registeredPlaceholder)) {
                                    SubstitutionProvider provider = m_placeholders.get(registeredPlaceholder);
                                    String placeholderText = provider.substitutePlaceholder(placeholderBody, vars);
                                    // A null result leaves the comment in place. Example: a Count
                                    // placeholder in a table cell with text 7 becomes <td>7</td>.
                                    if (placeholderText != null) {
                                        String substitutionText = perl.substitute("s#\\\\#\\\\#g", placeholderText);
                                        strLine = strLine.substring(0, placeholderPrefix)
                                                + substitutionText
                                                + strLine.substring(placeholderEnd, strLine.length());
                                    }
                                    break;
                                }
                            }
                        } else {
                            // A built-in value replaces the whole comment, even when it is empty.
                            strLine = strLine.substring(0, placeholderPrefix) + specialValue + strLine.substring(placeholderEnd, strLine.length());
                        }
                    }
                }
                int anchorPrefix = strLine.toLowerCase().indexOf("<!--anchor:");
                if (anchorPrefix != -1) {
                    int anchorStart = anchorPrefix + "<!--anchor:".length();
                    int anchorSuffix = strLine.indexOf("-->", anchorStart);
                    if (anchorSuffix != -1) {
                        int afterAnchor = anchorSuffix + "-->".length();
                        String anchorBody = strLine.substring(anchorStart, anchorSuffix);
                        for (Enumeration anchors = m_anchors.keys(); anchors.hasMoreElements();) {
                            String registeredAnchor = (String) anchors.nextElement();
                            if (anchorBody.equalsIgnoreCase(registeredAnchor)) {
                                int anchorPrefixStart = Math.max(anchorPrefix, 0);
                                // The anchor comment is removed once a registered name matches; an
                                // unregistered anchor stays in the line.
                                strLine = strLine.substring(0, anchorPrefixStart)
                                        + strLine.substring(afterAnchor, strLine.length());
                                Vector<SubstitutionProvider> providerList = m_anchors.get(registeredAnchor);
                                for (Enumeration providers = providerList.elements(); providers.hasMoreElements();) {
                                    SubstitutionProvider provider = (SubstitutionProvider) providers.nextElement();
                                    String anchorText = provider.substituteAnchor(anchorBody, vars);
                                    if (anchorText != null) {
                                        String substitutionText = perl.substitute("s#\\\\#\\\\#g", anchorText);
                                        // Each provider's text goes in at the anchor position,
                                        // ahead of earlier providers' text: "x", anchor, "y" with
                                        // providers A then B returning "a" and "b" becomes "xbay".
                                        strLine = strLine.substring(0, anchorPrefixStart)
                                                + substitutionText
                                                + strLine.substring(anchorPrefixStart, strLine.length());
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                ret.addLine(strLine);
            }
        } catch (Exception e) {

            // Rethrown unchanged; the finally block still closes the reader and ignores close
            // errors.
            throw e;
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * @param in java.io.BufferedReader
     */
    public void setPostStream(BufferedReader in) throws Exception {
    }

    public void clean() throws Exception {
    }

    public boolean isConfig() {
        return m_config;
    }

    /**
     * Returns null when no built-in name matches or a lookup throws, logged, so the caller falls
     * back to registered providers.
     */
    private String specialPlaceHolder(String placeHolder) {

        String rval = null;
        try {
            if (placeHolder.equalsIgnoreCase("APP_MODE"))
                rval = Settings.get("OPERATIONAL_MODE").getStringValue();
            else if (placeHolder.equalsIgnoreCase("IM7_Exists") && CimIH.plugXE.exists())
                rval = "XE_EXISTS";
            else if (placeHolder.equalsIgnoreCase("LOCAL_OK"))
                rval = String.valueOf(Outbound.getLocalCommState());
            else if (placeHolder.equalsIgnoreCase("REMOTE_OK"))
                rval = String.valueOf(Outbound.getRemoteCommState());
            else if (placeHolder.equalsIgnoreCase("COUNTRY_OPTIONS"))
                rval = formCountryOptions();
            return rval;
        } catch (Exception e) {
            SystemLog.error(e);
            return null;
        }
    }

    /**
     * Emits one OPTION per entry of CRSsettings.ISOCountryCodes in map order, the pair's first
     * element as visible text and its second as the value: ("France", "FR") gives <OPTION
     * value="FR">France</OPTION>.
     */
    private String formCountryOptions() {

        StringBuffer sb = new StringBuffer();
        OrderedMapIterator omi = CRSsettings.ISOCountryCodes.begin();
        String name, value;
        for (int i = 0; i < CRSsettings.ISOCountryCodes.size(); i++) {
            Pair pair = (Pair) omi.get(i);
            name = (String) pair.first;
            value = (String) pair.second;
            sb.append("<OPTION value=\"" + value + "\">" + name + "</OPTION>\n");
        }
        return sb.toString();
    }

    /**
     * Anchor name to its providers, in registration order.
     */
    private Hashtable<String, Vector<SubstitutionProvider>> m_anchors = new Hashtable<String, Vector<SubstitutionProvider>>();
    /**
     * Placeholder name to its single provider.
     */
    private Hashtable<String, SubstitutionProvider> m_placeholders = new Hashtable<String, SubstitutionProvider>();
    private String m_htmlFileName;
    private Perl5Util perl = new Perl5Util();
    private boolean m_config = false;

}

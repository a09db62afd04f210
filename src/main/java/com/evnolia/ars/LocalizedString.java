/*
 * Looks up strings in a resource bundle for the default locale and can fill {n} arguments with
 * MessageFormat; lookups never throw and return a key marker on failure.
 */
package com.evnolia.ars;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedString {

    public LocalizedString(String bundleFile) throws MissingResourceException {
        m_bundle = ResourceBundle.getBundle(bundleFile, m_locale);
    }

    /**
     * The key is messageID, underscore, textID: ("ERR", "TITLE") reads ERR_TITLE.
     */
    public String getTextValue( String messageID, String textID ) {
        return localize( messageID + "_" + textID );
    }

    public String localize(String key) {
        try { return m_bundle.getString(key); } catch (Exception e) {return "Key: " + key;}
    }

    /**
     * Wraps one argument; a pattern "{0} files" with 3 gives "3 files".
     */
    public String localize1(String key, Object  arg) {
         Object[] args = {arg};
         return getFormattedString(key,args);
    }

    public String localize2(String key, Object  arg1, Object arg2) {
         Object[] args = {arg1, arg2};
         return getFormattedString(key,args);
    }

    public String localize3(String key, Object  arg1, Object arg2, Object arg3) {
         Object[] args = {arg1, arg2, arg3};
         return getFormattedString(key,args);
    }

    public String localize4(String key, Object  arg1, Object arg2, Object arg3, Object arg4) {
         Object[] args = {arg1, arg2, arg3, arg4};
         return getFormattedString(key,args);
    }

    /**
     * The locale is set before applyPattern so number and date subformats use it; a missing key or
     * bad pattern yields "key: " plus the key, lowercase unlike localize.
     */
    public String getFormattedString(String key, Object[] args) {
        try {
            MessageFormat formatter = new MessageFormat("");
            formatter.setLocale(m_locale);
            formatter.applyPattern(m_bundle.getString(key));
            return formatter.format(args);
        } catch (Exception e) { return "key: " + key;}
    }

    public ResourceBundle getBundle() {
        return m_bundle;
    }

    private Locale m_locale = Locale.getDefault();
    private ResourceBundle m_bundle = null;

}

/*
 * Supplies placeholder and anchor names and, given the request variables, the text to splice in
 * for each.
 */
package com.evnolia.ars;

import java.util.Enumeration;
import java.util.Hashtable;

public interface SubstitutionProvider {
    Enumeration anchors();
    String substituteAnchor(String anchor, Hashtable<String,String> vars);
    Enumeration placeholders();
    String substitutePlaceholder(String placeholder, Hashtable<String,String> vars);
}

/*
 * Serves a configuration page from a template whose placeholders are filled by indicators, while
 * requests can fire callback buttons. Each add method builds an inner object that registers itself
 * in m_indicators or m_urlArgs in its constructor and, when it is displayed, appends its name to
 * m_placeholders. addDone registers the page with its own engine, which copies the names present
 * at that moment, so every indicator must be added before addDone.
 */
package com.evnolia.ars;

import com.evnolia.ars.http.HttpFileResponse;
import com.evnolia.ars.http.HttpResponse;

import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class InstrumentPage extends SubstitutionEngine implements SubstitutionProvider {

    public interface CallBack {
        /**
         * Perform some function based on a form active
         * @param vars a Hashtable containing the variables from the URL.
         * @param response an HttpResponse to respond into.
         * @return a file name that will be used with an HttpFileRespose.
         *   If null, the response in the second argument is returned to the caller.
         *
         */
        String act(Hashtable vars, HttpResponse response);

        /**
         * @return value of a form for redisplay
         */
        String getValue();

    }

    private interface Indicator {
        String getValue();
    }

    /**
     * Registers itself under its URL argument key on construction; act hands the request variables
     * and a fresh response to the callback.
     */
    private class ControlButton {
        protected CallBack callBack;

        ControlButton( String key, CallBack callback ) {
            m_urlArgs.put( key, this );
            callBack = callback;
        }

        public String act( Hashtable vars, HttpResponse r ) {
            return callBack.act( vars, r );
        }
    }

    /**
     * Also listed as an indicator under placeHolder, showing whatever the callback's getValue
     * returns.
     */
    private class ToggleButton extends ControlButton implements Indicator {
        ToggleButton( String key, CallBack callback, String placeHolder ) {
            super( key, callback );
            m_indicators.put( placeHolder, this );
        }

        public String getValue() {
            return callBack.getValue();
        }
    }

    public class CounterIndicator implements Indicator {
        private CounterIndicator( String counterName ) {
            m_indicators.put( counterName, this );
        }

        public String getValue() {
            return Integer.toString(counter);
        }

        public synchronized void incrementVal() {
            counter += 1;
        }

        private int counter = 0;
    }

    public class TextIndicator implements Indicator {
        private TextIndicator( String textName, String val ) {
            text = val;
            m_indicators.put( textName, this );
        }

        public String getValue() {
            return text;
        }

        public void change ( String val ) {
            text = val;
        }
        private String text;
    }

    public InstrumentPage(String url, String file) throws FileNotFoundException {
        super( url, file, true );
    }

    public CounterIndicator addCounterIndicator( String name) {
        m_placeholders.addElement(name);
        return new CounterIndicator( name );
    }

    public TextIndicator addTextIndicator( String name, String val ) {
        m_placeholders.addElement(name);
        return new TextIndicator( name, val );
    }

    public void addToggleButton( String urlArg, CallBack callback, String placeHolder ) {
        m_placeholders.addElement(placeHolder);
        new ToggleButton(urlArg, callback, placeHolder);
    }

    /**
     * A button without a placeholder can be triggered by URL but shows nothing on the page.
     */
    public void addControlButton( String urlArg, CallBack callback ) {
        new ControlButton( urlArg, callback );
    }

    /**
     * registerProvider returns false if a name matches one already registered, ignoring case, and
     * names after it are then not registered; that result is dropped here.
     */
    public void addDone() {
        registerProvider(this);
    }

    //== SubstitutionProvider interface

    public String substitutePlaceholder(String placeholder, Hashtable vars ) {
        // The engine passes the name as written in the template, which may differ in case from the
        // registered key, hence the fallback scan; an unknown name is returned as is and appears
        // in the page.
        Indicator i = m_indicators.get( placeholder );
        if ( i == null && placeholder != null )
            for ( String k : m_indicators.keySet() )
                if ( k.equalsIgnoreCase( placeholder ) ) { i = m_indicators.get( k ); break; }
        if ( i != null ) return i.getValue();
        else return placeholder;
    }

    /**
     * Null inserts nothing; m_anchors is never filled here, so no anchors get registered.
     */
    public String substituteAnchor(String anchor, Hashtable vars ) {
        return null;
    }

    public Enumeration placeholders() {
        return m_placeholders.elements();
    }

    public Enumeration anchors() {
        return m_anchors.elements();
    }
    //== SubstitutionProvider interface

    @Override
    public HttpResponse processHttp( Hashtable<String,String> vars ) throws Exception {
        // Example: CONTROL_BUTTON=reset runs the button added with urlArg "reset"; an unknown key
        // falls through to a normal render.
        String b = vars.get( "CONTROL_BUTTON" );
        if ( b != null ) {
            ControlButton button = m_urlArgs.get( b );
            if ( button != null )
                return processButton( button, vars );
        }
        return super.processHttp(vars);
    }

    /**
     * A null file name means the callback wrote its reply into r; otherwise the named file is
     * served instead.
     */
    private HttpResponse processButton( ControlButton button, Hashtable vars  ) throws Exception {
        HttpResponse r = new HttpResponse();
        String f = button.act(vars, r);
        if ( f == null )
            return r;
        return new HttpFileResponse(f);
    }

    /**
     * Separate from the engine's private placeholder table of the same name; it only feeds
     * placeholders().
     */
    protected Vector<String> m_placeholders = new Vector<String>();
    protected Vector m_anchors = new Vector();
    protected Hashtable<String,Indicator> m_indicators = new Hashtable<String,Indicator>();
    protected Hashtable<String,ControlButton> m_urlArgs = new Hashtable<String,ControlButton>();

}

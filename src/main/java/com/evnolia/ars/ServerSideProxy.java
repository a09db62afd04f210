/*
 * Answers requests for one URL by copying lines from a callback's reader into the response,
 * registering itself with HttpProcessThread as both URL handler and proxy on construction.
 */
package com.evnolia.ars;

import com.evnolia.ars.http.HttpProcessThread;
import com.evnolia.ars.http.HttpProvider;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.logging.SystemLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;

public class ServerSideProxy implements HttpProvider {
    
    public interface CallBack {
        public BufferedReader processPage(final java.util.Hashtable<String,String> vars);
    }

    public ServerSideProxy( String url, CallBack callBack ) {
        HttpProcessThread.registerURL(url, this);
        HttpProcessThread.registerProxy( url, this );
        m_url = url;
        m_callBack = callBack;
    }

    /**
     * Rejects with 404 only when both WW_SERVICE_ID and PROXY_SERVICE_ID are present and differ;
     * if either is missing, the callback runs.
     */
    public HttpResponse processHttp(Hashtable<String, String> vars) throws Exception  {
        HttpResponse r = new HttpResponse();
        if ( vars.containsKey("WW_SERVICE_ID") ) {
            String ww_id = vars.get("WW_SERVICE_ID");
            String requestor_id = null;
            if ( vars.containsKey("PROXY_SERVICE_ID") ) {
                requestor_id = vars.get("PROXY_SERVICE_ID");
                if ( ! requestor_id.equals(ww_id) ) {
                    r.setStatus( "404 Not Found" );
                    r.addLine( "<H1>Access not allowed.</H1>" );
                    return r;
                }
            }
        }
        BufferedReader rdr = m_callBack.processPage(vars);
        // A null reader yields an empty response with the default status.
        if ( rdr == null ) return r;
        try {
            String line;

            while( (line=rdr.readLine()) != null )
                r.addLine(line);

        }
        catch (IOException e) {
            // A read error is logged and appended as a final line after those already copied; the
            // reader is closed either way.
            SystemLog.error(e);
            r.addLine( "!!! -  - ServerSideProxy - "+ e.toString() );
        }
        finally{ rdr.close(); }

        return r;
   }
                                             
    public void setPostStream(BufferedReader in) throws Exception {  }

    public void clean() throws Exception {   }

    public boolean isConfig() { return false; }

    private String m_url;
    private int m_port;
    private CallBack m_callBack;

}

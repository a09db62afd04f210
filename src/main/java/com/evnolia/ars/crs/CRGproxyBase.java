package com.evnolia.ars.crs;

import com.evnolia.ars.ServerSideProxy;
import com.evnolia.ars.http.HttpSender;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 * Supports ServerSideProxy through the ServerSideProxy.CallBack interface.
 * Pages are served by posting the form variables to the real URL.
 */
abstract public class CRGproxyBase
implements ServerSideProxy.CallBack
{

    /*
     * Posts the variables to the real URL and returns the response.
     * Dependent on the User to actually read the data and close the reader.
     */
    public BufferedReader processPage( Hashtable<String, String>  vars)
    {
        // Any failure, including in changeVars, is returned as the response body text instead of
        // being thrown.
        try
        {
            //  Get the CRG page , args are required
            HttpSender sender = new HttpSender(m_realURL);

            // Subclasses may rewrite the caller's table in place before it is posted.
            changeVars(vars) ;

            return sender.postForm(makeArgs(vars));
        }
        catch (Exception e)
        {
            // Return the error text to the client
            return new BufferedReader(new StringReader(e.toString()));
         }
    }

    // Create the form arguments
    private String makeArgs( Hashtable<String, String> m)
    throws Exception
    {
        StringBuffer b = new StringBuffer();

        // Append a set of key value pairs to the argument string
        for (Enumeration e = m.keys(); e.hasMoreElements();)
        {
            String k = (String) e.nextElement();
            // connectinghost is never forwarded, whatever its case. Keys and values are URL-encoded;
            // pairs go out in Hashtable order.
            if (!k.equalsIgnoreCase("connectinghost")) {
                b.append(URLEncoder.encode(k,"UTF-8") + "=" + URLEncoder.encode(m.get(k),"UTF-8"));
                b.append("&");
            }
        }

        // Remove trailing &
        if (b.length() > 0)
            b.setLength(b.length() - 1);

        return b.toString();
    }

    /**
     * Hook for subclasses; the default leaves the variables unchanged.
     */
    protected void changeVars(Hashtable<String, String> vars)
    {
    }

    /////////////////////////
    // member data
    /////////////////////////
    protected String m_realURL = null;
    protected ServerSideProxy m_client;
}

package com.evnolia.ars.http;

import java.io.BufferedReader;
import java.util.Hashtable;

/**
 * HttpProvider provides an interface for classes that want to 
 * take part in the Web server.
 */
public interface HttpProvider
{

    /**
     * Handle the request string and return a response to the client.
     */
    public HttpResponse processHttp(Hashtable<String, String> vars) throws Exception;

    /**
     * Does the provider represent a configuration interface?
     */
    public boolean isConfig();
    
    /**
     * Sets the post stream, and prepares the provider to receive data
     */
    public void setPostStream(BufferedReader in) throws Exception;
    // Cleans the provider
	public void clean() throws Exception;
}

/*
 * Declares a handler that builds an HttpResponse from request parameters and a path.
 */
package com.evnolia.ars.http;

import java.util.Hashtable;

public interface HttpXMLProvider extends HttpProvider
{
	public HttpResponse processHttp(Hashtable parms, String path) throws Exception;
}

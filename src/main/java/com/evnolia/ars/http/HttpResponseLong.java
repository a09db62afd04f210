/*
 * Adds nothing to HttpResponse; its instances behave exactly like HttpResponse.
 */
package com.evnolia.ars.http;

public class HttpResponseLong extends HttpResponse
{

}

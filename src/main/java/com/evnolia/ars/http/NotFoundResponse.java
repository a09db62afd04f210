/*
 * Builds a 404 response whose body names the requested path, escaped so that markup in the path
 * shows as text.
 */
package com.evnolia.ars.http;

public class NotFoundResponse extends HttpResponse
{
	public NotFoundResponse( String path )
	{
		super();
		StringBuffer errorMsg = new StringBuffer(200);
    setStatus("404 Not Found");
		errorMsg.append("<B>404 Not Found</B><P>Could not find the path '");
    errorMsg.append(escapeHtml(path));
		errorMsg.append("'.");
    addLine( errorMsg.toString( ));
	}

	/**
	 * Replaces the five HTML-special characters with entities, so a<b becomes a&lt;b. A null path
	 * stays null and is appended as the text null.
	 */
	private static String escapeHtml( String s )
	{
		if (s == null)
			return( null );
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return( out.toString());
	}
}

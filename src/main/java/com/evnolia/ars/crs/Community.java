/*
 * Serves the community page: a request carrying UPDATE, a host and a value stores that host entry
 * in CRSmain.communityFile and answers with a done or error page. Any other request goes to the
 * superclass template engine. This object registers itself as that engine's substitution provider,
 * offering a single anchor that writes script lines to fill the form with a stored host's fields.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.HostAddress;
import com.evnolia.ars.InetAddressFile;
import com.evnolia.ars.SubstitutionEngine;
import com.evnolia.ars.SubstitutionProvider;
import com.evnolia.ars.http.HttpFileResponse;
import com.evnolia.ars.http.HttpResponse;
import com.objectspace.jgl.OrderedMap;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Community extends SubstitutionEngine implements SubstitutionProvider
{

	static String CURRENT_VALUES_ANCHOR =	"set_current_values";

	public Community(Communities communities)
	throws FileNotFoundException
	{
		super( "/user/community", "html/community.htm", true );
		// Registering itself lets the engine call this object's anchors() and substituteAnchor().
		registerProvider( this );
		m_communities = communities;
	}

	public HttpResponse processHttp( Hashtable<String,String> vars )
		throws Exception
	{
		String host	= vars.get( InetAddressFile.HOST );
		String mask	= vars.get( InetAddressFile.MASK );
		String value	= vars.get( InetAddressFile.VALUE );

		if ( host != null ) {
			// A host given as "h/m" becomes host "h" and mask "m", overriding any separate mask.
			// The divide > 0 test leaves "/m" unsplit.
			int divide = host.indexOf("/");
			if (divide > 0) {
				mask = host.substring(divide+1);
				host = host.substring(0,divide);
			}
		}


		if ( vars.containsKey("UPDATE") && host != null && value != null) {
			try {
				// An empty mask is stored as null, the same as an absent one.
				if (mask == null || mask.length() == 0) {
					CRSmain.communityFile.setHost( host, null, value );
				} else {
					CRSmain.communityFile.setHost( host, mask, value );
				}
			} catch(UnknownHostException e) {
				return( new HttpFileResponse( "communityError.htm" ) );
			}
			return( new HttpFileResponse( "communityDone.htm" ) );
		}

		// Reached without UPDATE or when host or value is missing, so nothing is stored.
		return( super.processHttp( vars ) );
	}

	public void setPostStream( BufferedReader in ) throws Exception
	{
		m_postIn = in;
	}

	public void clean() throws Exception
	{
	}

	public Enumeration anchors()
	{
		Vector vec = new Vector();
		vec.addElement( CURRENT_VALUES_ANCHOR );
		return (vec.elements());
	}

	public Enumeration placeholders(){
		Vector vec = new Vector();
		return vec.elements();
	}

	public String substitutePlaceholder( String placeholder, Hashtable vars ){
		String html = new String();
		return(html);
	}

	public String substituteAnchor( String anchor, Hashtable vars )
	{
		String html = new String();

		// Any other anchor, or a request without a host, yields an empty string.
		if ( anchor.equals( CURRENT_VALUES_ANCHOR) && vars.containsKey( InetAddressFile.HOST ) ) {

			OrderedMap     hosts;
			hosts = CRSmain.communityFile.hosts();

			String host = (String)vars.get( InetAddressFile.HOST );
			// The lookup is by exact host string; an unknown host adds no script lines.
			HostAddress address = (HostAddress)hosts.get( host );

			if (address != null) {
				html +=  "	document.community."+ InetAddressFile.HOST + ".value = \"" + jsString( String.valueOf( address.host() ) ) + "\";\n";
				if (address.mask() != null) {
					html +=  "	document.community."+ InetAddressFile.MASK + ".value = \"" + jsString( String.valueOf( address.mask() ) ) + "\";\n";
				}
				if (address.value() != null) {
					html +=  "	document.community."+ InetAddressFile.VALUE + ".value = \"" + jsString( String.valueOf( address.value() ) ) + "\";\n";
				}
			}
		}

		return( html );
	}

	private static String jsString( String s )
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || (int) c == 0x2028 || (int) c == 0x2029) {
				sb.append( String.format( "\\u%04x", (int) c ) );
			} else {
				sb.append( c );
			}
		}
		return sb.toString();
	}
	
	/*=============================================================================
	 * Private Data Members
	 */
	private BufferedReader		m_postIn	= null;
	private Communities		m_communities;
}

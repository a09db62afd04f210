/*
 * Serves the single authorized-system page: an UPDATE request passes a host and mask to the shared
 * CRSmain.authorization list's setHost and returns a done or error page, while any other request
 * renders the page template through the base engine. During rendering the one anchor it supplies
 * emits JavaScript that pre-fills the form with the stored host and mask.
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

public class AuthorizedSystemSummary extends SubstitutionEngine implements SubstitutionProvider
{


		public AuthorizedSystemSummary(AuthorizedSystems authorizedSystems)
		throws FileNotFoundException
		{
				super("/user/authorizedSystem", "html/authorizedSystem.htm", true);
				registerProvider(this);
				m_authorizedSystems = authorizedSystems;
		}


		@Override
		public HttpResponse processHttp(Hashtable<String, String> vars)
		throws Exception
		{

	        String host = vars.get(InetAddressFile.HOST);
	        // if the address literal contains a cidr mask,
	        // convert the address literal
          String mask = vars.get(InetAddressFile.MASK);
	        if (host != null)
	        {
	          int maskStart = host.indexOf("/");
	          if (maskStart > 0)
	          {
	          	mask = host.substring(maskStart +1);
	          	host = host.substring(0, maskStart);
	          }
	        }

				if (vars.containsKey("UPDATE"))
				{
						if (host != null)
						{
							try
							{
					            // An empty or missing mask is passed as null.
					            if (mask == null || mask.length() == 0)
							        {
							        	CRSmain.authorization.setHost(host, null, null);
							        }
							        else
							        {
						        		CRSmain.authorization.setHost(host, mask, null);
							        }
							}
							catch (UnknownHostException e)
							{
								return (new HttpFileResponse("AuthorizedSystemError.htm"));
							}
                        }
                        // An UPDATE without a host still returns the done page.
                        return(new HttpFileResponse("AuthorizedSystemDone.htm"));
				}
				else
				{
				    return (super.processHttp(vars));
				}
		}


	  @Override
		public void setPostStream(BufferedReader in)
		throws Exception
		{
				// The POST reader is only stored.
				m_postIn = in;
		}


		@Override
		public void clean()
		throws Exception
		{

		}


		public Enumeration anchors()
		{
			Vector<String> vec = new Vector<String>();
			vec.addElement(CURRENT_VALUES_ANCHOR);
			return (vec.elements());
		}


    	@SuppressWarnings({"unchecked", "unchecked"})
		public Enumeration placeholders()
		{
			// No placeholders are supplied, so substitutePlaceholder always returns an empty
			// string.
			Vector vec = new Vector();
			return(vec.elements());
		}


    	@SuppressWarnings({"unchecked", "unchecked"})
		public String substitutePlaceholder(String placeholder, Hashtable vars)
		{
			String html = new String();

			return (html);
		}


    	@SuppressWarnings("unchecked")
		public String substituteAnchor(String anchor, Hashtable vars)
		{
			String html = new String();

			// Looks up the HOST value exactly as received, without the mask split done in
			// processHttp; an unknown host yields an empty string.
			if (anchor.equals(CURRENT_VALUES_ANCHOR) && vars.containsKey(InetAddressFile.HOST))
			{
					OrderedMap hosts = CRSmain.authorization.hosts();
					String host = (String)vars.get(InetAddressFile.HOST);
					HostAddress address = (HostAddress)hosts.get(host);
					if (address != null)
					{

							// Each line assigns a field of the authorizedSystem form; the mask
							// line is left out when no mask is stored.
							html += "\tdocument.authorizedSystem." + InetAddressFile.HOST + ".value = \"" + address.host() + "\";\n";
							if ( address.mask() != null)
							{
									html += "\tdocument.authorizedSystem." + InetAddressFile.MASK + ".value = \"" + address.mask() + "\";\n";
							}
					}
			}
			return (html);
		}


		private BufferedReader m_postIn = null;
		private AuthorizedSystems m_authorizedSystems;
		static String CURRENT_VALUES_ANCHOR = "set_current_values";
}

/*
 * Receives event notifications posted as XML at /eventNotification, turns the SNMP trap embedded
 * in them into a trigger string, and forwards actionable traps as problem messages. processHttp
 * parses the posted CIM document, takes the EventDetails CDATA out of it, wraps that in a TRAP
 * root, rewrites the numeric OID tags with xmlFixup and parses the result as a second document.
 * Fields are read from both documents through the XPath builders and getters at the bottom. The
 * trigger is looked up in the SNMP filter map, and only actions 1, 2 or 3 lead to a
 * CimProblemTable being built and forwarded. The m_connect flag, fixed in the constructor, gates
 * all of this.
 */
package com.evnolia.ars.crs.ih.nimbus;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.ih.cim.CimIH;
import com.evnolia.ars.crs.ih.cim.CimProblemTable;
import com.evnolia.ars.crs.ih.snmp.FilterMap;
import com.evnolia.ars.crs.ih.snmp.SnmpIH;
import com.evnolia.ars.http.HttpProcessThread;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.http.HttpXMLProvider;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.settings.StringSetting;
import com.hp.svctools.hpsim.HPSIMEndpoint;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public class NimbusEventXMLNotification implements HttpXMLProvider
{
	private static Logger				m_trace					= Trace.getTracer("TRACE_NIMBUSEVENT");

	/**
	 * Decided once in the constructor; when false, processHttp returns an empty response without
	 * reading the posted XML.
	 */
	private boolean						m_connect				= true;

	/**
	 * Names looked up either in the CIM document's PROPERTY entries or as child elements of the
	 * rebuilt TRAP document, depending on which XPath builder they are paired with.
	 */
	static final String					EVENTDETAILS			= "EventDetails";
	static final String					TRAPGENERICID			= "TRAP_GENERIC_ID";
	static final String					TRAPSPECIFICID			= "TRAP_SPECIFIC_ID";
	static final String					TRAPENTERPRISEID		= "TRAP_ENT_OID";
	static final String					DEVICENAME				= "DEVICE";
	static final String					DEVICEKEY				= "DEVICE_KEY";
	static final String					NOTICEID				= "NOTICE_ID";
	static final String					HOSTOSTYPE				= "DeviceOSType";
	static final String					SYSTEMNUMBER			= "SystemSerialNumber";
	static final String					SYSTEMIPS				= "IPAddresses";
	static final String					DEVICEHPSIMGUID			= "DeviceHPSIMGUID";

	public NimbusEventXMLNotification(HPSIMEndpoint hpsimEndpoint)
	{
		try
		{
			StringSetting nimbusConnect = null;
			nimbusConnect = new StringSetting("HPSIM_CONNECT", false, "yes");

			StringSetting nimbusIgnore = null;
			nimbusIgnore = new StringSetting("HPSIM_IGNORE", false, "no");

			// Forwarding is enabled only when HPSIM_CONNECT is "yes" and HPSIM_IGNORE is "no";
			// both default to those values, so with neither set m_connect is true.
			m_connect = (nimbusConnect == null || nimbusConnect.getStringValue().equals("yes")) && (nimbusIgnore == null || nimbusIgnore.getStringValue().equals("no"));
		}
		catch (ARSException e)
		{
			// If a setting cannot be built, m_connect keeps its initial value of true.
			SystemLog.error(e);
		}

		// Registers this instance as the handler for /eventNotification; each new instance
		// registers again under the same path.
		HttpProcessThread.registerURL("/eventNotification", this);
	}

	@Override
	public boolean isConfig()
	{
		return false;
	}

	@Override
	public HttpResponse processHttp(Hashtable<String, String> vars) throws Exception
	{
		// The non-XML entry point only answers with a content-type hint; events are handled solely
		// by the XML overload below.
		HttpResponse r = new HttpResponse();
		r.addLine("!!! -  Wrong content-type. Should use text/xml");
		return r;
	}

	@Override
	public void setPostStream(BufferedReader in) throws Exception
	{
	}

	@SuppressWarnings("unchecked")
	@Override
	public HttpResponse processHttp(Hashtable vars, String xmlDoc) throws Exception
	{
		HttpResponse r = new HttpResponse();

		if (m_connect)
		{
			// Runs before parsing because a tag name containing a space would make SAX reject the
			// whole document.
			xmlDoc = rawXMLFixup(xmlDoc);
			try
			{
				SAXBuilder saxBuilder = new SAXBuilder();
				// the posted document comes from the network: do not resolve external entities
				saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc = saxBuilder.build(new StringReader(xmlDoc));
				if (m_trace.isLoggable(Level.FINEST))
				{
					m_trace.finest(genXML(doc.getRootElement()));
				}

				// Unlike the trace above, this prints the parsed document to standard output on
				// every event.
				System.out.println(genXML(doc.getRootElement()));

				// The trap arrives as markup inside the EventDetails CDATA value; wrapping it in
				// <TRAP> gives it a single root, and a missing value yields just <TRAP></TRAP>.
				String xmlTrap = new StringBuilder("<TRAP>").append(getXpathCData(doc, buildCdataXpath(EVENTDETAILS))).append("</TRAP>").toString();
				// Tags named by a numeric OID are not legal XML names, so they are rewritten into
				// OID elements before the second parse.
				xmlTrap = xmlFixup(xmlTrap);
				Document trapdoc = saxBuilder.build(new StringReader(xmlTrap));

				if (m_trace.isLoggable(Level.FINEST))
					m_trace.finest(genXML(trapdoc.getRootElement()));

				String trapEnterpriseOID = getXpathTrapData(trapdoc, buildTrapXpath(TRAPENTERPRISEID));

				if (trapEnterpriseOID != null && trapEnterpriseOID.length() > 0) // throw away information trap
				{
					String trapGenericID = getXpathTrapData(trapdoc, buildTrapXpath(TRAPGENERICID));
					String trapSpecificID = getXpathTrapData(trapdoc, buildTrapXpath(TRAPSPECIFICID));

					// posEnterprise is the length of the enterprises prefix to cut. Example:
					// ".1.3.6.1.4.1.9999.5" gives 12 + 1 = 13, leaving "9999.5";
					// "1.3.6.1.4.1.9999.5" gives 12, which also skips the separating dot; the
					// ".iso" form cuts the symbolic prefix plus its trailing dot.
					int posEnterprise = 0;

					if (trapEnterpriseOID.startsWith(".iso"))
						posEnterprise = ("." + "iso.org.dod.internet.private.enterprises").length() + 1;
					else
					{
						posEnterprise = (".1.3.6.1.4.1").length();
						if (trapEnterpriseOID.charAt(0) == '.')
							posEnterprise++;
					}

					// This exact OID lies outside the enterprises prefix, so it is mapped to a
					// fixed key instead of being trimmed.
					if (trapEnterpriseOID.equals("1.3.6.1.3.94"))
						trapEnterpriseOID = "0.94";
					else
						trapEnterpriseOID = trapEnterpriseOID.substring(posEnterprise);

					// Example: enterprise "9999.5", generic 6 and specific 12 give
					// "snmp_trap_9999.5_6_12", the key used for both the filter action and the
					// enumeration data.
					String trigger = new StringBuilder("snmp_trap_").append(trapEnterpriseOID).append("_").append(trapGenericID).append("_").append(trapSpecificID).toString();
					FilterMap fm = SnmpIH.getFilterMap();
					String action = fm.getFilterAction(trigger);

					// Only actions "1", "2" and "3" are forwarded; any other value is logged as
					// rejected.
					if (action.equals("1") || action.equals("2") || action.equals("3"))
					{

						// Addresses, serial number, OS type and GUID come from the outer CIM
						// document, while the device name, key, notice id and varbinds come from
						// the trap document.
						String systemIPs[] = getXpathCDataArray(doc, buildCdataArrayXpath(SYSTEMIPS));
						String systemName = getXpathTrapData(trapdoc, buildTrapXpath(DEVICENAME));
						
						String deviceKey = getXpathTrapData(trapdoc, buildTrapXpath(DEVICEKEY));
						
						Date eventTimeStamp = null;
						
						String systemNumber = getXpathCData(doc, buildCdataXpath(SYSTEMNUMBER));
						String hostOSType = getXpathCData(doc, buildCdataXpath(HOSTOSTYPE));
						String problemSeverity = "";
						String hostHardwareType = "";
						String noticeID = getXpathTrapData(trapdoc, buildTrapXpath(NOTICEID));
						String hpsimGUID = getXpathCData(doc, buildCdataXpath(DEVICEHPSIMGUID));
						String timetick = "";
						String[] varbindData = getXpathTrapDataArray(trapdoc, buildTrapArrayXpath("OID"));

						m_trace.finest(trapGenericID);
						m_trace.finest(trapSpecificID);
						m_trace.finest(trapEnterpriseOID);
						for (String a : systemIPs)
							m_trace.finest(a);
						m_trace.finest(systemName);
						m_trace.finest(systemNumber);
						m_trace.finest(hostOSType);

						for (String a : varbindData)
							m_trace.finest(a);
						
						CimProblemTable t = new CimProblemTable();
						t.addHostID(systemName, systemIPs);
						
						t.put("HOST_OS_TYPE", hostOSType);
						t.put("HARDWARE_OR_SOFTWARE", "HW");
						t.put("HPSIM_DEVICE_KEY", deviceKey);
						t.put("HPSIM_DEVICE_GUID", hpsimGUID);

						Message m = t.createCimProblemMsg(fm, noticeID, timetick, trigger);
						String messageId = t.gets("MESSAGE_ID");
						t.put("ROUTE_ACTION", action);

						{
							// Varbind values are first relabelled through the trigger's
							// enumeration data and hex-decoded before being added.
							t.addVarbinds(translateHPSIMVarbinds(varbindData, fm.getEnumerationData(trigger)));
							CimIH.m_SnmpIH.forwardSnmpMessage(m);
							// The log names the first address, or nothing when the event listed
							// none.
							SystemLog.info(messageId, new StringBuilder("HPSIM Trap ID=").append(noticeID).append(" placed on queue: ").append(trigger).append(" from ").append(systemName).append("\\").append(systemIPs.length > 0 ? systemIPs[0] : "").toString());
						}

					}
					else
						SystemLog.info(new StringBuilder("rejected: ").append(trigger).append(", cause: not actionable ").toString());

				}
				else
					m_trace.finest("HPSIM event ignored");
			}
			catch (Exception e)
			{
				SystemLog.error(e); // log the error together with the raw xml
				SystemLog.error(xmlDoc);
			}
		}

		// Parsing or forwarding failures are only logged, so the sender gets the same empty
		// response either way.
		return r;
	}

	/**
	 * Rewrites varbindData in place and returns the same array. Each entry is "oid=value"; entries
	 * without exactly one '=' are left as they are.
	 */
	private String[] translateHPSIMVarbinds(String[] varbindData, Hashtable<String, Hashtable<String, String>> enumerationData)
	{
		// replace specific OID from enumerationData table
		Enumeration<String> edataKeys = enumerationData.keys();
		// For each enumerated OID, only the first varbind whose text starts with it is checked; a
		// value with no label in the table keeps its raw text.
		while (edataKeys.hasMoreElements())
		{
			String oid = edataKeys.nextElement();
			for (int i = 0; i < varbindData.length; i++)
			{
				String s = varbindData[i];
				if (s.startsWith(oid))
				{
					Hashtable<String, String> ht = enumerationData.get(oid);
					String varbind[] = s.split("=");
					if (varbind.length == 2)
					{
						String label = ht.get(varbind[1]);
						if (label != null)
							varbindData[i] = new String(varbind[0] + "=" + label);
					}
					break;
				}
			}
		}

		// convert binary string
		for (int i = 0; i < varbindData.length; i++)
		{
			StringBuffer sb = null;
			String s = varbindData[i];
			String varbind[] = s.split("=");

			if (varbind.length == 2)
			{
				// A value starting with '%' is read as %-separated hex octets. Example:
				// "1.2.3=%A%ff" splits into "", "A" and "ff" and becomes "1.2.3=0x0aff", because a
				// single-digit octet is padded to two digits.
				if (varbind[1].indexOf('%') == 0)
				{
					sb = new StringBuffer("0x");
					String[] octets = varbind[1].split("%");
					for (int j = 1; j < octets.length; j++)
					{
						String octet = octets[j];
						try
						{
							String hex = Long.toHexString(Long.parseLong(octet, 16));
							if (hex.length() == 1) hex = "0"+hex;
							sb.append(hex);
						}
						catch(Exception e)
						{
							// An octet that does not parse as hex, including an empty one from
							// "%%", leaves the whole varbind unchanged.
							sb = null;
							break;
						}
					}
				}// integer void or string
			}
			if (sb != null) varbindData[i] = new String(varbind[0] + "=" + sb.toString());
		}

		return varbindData;
	}

	/**
	 * Turns elements named by an OID, such as <1.2.3>abc</1.2.3>, into <OID
	 * name="1.2.3">abc</OID>. Splitting on "<1" leaves each OID element at the front of a piece;
	 * the first piece begins with "<TRAP>" and is copied as is.
	 */
	private static String xmlFixup(String xml)
	{
		StringBuffer work = new StringBuffer();
		String[] parts = xml.split("<1");
		for (String part : parts)
		{
			if (part.charAt(0) == '<')
				work.append(part);
			else
			{
				work.append("<OID name=\"1");
				int i = part.indexOf('>');
				work.append(part.substring(0, i));
				work.append("\">");
				part = part.substring(i + 1);

				// The closing tag is found as "</1" after the value, and everything past its '>'
				// is copied, which keeps any markup up to the next OID tag.
				i = part.indexOf("</1");
				work.append(part.substring(0, i));
				work.append("</OID>");

				i = part.indexOf('>', i);
				work.append(part.substring(i + 1));
			}
		}
		return work.toString();
	}

	/**
	 * Joins the tag name "Discovered Date", whose space would end the element name, so the
	 * document can be parsed.
	 */
	private static String rawXMLFixup(String xmlDoc)
	{
		xmlDoc = xmlDoc.replace("<Discovered Date", "<DiscoveredDate");
		xmlDoc = xmlDoc.replace("</Discovered Date", "</DiscoveredDate");
		return xmlDoc;
	}

	/**
	 * Writes the element pretty-printed with a four-space indent and a trailing newline; does
	 * nothing if either argument is null.
	 */
	public static void genXML(PrintStream stream, Element jdomElement)
	{
		if (stream != null && jdomElement != null)
		{
			Format f = Format.getPrettyFormat();
			f.setIndent("    ");
			stream.append((new XMLOutputter(f)).outputString(jdomElement));
			stream.append("\n");
			stream.flush();
		}
	}

	/**
	 * Produces the same text as the stream variant but returns it as a string; a null element
	 * gives an empty string.
	 */
	public static String genXML(Element jdomElement)
	{
		StringWriter sw = new StringWriter();

		if (jdomElement != null)
		{
			Format f = Format.getPrettyFormat();
			f.setIndent("    ");
			sw.append((new XMLOutputter(f)).outputString(jdomElement));
			sw.append("\n");
			sw.flush();
		}
		return sw.toString();
	}

	/**
	 * Returns the text of the single CDATA node the XPath selects, or "" when nothing matches, the
	 * text is blank, or the expression fails. The node must be a CDATA section; another node type
	 * raises a ClassCastException, which is not caught here.
	 */
	private static String getXpathCData(Document sidDoc, String sxpath)
	{
		String rval = "";

		try
		{
			XPath x = XPath.newInstance(sxpath);
			CDATA a = (CDATA) x.selectSingleNode(sidDoc);
			if (a != null)
			{
				String value = a.getText();
				if (value != null && value.trim().length() > 0)
					rval = value;
			}
		}
		catch (JDOMException e)
		{
			SystemLog.error(e);
		}

		return rval;
	}

	/**
	 * Collects every selected CDATA value. The array is sized by the number of matches, but blank
	 * values are skipped, so unused slots at the end stay null; on an XPath error it returns null.
	 */
	@SuppressWarnings("unchecked")
	private static String[] getXpathCDataArray(Document sidDoc, String sxpath)
	{
		String[] rval = null;

		try
		{
			XPath x = XPath.newInstance(sxpath);
			List<CDATA> la = (List<CDATA>) x.selectNodes(sidDoc);

			rval = new String[la.size()];
			int i = 0;
			for (CDATA a : la)
			{
				String value = a.getText();
				if (value != null && value.trim().length() > 0)
					rval[i++] = value;
			}
		}
		catch (JDOMException e)
		{
			SystemLog.error(e);
		}

		return rval;
	}

	/**
	 * Like getXpathCData but for the trap document, where values are ordinary text nodes; a CDATA
	 * section also passes the Text cast.
	 */
	private static String getXpathTrapData(Document trapDoc, String sxpath)
	{
		String rval = "";

		try
		{
			XPath x = XPath.newInstance(sxpath);
			Text a = (Text) x.selectSingleNode(trapDoc);
			if (a != null)
			{
				String value = a.getText();
				if (value != null && value.trim().length() > 0)
					rval = value;
			}
		}
		catch (JDOMException e)
		{
			SystemLog.error(e);
		}

		return rval;
	}

	/**
	 * Turns each selected element into "name=value" using its name attribute, which for OID
	 * elements is the OID written by xmlFixup. A missing attribute gives "null=..." and missing
	 * text gives an empty value; returns null if the XPath fails.
	 */
	@SuppressWarnings("unchecked")
	private static String[] getXpathTrapDataArray(Document trapDoc, String sxpath)
	{
		String[] rval = null;

		try
		{
			XPath x = XPath.newInstance(sxpath);
			List<Element> la = (List<Element>) x.selectNodes(trapDoc);

			rval = new String[la.size()];
			int i = 0;
			for (Element a : la)
			{
				if (a != null)
				{
					String name = a.getAttributeValue("name");
					String value = a.getText();

					if (value == null) value = "";

					rval[i++] = new StringBuilder(String.valueOf(name)).append("=").append(value).toString();
				}
			}
		}
		catch (JDOMException e)
		{
			SystemLog.error(e);
		}

		return rval;
	}

	/**
	 * Example: buildCdataXpath("DeviceOSType") selects the text of VALUE under the PROPERTY whose
	 * NAME attribute is DeviceOSType.
	 */
	public static String buildCdataXpath(String objectName)
	{
		return new StringBuilder("/CIM/MESSAGE/SIMPLEEXPREQ/EXPMETHODCALL/EXPPARAMVALUE/INSTANCE/PROPERTY[attribute::NAME=\"").append(objectName).append("\"]/VALUE/text()").toString();
	}

	/**
	 * Selects every VALUE inside the VALUE.ARRAY of the named PROPERTY.ARRAY, as used for the
	 * device's list of addresses.
	 */
	public static String buildCdataArrayXpath(String objectName)
	{
		return new StringBuilder("/CIM/MESSAGE/SIMPLEEXPREQ/EXPMETHODCALL/EXPPARAMVALUE/INSTANCE/PROPERTY.ARRAY[attribute::NAME=\"").append(objectName).append("\"]/VALUE.ARRAY/VALUE/text()").toString();
	}

	/**
	 * Selects the elements themselves rather than their text, so getXpathTrapDataArray can read
	 * their name attribute.
	 */
	public static String buildTrapArrayXpath(String objectName)
	{
		return new StringBuilder("/TRAP/").append(objectName).toString();
	}

	public static String buildTrapXpath(String objectName)
	{
		return new StringBuilder("/TRAP/").append(objectName).append("/text()").toString();
	}

	@Override
	public void clean() throws Exception
	{
	}

}

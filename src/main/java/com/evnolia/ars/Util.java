package com.evnolia.ars;

import com.evnolia.ars.crs.MessageTable;
import com.evnolia.ars.crs.managedentities.OsemManagedEntity;
import com.evnolia.ars.logging.SystemLog;
import com.hp.svctools.managedentities.ManagedEntity;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Static helpers shared by the service: host names and addresses, string tests, filters and the
 * HP_OOSIdentifiers element of a message.
 */
public class Util
{
  public static final String CSID = "HP_OOSIdentifiers";
  public static final String CSID_PROPERTY = "Property";
  public static final String CSID_NAME = "name";
  public static final String CSID_VALUE = "value";
  public static final String CSID_UID = "MANAGED_ENTITY_UID";

  // message table fields that identify the object of service
  private static final String[] s_csidFields = { "SYSTEM_NAME", "SYSTEM_FQDN", "SYSTEM_IP", "MAC_ADDRESS",
    "SYSTEM_NUMBER", "PRODUCTID", "DEVICE_SERIAL_NUMBER", "DEVICE_PRODUCTID" };

  private static final Pattern s_ip = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

  // ---------------------------------------------------------------------------------------------
  // addresses and host names

  /**
   * True if the address (or name) belongs to an interface of this machine, loopback included.
   */
  public static boolean isMyIP(String ip)
  {
    boolean rval = false;
    if (validString(ip) != null)
    {
      try
      {
        InetAddress a = InetAddress.getByName(ip.trim());
        rval = a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null;
      }
      catch (IOException e)
      {
        SystemLog.error(e);
      }
    }
    return rval;
  }

  /**
   * Dotted-quad test, each part 0..255.
   */
  public static boolean isIp(String s)
  {
    if (s == null || !s_ip.matcher(s.trim()).matches())
      return false;
    for (String part : s.trim().split("\\."))
    {
      if (Integer.parseInt(part) > 255)
        return false;
    }
    return true;
  }

  /**
   * A name holding a dot that is not an IP address.
   */
  public static boolean isFQDN(String s)
  {
    return s != null && s.trim().indexOf('.') > 0 && !isIp(s);
  }

  /**
   * Sort key of an IP address: "10.1.2.3" gives "010.001.002.003". Anything else is returned as
   * is, null as "".
   */
  public static String zeroFillIp(String ip)
  {
    if (!isIp(ip))
      return ip == null ? "" : ip;
    String[] parts = ip.trim().split("\\.");
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts.length; i++)
    {
      if (i > 0)
        sb.append('.');
      sb.append(String.format("%03d", Integer.parseInt(parts[i])));
    }
    return sb.toString();
  }

  /**
   * Short host name: the text before the first dot. An IP address is reverse resolved first; one
   * that does not resolve is returned as given.
   */
  public static String getMachineName(String nameOrIp)
  {
    if (nameOrIp == null)
      return null;
    String name = nameOrIp.trim();
    if (isIp(name))
    {
      try
      {
        name = InetAddress.getByName(name).getHostName();
      }
      catch (UnknownHostException e)
      {
        SystemLog.error(e);
      }
      if (isIp(name))
        return nameOrIp;
    }
    int dot = name.indexOf('.');
    return dot > 0 ? name.substring(0, dot) : name;
  }

  /**
   * "localhost" becomes this host's name and a 127.x address its real address; other values, and
   * null, are returned unchanged.
   */
  public static String resolveLocalHost(String value)
  {
    String rval = value;
    if (value != null)
    {
      String v = value.trim();
      try
      {
        if (v.equalsIgnoreCase("localhost"))
          rval = InetAddress.getLocalHost().getHostName();
        else if (isIp(v) && v.startsWith("127."))
          rval = getLocalAddress().getHostAddress();
      }
      catch (IOException e)
      {
        SystemLog.error(e);
      }
    }
    return rval;
  }

  // the local host address, or the first non-loopback IPv4 interface address when it is loopback
  private static InetAddress getLocalAddress() throws IOException
  {
    InetAddress rval = InetAddress.getLocalHost();
    if (rval.isLoopbackAddress())
    {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
      {
        if (!ni.isUp() || ni.isLoopback())
          continue;
        for (InetAddress a : Collections.list(ni.getInetAddresses()))
        {
          if (a.getAddress().length == 4 && !a.isLoopbackAddress() && !a.isLinkLocalAddress())
            return a;
        }
      }
    }
    return rval;
  }

  /**
   * The address of the local interface sharing the longest address prefix with dest. Loopback and
   * link-local addresses are used only for a destination of the same kind. A null or blank dest,
   * or no candidate, gives the local host.
   */
  public static InetAddress getAppropriateInterface(String dest) throws IOException
  {
    InetAddress rval = null;
    if (validString(dest) != null)
    {
      InetAddress target = InetAddress.getByName(dest.trim());
      byte[] t = target.getAddress();
      int best = -1;
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
      {
        if (!ni.isUp())
          continue;
        for (InetAddress a : Collections.list(ni.getInetAddresses()))
        {
          byte[] b = a.getAddress();
          if (b.length != t.length || a.isLoopbackAddress() != target.isLoopbackAddress()
              || a.isLinkLocalAddress() != target.isLinkLocalAddress())
            continue;
          int bits = commonBits(b, t);
          if (bits > best)
          {
            best = bits;
            rval = a;
          }
        }
      }
    }
    return rval == null ? InetAddress.getLocalHost() : rval;
  }

  // number of leading bits a and b share
  private static int commonBits(byte[] a, byte[] b)
  {
    int bits = 0;
    for (int i = 0; i < a.length; i++)
    {
      int x = (a[i] ^ b[i]) & 0xff;
      if (x != 0)
        return bits + Integer.numberOfLeadingZeros(x) - 24;
      bits += 8;
    }
    return bits;
  }

  /**
   * Host part of a URL by URL_OPTIONS index: 0 IP, 1 machine name, 2 FQDN else IP, 3 FQDN else
   * machine name. A missing machine name falls back to the IP.
   */
  public static String getURLMachineName(int option, String fqdn, String name, String ip)
  {
    String rval = ip;
    if (option == 2 && isFQDN(fqdn))
      rval = fqdn;
    else if (option == 3 && isFQDN(fqdn))
      rval = fqdn;
    else if ((option == 1 || option == 3) && validString(name) != null)
      rval = name;
    return rval;
  }

  /**
   * systemName@domain, the domain being the SMTP server name less its first label. An IP address
   * is reverse resolved first; one that does not resolve is used as a domain literal.
   */
  public static String formEmailFromAddress(String systemName, String smtpServer)
  {
    String domain = smtpServer == null ? "" : smtpServer.trim();
    if (isIp(domain))
    {
      try
      {
        domain = InetAddress.getByName(domain).getCanonicalHostName();
      }
      catch (UnknownHostException e)
      {
        SystemLog.error(e);
      }
    }
    if (isIp(domain))
      domain = "[" + domain + "]";
    else if (domain.indexOf('.') > 0)
      domain = domain.substring(domain.indexOf('.') + 1);
    return systemName + "@" + domain;
  }

  /**
   * Not null, not blank and not "(none)".
   */
  public static boolean isValidServerName(String name)
  {
    return validString(name) != null && !name.trim().equals("(none)");
  }

  /**
   * Maps the textual enterprise OID prefix to its numeric form.
   */
  public static String translateVendorOid(String oid)
  {
    if (oid == null)
      return null;
    return oid.replace(ARSdefs.ENTERPRISE_OID_PREFIX, ARSdefs.ENTERPRISE_NUMERIC_OID_PREFIX);
  }

  // ---------------------------------------------------------------------------------------------
  // strings

  /**
   * null if null or blank, else the trimmed string.
   */
  public static String validString(String s)
  {
    if (s == null || s.trim().length() == 0)
      return null;
    return s.trim();
  }

  public static boolean isValidString(String s)
  {
    return validString(s) != null;
  }

  /**
   * Not null, not blank and not the placeholder "unknown" (any case).
   */
  public static boolean defined(String s)
  {
    return validString(s) != null && !s.trim().equalsIgnoreCase("unknown");
  }

  /**
   * Index of value in values ignoring case; 0 when absent or null.
   */
  public static int getEnumIndex(String[] values, String value)
  {
    if (value != null && values != null)
    {
      for (int i = 0; i < values.length; i++)
      {
        if (value.trim().equalsIgnoreCase(values[i]))
          return i;
      }
    }
    return 0;
  }

  /**
   * Filter test: a null or blank filter passes everything. Otherwise the value must contain the
   * filter text, ignoring case, where '*' stands for any run of characters and '?' for one. A null
   * value never passes a non-empty filter.
   */
  public static boolean match(String filter, String value)
  {
    String f = validString(filter);
    if (f == null)
      return true;
    if (value == null)
      return false;
    StringBuilder regex = new StringBuilder();
    StringBuilder literal = new StringBuilder();
    for (int i = 0; i < f.length(); i++)
    {
      char c = f.charAt(i);
      if (c == '*' || c == '?')
      {
        if (literal.length() > 0)
          regex.append(Pattern.quote(literal.toString()));
        literal.setLength(0);
        regex.append(c == '*' ? ".*" : ".");
      }
      else
        literal.append(c);
    }
    if (literal.length() > 0)
      regex.append(Pattern.quote(literal.toString()));
    int flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL;
    return Pattern.compile(regex.toString(), flags).matcher(value).find();
  }

  /**
   * Splits "name;phone;email" into FIRST, LAST, PHONE and EMAIL. The last word of the name is LAST,
   * the words before it FIRST; a one-word name gives LAST only. Blank parts and the text "null" are
   * left out.
   */
  public static Hashtable<String, String> getContactData(String contact)
  {
    Hashtable<String, String> rval = new Hashtable<String, String>();
    String[] parts = contact == null ? new String[0] : contact.split(";", -1);
    String name = contactPart(parts, 0);
    if (name != null)
    {
      int i = name.length() - 1;
      while (i >= 0 && !Character.isWhitespace(name.charAt(i)))
        i--;
      if (i >= 0)
        rval.put("FIRST", name.substring(0, i).trim());
      rval.put("LAST", name.substring(i + 1));
    }
    String phone = contactPart(parts, 1);
    if (phone != null)
      rval.put("PHONE", phone);
    String email = contactPart(parts, 2);
    if (email != null)
      rval.put("EMAIL", email);
    return rval;
  }

  private static String contactPart(String[] parts, int index)
  {
    String rval = index < parts.length ? validString(parts[index]) : null;
    return "null".equals(rval) ? null : rval;
  }

  /**
   * java.util.Properties escaping of a value: backslash, tab, line ends, form feed, '=', ':', '#',
   * '!', a leading space (every space with escapeSpace) and characters outside printable ASCII as
   * \\uXXXX.
   */
  public static String saveConvert(String s, boolean escapeSpace)
  {
    StringBuilder sb = new StringBuilder(s.length() * 2);
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case ' ':
          sb.append(i == 0 || escapeSpace ? "\\ " : " ");
          break;
        case '\t':
          sb.append("\\t");
          break;
        case '\n':
          sb.append("\\n");
          break;
        case '\r':
          sb.append("\\r");
          break;
        case '\f':
          sb.append("\\f");
          break;
        case '\\': case '=': case ':': case '#': case '!':
          sb.append('\\').append(c);
          break;
        default:
          if (c < 0x20 || c > 0x7e)
            sb.append(String.format("\\u%04X", (int) c));
          else
            sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Debug text of bytes: hex pairs when hex is true, else the characters with non-printable bytes
   * shown as '.'.
   */
  public static String getString(byte[] data, boolean hex)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; data != null && i < data.length; i++)
    {
      int b = data[i] & 0xff;
      if (hex)
        sb.append(i > 0 ? " " : "").append(String.format("%02X", b));
      else
        sb.append(b < 0x20 || b > 0x7e ? '.' : (char) b);
    }
    return sb.toString();
  }

  /**
   * Host GMT offset as "GMT+hh:mm"; the current daylight saving is added only when daylight is
   * true.
   */
  public static String getHostTZOffset(boolean daylight)
  {
    TimeZone tz = TimeZone.getDefault();
    int offset = tz.getRawOffset();
    if (daylight && tz.inDaylightTime(new Date()))
      offset += tz.getDSTSavings();
    int minutes = Math.abs(offset) / cron.MILLISECONDS_PER_MINUTE;
    return String.format("GMT%c%02d:%02d", offset < 0 ? '-' : '+', minutes / 60, minutes % 60);
  }

  // ---------------------------------------------------------------------------------------------
  // files

  /**
   * Copies src over dest keeping its attributes; a failure is logged.
   */
  public static void copyfile(File dest, File src)
  {
    try
    {
      Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.COPY_ATTRIBUTES);
    }
    catch (IOException e)
    {
      SystemLog.error(e);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // HP_OOSIdentifiers element: one Property (name, value) child per identifier

  /**
   * Builds the identifier element from the identifying fields present in the table.
   */
  public static Element getCSID(MessageTable t)
  {
    Element sid = new Element(CSID);
    for (String field : s_csidFields)
      setCSIDProperty(sid, field, t.get(field));
    return sid;
  }

  /**
   * Adds, or replaces, the identifiers the managed entity holds.
   */
  public static void updateCSID(Element sid, OsemManagedEntity ms)
  {
    if (sid == null || ms == null)
      return;
    setCSIDProperty(sid, CSID_UID, ms.getUID());
    setCSIDProperty(sid, ManagedEntity.NAME, ms.getName());
    setCSIDProperty(sid, ManagedEntity.TYPE, ms.getType());
    setCSIDProperty(sid, ManagedEntity.ENTERED_SERIAL, ms.get(ManagedEntity.ENTERED_SERIAL));
    setCSIDProperty(sid, ManagedEntity.ENTERED_PRODUCTID, ms.get(ManagedEntity.ENTERED_PRODUCTID));
  }

  // a blank value adds nothing and keeps any earlier one
  private static void setCSIDProperty(Element sid, String name, String value)
  {
    value = validString(value);
    if (value == null)
      return;
    for (Object o : sid.getChildren(CSID_PROPERTY))
    {
      Element p = (Element) o;
      if (name.equals(p.getAttributeValue(CSID_NAME)))
      {
        p.setAttribute(CSID_VALUE, value);
        return;
      }
    }
    sid.addContent(new Element(CSID_PROPERTY).setAttribute(CSID_NAME, name).setAttribute(CSID_VALUE, value));
  }

  /**
   * Writes the element on one line inside the message root element; nothing when sid is null.
   */
  public static void genCSID(PrintWriter stream, Element sid)
  {
    if (sid == null)
      return;
    try
    {
      stream.write("\t");
      new XMLOutputter(Format.getRawFormat()).output(sid, stream);
      stream.write("\r\n");
    }
    catch (IOException e)
    {
      SystemLog.error(e);
    }
  }
}

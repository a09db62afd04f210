package com.evnolia.ars;

/**
 * Escaping of text placed in XML element content or attribute values.
 */
public class XMLdata
{
  private static final String[] s_chars = { "&", "<", ">", "\"", "'" };
  private static final String[] s_entities = { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" };

  /**
   * Replaces & < > " ' by their predefined entities. null gives null.
   */
  public static String encode(String text)
  {
    if (text == null)
      return null;
    StringBuilder sb = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      int n = "&<>\"'".indexOf(c);
      if (n < 0)
        sb.append(c);
      else
        sb.append(s_entities[n]);
    }
    return sb.toString();
  }

  /**
   * Reverses encode in one pass, so "&amp;lt;" gives "&lt;". Any other '&' text is kept as is.
   * null gives null.
   */
  public static String decode(String text)
  {
    if (text == null || text.indexOf('&') < 0)
      return text;
    StringBuilder sb = new StringBuilder(text.length());
    int i = 0;
    while (i < text.length())
    {
      int n = -1;
      if (text.charAt(i) == '&')
      {
        for (int e = 0; e < s_entities.length && n < 0; e++)
        {
          if (text.startsWith(s_entities[e], i))
            n = e;
        }
      }
      if (n < 0)
      {
        sb.append(text.charAt(i));
        i++;
      }
      else
      {
        sb.append(s_chars[n]);
        i += s_entities[n].length();
      }
    }
    return sb.toString();
  }
}

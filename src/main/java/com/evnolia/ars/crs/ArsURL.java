/*
 * Splits a URL string into scheme, host, port and '+'-separated arguments by recording delimiter
 * positions once in the constructor and cutting substrings on request. Arguments after the first
 * '?' are tokenized lazily and cached. getFirstArgMatch compares those arguments, after vendor OID
 * translation, against candidate strings, either literally or as attribute=value pairs with
 * dotted-prefix attribute matching.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.Util;

import java.util.StringTokenizer;

public class ArsURL {

     public ArsURL(String url)
     {
          m_url = url;
          m_protocolIndex = m_url.indexOf("://");
          m_hostIndex = m_url.indexOf("/", m_protocolIndex + 3);
          m_portIndex = m_url.indexOf(":", m_protocolIndex + 3);
          if (m_hostIndex >= 0 && m_portIndex > m_hostIndex)
               m_portIndex = -1;
          m_argumentIndex = m_url.indexOf("?");
     }

     public String getContent()
     {
          return(m_url);
     }

     public String getHost()
     {
          if (m_protocolIndex < 0 || m_hostIndex <0)
               return (null);
          return(m_url.substring(m_protocolIndex + 3,
               m_portIndex > 0 ? m_portIndex : m_hostIndex));
     }

     public int getPort()
     {
          if (m_protocolIndex < 0 || m_portIndex <0 || m_hostIndex < 0)
               return (-1);
          // In the example above this parses "8080"; a non-numeric port makes parseInt throw
          // NumberFormatException.
          return(Integer.parseInt(m_url.substring(m_portIndex + 1, m_hostIndex)));
     }

     public String getProtocol()
     {
          // A missing scheme gives an empty string rather than null.
          return (m_protocolIndex > 0 ? m_url.substring(0, m_protocolIndex) : "");
     }

     public String[] getArguments()
     {
          if (m_arguments == null)
               ParseArguments();
          return (m_arguments);
     }

     public int getArgumentCount()
     {
          if (m_arguments == null)
               ParseArguments();
          return(m_arguments.length);
     }

     /**
      * Returns the index of the first candidate string that equals a plain argument, or the index
      * of the argument whose attribute and value both match a pair; -2 means some attribute
      * matched but no value did, -1 means no match, no candidates or no arguments.
      */
     public int getFirstArgMatch(String[] strings)
     {
          int oidMatch = -1;
          if (strings.length == 0)
               return (-1);
          if (m_arguments == null)
               ParseArguments();
          if (m_arguments.length == 0)
               return(-1);

          // The outer loop stops after any candidate that produced a -2 attribute match, so later
          // candidates are not tried.
          for (int stringIndex = 0; stringIndex < strings.length && oidMatch == -1; stringIndex++)
          for (int argIndex = 0; argIndex < m_arguments.length; argIndex++)
          {
               if (strings[stringIndex] != null)
               {
                    String argument = Util.translateVendorOid(m_arguments[argIndex]);
                    int x = argument.indexOf('x');
                    if (x < 0)
                    {
                         if (argument.equals(strings[stringIndex].trim()))
                              return(stringIndex);
                    }
                    else
                    {
                         StringTokenizer argPair = new StringTokenizer(argument, "=");
                         StringTokenizer stringPair = new StringTokenizer(strings[stringIndex], "=");
                         if (argPair.hasMoreElements())
                         {
                              String argAttrib = argPair.nextToken().substring(0, x-1);
                              if (stringPair.hasMoreElements())
                              {
                                   String stringAttrib = stringPair.nextToken();
                                   if (argPair.hasMoreElements())
                                   {
                                        String argValue = argPair.nextToken();
                                        if (stringPair.hasMoreElements())
                                        {
                                             String stringValue = stringPair.nextToken();
                                             if (stringAttrib.startsWith(argAttrib) &&
                                                  (argAttrib.length() == stringAttrib.length() || stringAttrib.charAt(argAttrib.length())=='.'))
                                             {
                                                  oidMatch = -2;
                                                  if (stringValue.equals(argValue))
                                                       return (argIndex);
                                             }
                                        }
                                   }
                              }
                         }
                    }
               }
          }
          return(oidMatch);
     }

     private void ParseArguments()
     {
          if (m_argumentIndex < 0)
          {
               m_arguments = new String[0];
               return;
          }

          String arguments = m_url.substring(m_argumentIndex + 1);
          if (arguments.trim().equals(""))
          {
               m_arguments = new String[0];
               return;
          }
          // StringTokenizer skips empty tokens, so "a++b" yields two arguments, not three.
          StringTokenizer tok = new StringTokenizer(arguments, "+");
          m_arguments = new String[tok.countTokens()];
          int index = 0;
          while (tok.hasMoreTokens())
               m_arguments[index++] = tok.nextToken();
     }


     private String m_url;
     private int m_protocolIndex;
     private int m_hostIndex;
     private int m_portIndex;
     private int m_argumentIndex;


     // string tokens
     private String[] m_arguments;
}

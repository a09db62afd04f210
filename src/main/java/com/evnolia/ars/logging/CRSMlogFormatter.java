/*
 * Formats each record as timestamp, level and tab, then the message flattened onto one line with
 * stack frames broken back onto indented lines, ending with CRLF. For fine-level messages, or when
 * m_logWho is set, a second indented line names the caller found by walking the current stack.
 */
package com.evnolia.ars.logging;

import com.evnolia.ars.ARSdate;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class CRSMlogFormatter extends Formatter
{

  public String format(LogRecord r)
  {
	  ARSdate d = new ARSdate(new Date(r.getMillis()));
    Level l = r.getLevel();

	  StringBuffer b = new StringBuffer(d.toFormatted());
        b.append(new StringBuilder(" ").append(l.getLocalizedName()).append("\t").toString());

        String message = r.getMessage();

        // Line breaks followed by a tab are replaced first so the tab goes too. For example,
        // x\r\n\tat com.a becomes x at com.a, and the frame break is added back below.
        message = message.replaceAll("\r\n\t", " ");
        message = message.replaceAll("\r\n", " ");
        message = message.replaceAll("\n", " ");
        message = message.replaceAll("\r", " ");

        message = message.replaceAll("at org.","\r\n\t\t\t\t\tat org.");
        message = message.replaceAll("at com.","\r\n\t\t\t\t\tat com.");
        message = message.replaceAll("at java.","\r\n\t\t\t\t\tat java.");
        message = message.replaceAll("at sun.","\r\n\t\t\t\t\tat sun.");

        String mn = getMethodName();
        if(mn!=null && mn.length()>0)
        {
			b.append(new StringBuilder(" ").append(message).append(TER).append("\t\t\t\t\t").append(mn).append(TER).toString());
        }
        else
        {
            b.append(new StringBuilder(" ").append(message).append(TER).toString());
        }
  
  	  return(b.toString());
  }

  /**
   * Frames before the first Logger frame belong to the handler and formatter. Past it, Logger
   * frames are skipped while noting whether one is a fine, finer or finest call, and the first
   * other frame outside SystemLog and not named traceLog is the caller. If no Logger frame is
   * found, the result is empty or null.
   */
  private String getMethodName()
  {
    String methodName = "";

    boolean trace = false;

    StackTraceElement[] stack = new Throwable().getStackTrace();

    int ix=0;
    for(ix=0;ix<stack.length;ix++)
    {
      StackTraceElement frame = stack[ix];
      String cname = frame.getClassName();
      
      if(cname.equals("java.util.logging.Logger"))
      {
        break;
      }
    }

    for(;ix<stack.length;ix++)
    {
      StackTraceElement frame = stack[ix];
      String cname = frame.getClassName();
      if(!cname.equals("java.util.logging.Logger"))
      {
        String name = frame.getMethodName();
        String className = frame.getClassName();

        if(!name.equals("traceLog") && 
            !className.equals("com.evnolia.ars.logging.SystemLog"))
        {
            methodName = className+"."+name+"("+frame.getLineNumber()+")";
            break;
        }
      }
      else
      {
          if(frame.getMethodName().startsWith("fine"))
            trace = true;
      }
    }

    // the caller is logged only for fine-level messages or when m_logWho is set
    if(!trace && !m_logWho)
        methodName = null;

    return(methodName);
  }

  // when true, the calling method is logged for every message
  private static boolean m_logWho=false;
  
  private static String TER = "\r\n";
}

package com.evnolia.ars.http;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Send a response with the exception stack trace
 */
public class HttpExceptionResponse extends com.evnolia.ars.http.HttpResponse {
  /**
   * Construction using exception
   * @param errMsg the error message
   * @param e the Exception whose stack trace will be send in the response
   */
  public HttpExceptionResponse(String errMsg, Throwable e) {
    this.addLine("<HTML><HEAD><TITLE>" + errMsg + "</TITLE></HEAD>");
    this.addLine("<BODY><H1>" + errMsg + "</H1>");
    if (e != null)
      this.addLine(e.toString());
    m_e = e;
  }
  
  /** one arg construction */
  public HttpExceptionResponse(String errMsg) { this(errMsg, null); } 
  
  /** Storage for exception */
  Throwable m_e;
  
  /** 
   * Write the content for this response
   * The content consists of the Exception's stack trace. 
   *
   */
    
  public void writeContent(OutputStream outStream) {
    // The base content is written first, so the stack trace and the closing body and html tags
    // always follow it.
    super.writeContent(outStream);
    PrintWriter out = new PrintWriter (new OutputStreamWriter(outStream));
    out.println("<pre>");
    if (m_e != null)
      m_e.printStackTrace( out );
    out.println("</pre>");
    out.println("</body></html>");
    // The PrintWriter buffers, so it is flushed here; it is not closed, which leaves outStream
    // open for the caller.
    out.flush();
  }
}

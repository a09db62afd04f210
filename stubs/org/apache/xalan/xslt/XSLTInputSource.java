/*
 * Stand-in for the Xalan 1 class org.apache.xalan.xslt.XSLTInputSource (Xalan 1 is not served by
 * any registry): a document or stylesheet to read, from a stream, a reader or a system id (URL).
 */
package org.apache.xalan.xslt;

import java.io.InputStream;
import java.io.Reader;
import javax.xml.transform.stream.StreamSource;

public class XSLTInputSource
{
  StreamSource m_source;

  public XSLTInputSource(InputStream in)
  {
    m_source = new StreamSource(in);
  }

  public XSLTInputSource(String systemId)
  {
    m_source = new StreamSource(systemId);
  }

  public XSLTInputSource(Reader reader)
  {
    m_source = new StreamSource(reader);
  }
}

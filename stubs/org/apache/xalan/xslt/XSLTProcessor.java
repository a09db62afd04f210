/*
 * Stand-in for the Xalan 1 processor org.apache.xalan.xslt.XSLTProcessor (Xalan 1 is not served by
 * any registry): applies a stylesheet to a document through javax.xml.transform.
 */
package org.apache.xalan.xslt;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import org.xml.sax.SAXException;

public class XSLTProcessor
{
  private TransformerFactory m_factory = TransformerFactory.newInstance();

  public void process(XSLTInputSource xml, XSLTInputSource xsl, XSLTResultTarget out) throws SAXException
  {
    try
    {
      m_factory.newTransformer(xsl.m_source).transform(xml.m_source, out.m_result);
    }
    catch (TransformerException e)
    {
      throw new SAXException(e);
    }
  }
}

/*
 * Stand-in for the Xalan 1 class org.apache.xalan.xslt.XSLTResultTarget (Xalan 1 is not served by
 * any registry): where a transform writes its output.
 */
package org.apache.xalan.xslt;

import java.io.Writer;
import javax.xml.transform.stream.StreamResult;

public class XSLTResultTarget
{
  StreamResult m_result;

  public XSLTResultTarget(Writer writer)
  {
    m_result = new StreamResult(writer);
  }
}

/*
 * Stand-in for the Xalan 1 class org.apache.xalan.xslt.XSLTProcessorFactory (Xalan 1 is not
 * served by any registry): hands out an XSLTProcessor.
 */
package org.apache.xalan.xslt;

public class XSLTProcessorFactory
{
  public static XSLTProcessor getProcessor()
  {
    return new XSLTProcessor();
  }
}

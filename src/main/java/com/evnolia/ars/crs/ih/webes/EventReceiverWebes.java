package com.evnolia.ars.crs.ih.webes;

import com.evnolia.ars.crs.CRSmain;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.MessageTable;
import com.evnolia.ars.crs.MessageTableMapper;
import com.evnolia.ars.crs.Outbound;
import com.evnolia.ars.http.HttpProcessThread;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.http.HttpXMLProvider;
import com.evnolia.ars.logging.Trace;
import org.apache.xerces.parsers.DOMParser;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Maps a WEBES problem report XML document into a ProblemReport message and sends 
 * it to the case management system.
 * 
 */

public class EventReceiverWebes 
implements HttpXMLProvider {

  /**
   * Registers this object for the "/ms/eventWebesXML" path, so every instance created adds a
   * registration with HttpProcessThread.
   */
  public EventReceiverWebes()
  {
    //register url
    HttpProcessThread.registerURL("/ms/eventWebesXML", this);
  }

  /**
   * Parses the data stream from WEBES into a Message and sends it to the CRS
   */
  public HttpResponse processHttp(Hashtable vars, String xmlDoc) 
  throws Exception
  {

    HttpResponse r = new HttpResponse();
    // One table collects the fields of every ProblemReport in the document, and exactly one
    // message is forwarded per document. A document with no ProblemReport still forwards a message
    // built from an empty table.
    WebesXmlProblemTable t = new WebesXmlProblemTable();

    //parse the InputStream
    m_trace.finest("Parsing a new XML document from WEBES");
    StringReader sr = new StringReader(xmlDoc);
    while(!sr.ready());
    InputSource is = new InputSource(sr); 

    //create DOMParser and wait for turn 
    Document doc = null;
    // Creating and running the parser holds the shared CRSmain.DOMParserLock, so only one parse
    // runs at a time among all holders of that lock.
    synchronized(CRSmain.DOMParserLock)
    {
      DOMParser domParser = new DOMParser();
      //do not resolve external entities or DTDs
      domParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      domParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      domParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      domParser.parse(is);
      doc = domParser.getDocument();

    }//end sync

   
    //get document nodes by name
    NodeList prNodes = doc.getElementsByTagName("ProblemReport");

    //recurse by nodes
    for(int nodeIndex = 0; nodeIndex < prNodes.getLength(); ++nodeIndex)
    {
      m_trace.finest("Mapping one ProblemReport from a WEBES XML document");
      // Only the children of each ProblemReport are mapped, never the ProblemReport element
      // itself.
      map(prNodes.item(nodeIndex).getChildNodes(), t);
    }//end for

    //create a message and forward it.
    Message m = t.createWebesProblemMsg();

    //forward
    m_trace.finest("Forwarding XML report from WEBES");
    // Parse, mapping and forwarding errors propagate as exceptions. A successful post gets a
    // response with no lines.
    Outbound.forward(m);

    return r;

  }

  /**
   * Recursively maps the nodes of the XML document to the Message.
   */
  private void map(NodeList prNodes, MessageTable t)
  throws Exception
  {
    //log
    m_trace.finest("Processing one level of XML nodes from WEBES");

    // Whitespace text nodes between elements are skipped. Every other child is either a container
    // to descend into or a leaf handed to the mapper.
    for(int itemIndex = 0; itemIndex < prNodes.getLength(); ++itemIndex)
    {
      Node item = prNodes.item(itemIndex);
      String itemName = item.getNodeName();
      
      if(!itemName.equals("#text"))
      {
        if(itemName.equals("Obligation"))
          //recurse
          map(item.getChildNodes(), t);
        else if(itemName.equals("CAProblemReport"))
        {
          // The report generator and event ID are set before the children are mapped, so they hold
          // whether or not child elements follow.
          t.put("EVENT_REPORT_GENERATOR", "WEBES CA");
          t.put("EVENT_ID", "webes_ca");
          //recurse
          map(item.getChildNodes(), t);
        }
        else if(itemName.equals("CCATProblemReport"))
        {
          t.put("EVENT_REPORT_GENERATOR", "WEBES CCAT");
          t.put("EVENT_ID", "webes_ccat");
          //recurse
          map(item.getChildNodes(), t);
        }
        else
        {
          // Only the first child node supplies the value, so text split across several nodes keeps
          // only its first piece. An empty element maps as "".
          String itemValue = ((item.getChildNodes().getLength() != 0) ? item.getChildNodes().item(0).getNodeValue():"");
          m_trace.finest("Mapping XML tag: " + itemName + " with value: " + itemValue);
          m_mapper.map(itemName, itemValue, t);
        }
      }
    }//end for

  }//end map

  /**
   * Rejects requests that are not sent as text/xml.
   */
  public HttpResponse processHttp(Hashtable vars)
  throws Exception
  {
    // Called for requests without an XML body. The request is rejected with a single text line and
    // nothing is forwarded.
    HttpResponse r = new HttpResponse();
    r.addLine("!!! -  Wrong content-type. Should use text/xml");
    return r;
  }

  public void setPostStream(BufferedReader in) throws Exception {}
  public void clean() throws Exception {}
  public boolean isConfig() { return false;}

  private MessageTableMapper m_mapper = new WebesMessageMapper();
  public static Logger m_trace = Trace.getTracer("TRACE_WEBES");


}//end EventReceiverWebes

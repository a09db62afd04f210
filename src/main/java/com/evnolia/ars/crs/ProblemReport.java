package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.crs.managedentities.OsemManagedEntityFactory;
import com.evnolia.ars.logging.SystemLog;

import java.io.BufferedInputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.xalan.xslt.XSLTInputSource;
import org.apache.xalan.xslt.XSLTProcessor;
import org.apache.xalan.xslt.XSLTProcessorFactory;
import org.apache.xalan.xslt.XSLTResultTarget;

/**
 * This class models the problem report stored in the XML file repository.
 * It contains all of the information for an individual report including
 * methods that can be called on the object.
 */
public class ProblemReport
{
    /**
     * Class Constructor - Constructs a ProblemReport object from a 
     * Message 
     * 
     * @param filespec The name of the associated XML file in the repository
     * @param m The Message with ProblemTable payload
     */
    public ProblemReport (String filespec, Message m)
    {
        // This cast is not inside a try, so a payload that is not a ProblemTable makes the
        // constructor throw.
        ProblemTable t = (ProblemTable)m.getPayload();
        m_filespec = filespec;
        writeXMLFile (t);
        cacheSummaryInfo(t);
        // cacheSummaryInfo above clears m_message when the status is Delivered, but this
        // assignment runs after it, so a report built from a Message always keeps that Message
        // cached, even when Delivered.
        m_message = m;
    }

    /**
     * Class Constructor - Constructs a ProblemReport object from an
     * existing XML file
     * 
     * @param filespec The name of the associated XML file in the repository
     */
    public ProblemReport (String filespec)
    {   
        m_filespec = filespec;

        try {
            Message m = getMessageInstance();
            ProblemTable t = (ProblemTable)m.getPayload();

            // The report is valid only if the XML parsed and the file name contains the
            // MESSAGE_ID. Otherwise the summary fields stay empty and m_valid stays false.
            if((t.wasValidXML() &&
               (-1 != filespec.indexOf(m.getPayload().gets("MESSAGE_ID")))))
            {
                SystemLog.logger.finest( "MessageID = " + m.getPayload().gets("MESSAGE_ID"));
                cacheSummaryInfo(t);
                m_valid = true;
            }
            else{
       
                SystemLog.info("Invalid XML for Message "  +  m.getPayload().gets("MESSAGE_ID") + " " + filespec);
            }
            
            // This check is separate from the validity branch above, so an invalid file whose name
            // lacks the ID logs twice.
            if(-1 == filespec.indexOf(m.getPayload().gets("MESSAGE_ID"))){
               SystemLog.info("Message " +  m.getPayload().gets("MESSAGE_ID") +" found in file " + filespec);
            }
        }
        catch (Exception e)
        {
            SystemLog.error ("Failed to create message from XML for " + filespec);
            SystemLog.error (e);
        }
    }

    /**
     * This method is the accessor for the ID of the problem report
     * 
     * @return The ID of the problem report
     */
    public String getID()
    {
        return m_ID;
    }

    /**
     * This method is the accessor for the validity of the problem report
     * 
     * @return validity status of the problem report
     */
    public boolean isValid()
    {
        return m_valid;
    }
    /**
     * This method is the accessor for the time the problem report was 
     * logged.
     * 
     * @return The time the problem report was logged
     */
    public String getLogTime()
    {
        return m_logTime;
    }

    /**
     * This method is the accessor for the error status
     *
     * @return The extended status of the problem report
     */
    public String getError()
    {
        return m_error;
    }

    /**
     * This method is the accessor for the time the problem report was 
     * last updated.
     * 
     * @return The time the problem report was last updated
     */
    public long getLastUpdateTime()
    {
        // A null or empty time gives 0. A non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        if (null == m_updateTime || m_updateTime.equals(""))
            return 0;
        else
            return Long.valueOf(m_updateTime).longValue();
    }

    /**
     * This method is the accessor for the status of the problem report
     * 
     * @return The status of the problem report
     */
    public String getStatus()
    {
        return m_status;
    }

    /**
     * This method is the accessor for the ID of the node that sent the 
     * problem report
     * 
     * @return The ID of the node that sent the problem report
     */
    public String getNode()
    {
        return m_node;
    }

    /**
     * This method is the accessor for the title of the problem report.
     * The title is the CASE_TITLE of the problem report.
     * 
     * @return The title of the problem report
     */
    public String getTitle()
    {
        return m_title;
    }

    /**
     * This method writes the problem report to the XML file.
     * 
     * @param t The ProblemTable to write to the XML file
     */
    public synchronized void writeXMLFile(ProblemTable t)
    {
        int retry = 3;

        // Up to three attempts. The post-decrement compares the old value, so setting retry to 0
        // on success ends the loop after the current pass.
        while (retry-- != 0)
        {
            FileOutputStream fos = null;
            PrintWriter pw = null;
            
            try
            {
                fos = new FileOutputStream(m_filespec);
                pw = new PrintWriter (fos);
                t.toXMLstream (pw);
                if (pw.checkError())
                    throw new IOException(m_filespec);
                retry = 0;
            }
            catch (IOException e)
            {
                SystemLog.error (e);
                SystemLog.error (m_loc.localize1("PR_CREATE_FAILED", m_filespec));
            } 
            finally {
                try {
                        pw.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * This method transforms the problem report XML file for display.
     * 
     * @param sw The StringWriter to hold the transformed report
     */
    public synchronized void getDisplayStream (StringWriter sw)
    {
        DataInputStream dis = null;
        try
        {
            File xmlFile = new File (m_filespec);
            // A missing or zero-length file throws. The exception is caught below and logged, and
            // nothing is written to sw.
            if (!xmlFile.exists() || xmlFile.length() < 1)
            {
                throw new ARSException ("EMPTY_XML_FILE_ERROR", xmlFile.getAbsolutePath());
            }
            
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(xmlFile.getAbsolutePath())));

			// The local transform is used when outbound delivery is remote async or the product is
			// OSEM.
			String transformFile = (Outbound.isRemoteAsync() || CRSsettings.isProductOSEM()) ? m_problemReportTransformLocalXslFile : m_problemReportTransformXslFile;
			String transformID = new File(transformFile).toURL().toExternalForm();
            CharArrayWriter caw = new CharArrayWriter();
					
			XSLTProcessor processor = XSLTProcessorFactory.getProcessor();
			// This is the first pass, which turns the stored XML into an intermediate document in
			// memory. The second pass applies the report stylesheet to that document.
			processor.process(new XSLTInputSource(dis), new XSLTInputSource(transformID), new XSLTResultTarget(caw)); 
            
			String reportID = new File(m_problemReportXslFile).toURL().toExternalForm();

			processor.process(new XSLTInputSource(new CharArrayReader(caw.toCharArray())), 
							  new XSLTInputSource(reportID), 
							  new XSLTResultTarget(sw));
		}
        catch (Exception e)
        {
            SystemLog.error (e);
        }
        finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * This method exports the specified field value for report.
     * 
     * @param sw The StringWriter to hold the field value
     * @param type The field to export; PRODUCT_SUPPORTING_DATA if empty
     */
    public synchronized void getSupportingDataStream (StringWriter sw, String type)
    {
        ProblemTable t = null;
            
        try
        {
            t = (ProblemTable) getMessageInstance().getPayload();
                
            // A null or empty type exports PRODUCT_SUPPORTING_DATA.
            if(null != type && type.length() > 0){
               System.out.println("type =" + type);
               sw.write(t.gets(type));
            }
			else {
				sw.write(t.gets("PRODUCT_SUPPORTING_DATA"));
			}
            
        }
        catch (Exception e)
        {
            SystemLog.error (e);
        }
    }

    /**
     * This method deletes the XML file from the repository.
     * 
     * @return True if the file was deleted, false otherwise 
     */
    public boolean remove()
    {
        File file = new File (m_filespec);
        if (file.exists())
        {
            return file.delete();
        }

        // A file that does not exist counts as removed.
        return true;
    }

    /**
     * This method renames the XML file from the repository.
     * 
     * @return Always true
     */
    public boolean rename()
    {
        File file = new File (m_filespec);
        int ext = m_filespec.indexOf (".xml");
        if (-1 != ext && file.exists())
        {            
            // The ".xml" suffix is dropped and "badxml" is appended with no dot, so
            // "C:\repo\123.xml" becomes "C:\repo\123badxml". The renameTo result is ignored.
            File nfile = new File(m_filespec.substring(0,ext)+"badxml");
            file.renameTo (nfile);
        }

        return true;
    }

    /**
     * This method returns the Message corresponding to the problem report.
     * 
     * @return The Message corresponding to the problem report
     * @exception Exception
     */
    public synchronized Message getMessageInstance() throws Exception
    {
        if (null == m_message)
        {
            SystemLog.logger.finest( "Creating Message from XML " + m_filespec);
            ProblemTable t = new ProblemTable ();
            String url = CRSsettings.isModeManagedSystem() ? "/ms/eventAsync" : "/ms/event";
            // The Message is loaded lazily from the file and then cached until cacheSummaryInfo
            // clears it. Managed-system mode uses the async event URL.
            m_message = t.createMessageFromXML (m_filespec, url, CRSmain.notifications);
            t.m_ms = OsemManagedEntityFactory.getManagedSystemByName(t.gets("SYSTEM_NAME"));
        }

        return m_message;
    }
    
    /**
     * This method returns the Message corresponding to the problem report.
     * 
     * @return The Message corresponding to the problem report
     * @exception Exception
     */
    public synchronized Message getMessageInstance(ProblemTable t) throws Exception
    {
        // Builds the message when nothing is cached or the cached payload class differs from the
        // class of t.
        if (null == m_message || m_message.getPayload().getClass() != t.getClass())
        {
            SystemLog.logger.finest( "Creating Message from XML " + m_filespec);
            String url = CRSsettings.isModeManagedSystem() ? "/ms/eventAsync" : "/ms/event";
            m_message = t.createMessageFromXML (m_filespec, url, CRSmain.notifications);
            t.m_ms = OsemManagedEntityFactory.getManagedSystemByName(t.gets("SYSTEM_NAME"));
        }
        return m_message;
    }

    /**
     * This method updates the status of the problem report.
     * 
     * @param status 
     */
    public synchronized void updateStatus (String status, String updateTime)
    {
        ProblemTable t = null;
        try
        {
            Message m = getMessageInstance();
            t = (ProblemTable) m.getPayload();
            t.setStatus(status);

            //Update last update time
            if(updateTime.length() > 0){
                t.put("LAST_UPDATE_TIME", updateTime);
            }

            //Update receive time
            if(status.equals("Delivered")){
                // A Delivered status with no update time falls back to the current time in
                // milliseconds.
                if(updateTime.length() > 0)
                    t.put("RECEIVE_TIME",updateTime);
                else
                    t.put("RECEIVE_TIME", Long.toString(System.currentTimeMillis()));                     
            }
            // The file is written before the summary is cached, so the repository holds the new
            // status before the cached fields show it.
            writeXMLFile(t);
            cacheSummaryInfo(t);
            // m was taken before cacheSummaryInfo, which may have dropped the cached message for a
            // Delivered status, so the forwarded Message is still the one that was just updated
            // and written.
            Outbound.forwardStatus(m);
        }
        catch (Exception e)
        {
            SystemLog.error (e);
        }
    }

    /**
     * This method updates the incident of the problem report.
     * 
     * @param incident 
     */
    public synchronized void updateIncident (String incident, String ip, String updateTime)
    {
        try
        {
            ProblemTable t = (ProblemTable) getMessageInstance().getPayload();
            t.setIncident(incident,ip);
            // LAST_UPDATE_TIME is set even when updateTime is empty, unlike in updateStatus.
            t.put("LAST_UPDATE_TIME", updateTime);
            writeXMLFile(t);
            cacheSummaryInfo(t);

        }
        catch (Exception e)
        {
            SystemLog.error (e);
        }
    }

    /**
     * This method retrieves the summary information from the ProblemTable.
     */
    public void cacheSummaryInfo(ProblemTable t)
    {
        m_ID = t.gets("MESSAGE_ID");
        m_logTime = t.gets("EVENT_DATE_TIME");
        m_status = t.gets("STATUS");

        // The node is lowercased. It falls back to SYSTEM_NAME when SORT_NAME is empty.
        m_node = t.gets("SORT_NAME").toLowerCase();
        if (m_node.equals(""))
        {
            m_node = t.gets("SYSTEM_NAME").toLowerCase();
        }
        
        m_updateTime = t.gets("LAST_UPDATE_TIME");
        m_title = t.gets("CASE_TITLE");
        m_error  = t.gets("EXTENDED_STATUS");
        if (m_status.equals("Delivered"))
        {
            // Dropping the cached Message means the next getMessageInstance call rebuilds it from
            // the XML file.
            m_message = null;
        }
    }

    private static LocalizedString m_loc = ARSException.getLocalizedHandler ();
    private String m_filespec;
    private Message m_message = null;
    private String m_title = "";
    private String m_ID = "";
    private String m_logTime = "";
    private String m_status = "";
    private String m_node = "";
    private String m_updateTime = "";
    private String m_error = "";
    private static final String m_problemReportXslFile = EnvironmentInfo.root + "/html/problemReport.xsl";
    private static final String m_problemReportTransformXslFile = EnvironmentInfo.root + "/html/problemReportTransform.xsl";
    private static final String m_problemReportTransformLocalXslFile = EnvironmentInfo.root + "/html/problemReportTransformLocal.xsl";

    //Flag to determine if the report XML was valid 
    private boolean m_valid = false; 
}

/*
 * Collects a reply's status, content type, extra header lines and body lines, tracking the body's
 * byte size so sendResponse can write Content-Length before any content. writeHeader and
 * writeContent each wrap the caller's stream in a writer and flush it without closing the stream.
 */
package com.evnolia.ars.http;

import com.evnolia.ars.logging.SystemLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * The HttpResponse class collects the status, extra header lines and
 * content lines of a response and writes them to the client.
 */
public class HttpResponse
{
    protected String m_ContentType = "text/html";
    protected Vector<String> m_lines = new Vector<String>(200, 200);
    protected Vector<String> m_headerLines = new Vector<String>(10, 10);
    protected int m_size = 0;
    /**
     * Default status when setStatus is never called.
     */
    protected String m_status = "200 Document Follows";

    public HttpResponse()
    {
    }

    public HttpResponse(String ContentType)
    {
        m_ContentType = ContentType;
    }

    public void addHeaderDir(String dir, String value)
    {
        m_headerLines.addElement(dir + ": " + value);
    }

    public void addLine(String line)
    {
        m_lines.addElement(line);
        byte[] bytes;
        try
        {
            bytes = line.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            bytes = line.getBytes();
        }
        // Adds the UTF-8 length plus two for the CRLF that writeContent appends; "héllo" counts 6
        // bytes plus 2, giving 8.
        m_size += bytes.length + 2;
    }

    /**
     * Adds lines until end of stream; after an IOException the lines read so far are kept.
     */
    public void addStream(BufferedReader br)
    {
        String line;

        while(true) {
            try
            {
                line = br.readLine();
                if (line == null)
                    break;
                addLine(line);
            }
            catch (IOException e)
            {
                // stop reading; the stream cannot be read further
                break;
            }
        }
    }

    public String getContentType()
    {
        return m_ContentType;
    }

    public int getContentSize()
    {
        return m_size;
    }

    public String getStatus()
    {
        return m_status;
    }

    public void setStatus(String status)
    {
        m_status = status;
    }

    public void writeContent(OutputStream outStream)
    {
        PrintWriter out;
        String line;

        try
        {
            // UTF-8 here matches the byte count kept by addLine.
            out = new PrintWriter(new OutputStreamWriter(outStream, "UTF8"));
        }
        catch (UnsupportedEncodingException e)
        {
            out = new PrintWriter(new OutputStreamWriter(outStream));
        }
        for (int i = 0; i < m_lines.size(); i++)
        {
            line = m_lines.elementAt(i);
            if (line != null)
                out.print(line + "\r\n");
        }
        out.flush();
    }

    public void writeHeader(OutputStream outStream)
    {
        PrintWriter out;
        String headerLine;

        // Uses the platform default encoding, and println ends each line with the system line
        // separator.
        out = new PrintWriter(new OutputStreamWriter(outStream));
        for (int i = 0; i < m_headerLines.size(); i++)
        {
            headerLine = m_headerLines.elementAt(i);
            if (headerLine != null)
            {
                out.println(headerLine);
                SystemLog.logger.fine("Extra header line: "+headerLine);
            }
        }
        out.flush();
    }
}

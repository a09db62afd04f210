package com.evnolia.ars.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Properties;

/**
 * Send a response based on a specified file
 */
public class HttpFileResponse extends com.evnolia.ars.http.HttpResponse {

  protected boolean m_isGZable = false;
  protected java.io.File m_respFile = null;
  protected NotFoundResponse m_notFound = null;
  protected static Properties m_mimeTable = null;

  /**
   * Get whether this response file is eligible for GZ encoding
   */
  protected boolean isGZable() { return m_isGZable; }

  /** Set the file to be used for the response 
   * Check for reasonability and set notFound response in file is not valid
   */
  public HttpFileResponse(File respFile) {
    setFile (respFile);
  }

  /** Set the file to specified file and content type
   */
  public HttpFileResponse(File respFile, String contentType) {
    super(contentType);
    setFile (respFile);
  }

  protected static String m_rootDir = null;
  protected static String m_rootPath = null;
  protected static File m_rootFile = null;

  /** Set the file to be used given by name
   *  Presume this is relative to the m_rootDir
   *  Remove prefixed / from name if present
   */
  public HttpFileResponse(String filename) {
 
    // The leading slash is dropped so the name joins the root with one separator: "/a.htm" becomes
    // root + separator + "a.htm".
    if (filename.startsWith("/")) {
      filename = filename.substring(1);
    }
    if (m_rootDir != null) {
      setFile(new java.io.File(m_rootDir + File.separator + filename));
    }
    else {
      // With no root set, every name-based response is not found.
      m_notFound = new NotFoundResponse(filename);
    }
  }

  /** set file to be used in the response 
   * Check for reasonability and set notFound response in file is not valid
   */
  protected void setFile(File f) {
    String reqPath     = null;
    boolean checkOS    = true;

    m_respFile = f;
    // An empty report path means the file is the root itself, so default.htm in the root is served
    // instead.
    if (getReportPath().equals("")) {
      m_respFile = new File (m_rootDir + File.separator + "default.htm");
    }
    try {
      // paths resolving outside the root directory are rejected
      reqPath = m_respFile.getCanonicalPath();
    }
    catch (Exception e) {
      // A path that cannot be canonicalised becomes empty, which isUnderRoot never accepts, so the
      // file is reported not found.
      reqPath = "";
    }
    // Any failed check installs a not-found response, and header, content type, size and content
    // then all come from it.
    if (!m_respFile.exists() || m_respFile.isDirectory() || 
        !isUnderRoot(reqPath) || 
        !(m_respFile.canRead()) ||        
        !checkOS) {
        System.err.println("Could not find file: " + m_respFile);
      m_notFound = new NotFoundResponse (this.getReportPath());
    }
  }

  /**
   * Check whether the given canonical path lies within the root directory
   */
  private static boolean isUnderRoot(String canonicalPath) {
    if (m_rootPath == null || canonicalPath == null) {
      return false;
    }
    // A separator is appended so that a root of "/www" does not accept "/www2/x"; the root path
    // itself also fails the test.
    String base = m_rootPath.endsWith(File.separator) ? m_rootPath : m_rootPath + File.separator;
    return canonicalPath.startsWith(base);
  }

  /**
   * Get the Path to be included in a notFound response 
   * normally this will exclude the root directory
   */
  protected String getReportPath() {
    String path = m_respFile.getAbsolutePath();
    String rootPath = null;
    if (m_rootFile != null)
      rootPath = m_rootFile.getAbsolutePath();
    
    // For root "/www" and file "/www/a/b.htm" this gives "a/b.htm"; the +1 drops the separator,
    // and the root itself gives "".
    if (rootPath != null && path.startsWith(rootPath)) {
      if (rootPath.length() < path.length()) {
        path = path.substring( rootPath.length() + 1);
      }
      else {
        path = "";
      }
    }
    return path;
  }

  /**
   * Get the Content type as a MIME id
   */
  public String getContentType( ) {
    return (m_notFound != null) ? m_notFound.getContentType() : getContentType(m_respFile);
  }

  public static String s_mimeFile = "mime.txt";

  /**
   * Get the Content type as a MIME id
   */
  public static synchronized String getContentType( File inFile ) {
    String ret = null;
    String ext = null;
    FileInputStream mimeFile = null;
    try {
      // The table is loaded once, on first use; the method is synchronized so only one thread
      // loads it.
      if (m_mimeTable == null) {
        m_mimeTable = new Properties( );
        m_mimeTable.load (mimeFile = new FileInputStream( s_mimeFile ));
      }
      ext = inFile.getName();
      // The extension is the text after the last dot, so "a.tar.gz" gives "gz"; a name with no dot
      // is looked up whole.
      ext = ext.substring( ext.lastIndexOf(".") + 1);
      ret = (String) m_mimeTable.get(ext);
    }
    catch (Exception e) {
      System.out.println (e);
      // Clearing the table makes the next call try the load again, while this call answers
      // text/html.
      m_mimeTable = null;
      ret = "text/html";
    }
    finally {
      // mimeFile is still null when the table was already loaded; the close error is ignored.
      try { mimeFile.close(); } catch (Exception e) { }
    }
    // An extension missing from the table is sent as application/octet-stream.
    if (ret == null) ret = "application/octet-stream";
    return ret;
  }

  /**
   * Get the Content type as a MIME id based on given filename String
   */
  public static String getContentType(String filename) {
    return getContentType(new File(filename));
  }

  /**
   * Get the size of the response content
   */
  public int getContentSize() {
    int ret = 0;
    if (m_respFile != null && m_notFound == null) {
      int length = 0;
      RandomAccessFile in = null;
      try {
        in = new RandomAccessFile(m_respFile, "r");
        // The size is found by reading the whole file in 100-byte chunks; after a read error the
        // bytes counted so far are returned.
        byte []buffer = new byte [100];
        int t;
        while ((t = in.read(buffer)) > 0) {
          length += t;
        }
      }
      catch (Exception e) {
        System.out.println ("Error in calculating " + m_respFile + "'s size: " + length  + 
        System.getProperty("line.separator") + e);
      }
      finally  {
        try { in.close(); } catch (Exception e) { }
      }
      ret = length;
    }
    else {
      ret = m_notFound.getContentSize();
    }
    return ret;
  }
  
  /**
   * Write the header, or the notFound header if the file is not valid
   */
  public void writeHeader(OutputStream outStream) {
    if (m_notFound == null) 
      super.writeHeader (outStream);
    else 
      m_notFound.writeHeader (outStream);
  }
  /**
   * Send the specified file as the content for this response
   * in blocks of fixed size
   */
  public void writeNormalContent(OutputStream out) throws Exception {
    int xferSize = 100;
    int buffers = 4;
    RandomAccessFile in = new RandomAccessFile(m_respFile, "r");
    byte [][] buff = new byte  [buffers][];
    long bytesRead = 0;
    long fileLen = in.length();
    int currBuff = 0;
    int reads = 0;
    for  (int i = 0; i < buffers; i++)
      buff[i] = new byte [xferSize];
    try {
      // Full 100-byte blocks go out while more than 100 bytes remain, then one tail buffer holds
      // the rest; a 250-byte file gives 100, 100, 50.
      while (fileLen - bytesRead > xferSize) {
        int n = in.read (buff[currBuff]);
        if (n < 0) {
          fileLen = bytesRead;
          break;
        }
        bytesRead += n;
        out.write (buff[currBuff], 0, n);
        out.flush(); 
        // The four buffers are used in turn.
        currBuff = (++reads) % buffers;
      }
      if (fileLen - bytesRead > 0) {
        buff[currBuff] = new byte [(int) (in.length() - bytesRead)];
        in.read(buff[currBuff]);
        out.write (buff[currBuff]);
        out.flush();
      }
    }
    finally {
      in.close();
    }
  }

  /**
   * Send the specified file as the content for this response
   * one byte at a time (used on VMS)
   */
  public void writeVMSContent(OutputStream out) throws Exception {
    FileInputStream in = null;
    try {
      in = new FileInputStream(m_respFile);
      int b = 0;
      while ((b = in.read()) != -1) {
        out.write (b);
      }
      out.flush();
    }
    finally {
      try { in.close(); } catch (Exception e) { }
    }
  }

  /**
   * Send the specified file as the content for this response
   * directly from the file.
   */
  public void writeContent(OutputStream out) {
    if (m_notFound != null) {
      m_notFound.writeContent(out);
    }
    else {
      try { 
        // On VMS the file is copied one byte at a time.
        if (System.getProperty("os.name").indexOf ("VMS") >= 0 ) {
          writeVMSContent(out);
        }
        else {
          writeNormalContent(out);
        }   
      }
      catch (Exception e) {
        // The error page goes into the same stream, after any file bytes already sent.
        HttpExceptionResponse hr = new HttpExceptionResponse(
          "Error Occurred during send of " + m_respFile.getAbsolutePath(), e);
        hr.writeContent(out);
      }

    }
  }
  
  /**
   * Set the File system root for the http files
   */
  public static void setFileRoot(String rootPath) {
    m_rootDir = rootPath;
    // A trailing separator is trimmed so later joins do not double it.
    if (m_rootDir.endsWith(File.separator)) {
      m_rootDir = m_rootDir.substring(0, m_rootDir.length() - File.separator.length());
    }
    m_rootFile = new File( m_rootDir );
    try {
      m_rootPath = m_rootFile.getCanonicalPath( );
      System.err.println ("m_rootPath: " + m_rootPath);

    } 
    catch (Exception e) {
      // With no canonical root, isUnderRoot rejects every file.
      m_rootPath = null;
    }    
    // A table that is already loaded is kept; this path is used only on the next load.
    HttpFileResponse.s_mimeFile = m_rootDir + File.separator + "mime.txt";
  }

  /** Get the File system root for the http files */
  public static String getFileRoot() { return m_rootDir; }

}

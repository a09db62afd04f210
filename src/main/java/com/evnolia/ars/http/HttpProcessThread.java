/*
 * Serves HTTP requests arriving on one accepted socket, looping over successive requests on the
 * same connection while keep-alive holds and the listener stays active. run reads the request line
 * through getLine and the headers through addHeader into m_hdr, checks isAuthorized(path), and
 * then dispatches to handleGet or handlePost. Those resolve the path in the static URLTable filled
 * by registerURL and write the reply through sendResponse. Per-request values (m_hdr,
 * m_contentLength, m_contentType, m_provider) are instance fields reset at the top of each loop,
 * so headers must be parsed before handlePost reads the body. The static thread count rises once
 * when a connected socket starts being served and falls once when it is closed.
 */
package com.evnolia.ars.http;

import com.evnolia.ars.Util;
import com.evnolia.ars.cron;
import com.evnolia.ars.crs.CRSmain;
import com.evnolia.ars.crs.TimerThread;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Creates a new HTTP thread to process an HTTP request on the given
 * socket connection.
 */
public class HttpProcessThread extends Thread
{

    private static Logger m_tracer = Trace.getTracer("TRACE_HTTP_IN");
    /**
     * Upper bound on how long getLine keeps retrying for one line, and the socket timeout used for
     * each read of a POST body.
     */
    private static final int maxTime = cron.MILLISECONDS_PER_SECOND * 30; // 30 seconds
    /**
     * A tenth of maxTime, so each blocking readLine gives up after a short wait and getLine makes
     * at most ten tries, checking listener.isActive() between them; with 30 seconds that is 3
     * seconds per try.
     */
    private static final int socketTimeout = maxTime/10;
    /**
     * Maps a path, always stored with a leading slash, to its provider; shared by all threads and
     * searched by exact match only.
     */
    protected static Hashtable<String, HttpProvider> URLTable = new Hashtable<String, HttpProvider>();
    /**
     * Paths that stay allowed for requests carrying the X-DSN-SRC_ACID header;
     * isAuthorized(String) rejects every other path for such requests.
     */
    protected static Hashtable<String, HttpProvider> proxyTable = new Hashtable<String, HttpProvider>();
    /**
     * Number of connections whose request loop has started and not yet closed.
     */
    private static int m_threadCount = 0;
	/**
	 * @return the threadCount
	 */
	public static int getThreadCount() {
		return m_threadCount;
	}

	/**
	 * Synchronized on the class so that concurrent connection threads do not lose increments or
	 * decrements.
	 */
	private static synchronized void incThreadCount() {
		++m_threadCount;
	}

	private static synchronized void decThreadCount() {
		--m_threadCount;
	}


	protected Socket m_inSock = null;
    protected HttpListener m_listener = null;
    protected int m_contentLength = 0;
    protected String m_contentType = null;
    /**
     * Header values keyed by upper-cased, trimmed header name; cleared for each request on the
     * connection.
     */
    protected Hashtable<String, String> m_hdr = new Hashtable<String, String>();
    /**
     * Set only by handleGet and named in the error response, so it is reset per request to keep an
     * earlier request's provider out of a later error.
     */
    private HttpProvider m_provider = null;

    public HttpProcessThread(Socket inSock, HttpListener listener)
    {
        m_inSock = inSock;
        m_listener = listener;
        // Starts one step above the creating thread's priority, capped at 10; run drops it by one
        // after the headers are read and raises it again when the connection is kept open.
        setPriority(getPriority() < 10 ? getPriority() + 1 : 10);
        setName("HttpProcessThread");
    }
        
    public void run()
    {
        boolean keepAlive = true;
        String method = "";
        String path = "";

            BufferedReader in = null;
            OutputStream out = null;
            boolean timerStarted = false;
            
            // A socket that is not connected only gets a trace, so the count is neither
            // incremented nor, since the decrement sits inside the loop, decremented.
            if (m_inSock.isConnected())
            {
                incThreadCount();
                // The suffix is the connection count just after this thread's increment.
                setName("HttpProcessThread_" + m_threadCount);
                while (keepAlive)
                {
                    try
                    {
                        String thisLine;
                        String header = null;
    
    
                        // The reader is created once per connection and reused, so bytes it
                        // buffered beyond one request stay available for the next keep-alive
                        // request.
                        if (in == null)
                        {
                        	m_inSock.setSoTimeout(socketTimeout);
                            in = new BufferedReader(new InputStreamReader(m_inSock.getInputStream()));
                        }
                        m_tracer.finest(in + " HTTP getting Input");
                        // Null means the stream ended, the listener stopped, or maxTime passed;
                        // the exception thrown below is caught by the outer catch and closes the
                        // connection.
                        thisLine = getLine(in);
                        if (thisLine == null)
                        {
                            m_tracer.finest("No input from HTTP client. Closing connection.");
                            throw new Exception("No input");
                        }
                        m_tracer.finest(in + " HTTP request: " + thisLine);
    
                        // A line such as "GET /status?x=1 HTTP/1.1" yields method, path and
                        // version; a line with fewer than three tokens makes nextElement throw,
                        // which closes the connection without a reply.
                        StringTokenizer tokens = new StringTokenizer(thisLine, " ");
                        Hashtable<String, String> vars = new Hashtable<String, String>(30, 20);
    
                        method = (String) tokens.nextElement();
                        path = (String) tokens.nextElement();
                        header = (String) tokens.nextElement();
                        // HTTP/1.0 always ends the connection after this request; other versions
                        // must still send Connection: keep-alive below.
                        if (header.equals("HTTP/1.0"))
                        {
                            keepAlive = false;
                            m_tracer.finest("No keep-Alive version = " + header);
                        } else
                        {
                            m_tracer.finest("HTTP version = " + header);
                        }
    
                        m_hdr.clear();
                        m_contentLength = 0;
                        // False means the stream ended before the blank line that ends the
                        // headers.
                        if (!addHeader(m_hdr, in))
                        {
                            throw new Exception("Bad header");
                        }
                        
                        setPriority(getPriority() > 1 ? getPriority() - 1 : 1);
    
                        // A non-numeric value throws NumberFormatException, which the outer catch
                        // turns into a closed connection with no response.
                        if (m_hdr.containsKey("CONTENT-LENGTH"))
                            m_contentLength = Integer.parseInt(m_hdr.get("CONTENT-LENGTH"));
    
                        if (m_hdr.containsKey("CONTENT-TYPE"))
                        {
                            // Upper-cased so handlePost can compare it with upper-case literals;
                            // with no header the TEXT/HTML default sends a POST body to form
                            // parsing.
                            m_contentType = m_hdr.get("CONTENT-TYPE").toUpperCase();
                        } else
                        {
                            m_contentType = "TEXT/HTML";
                        }
    
    
                        // The connection stays open only when the Connection header says
                        // keep-alive, ignoring case, so an HTTP/1.1 request without that header is
                        // answered and closed.
                        if (!m_hdr.containsKey("CONNECTION") || 
                                !m_hdr.get("CONNECTION").equalsIgnoreCase("keep-alive"))
                        {
                        	m_tracer.finest("No keep-Alive in HTTP header");
                            keepAlive = false;
                        }
                        
                        // InetAddress.getHostName may do a reverse name lookup, so this can block
                        // before the request is handled.
                        vars.put("connectingHost", m_inSock.getInetAddress().getHostName());
                        if (out == null)
                            out = m_inSock.getOutputStream();
                        try
                        {
                            m_provider = null;
                            // Rejected when the request has the X-DSN-SRC_ACID header but a path
                            // outside proxyTable, or when CRSmain.authorization refuses the client
                            // address.
                            if (!isAuthorized(path))
                            {
                                HttpResponse resp = new HttpResponse();
                                resp.setStatus("405 Method Not Allowed");
                                resp.addLine("<H1>You are not authorized to view this page.</H1>");
                                sendResponse(out, resp);
                                keepAlive = false;
                            }
                            else if (method.equals("SHUTDOWN"))
                            {
                                // A client's request stops the service; the listener's own
                                // unblocking message comes once it no longer runs.
                                if (m_listener.m_running)
                                    CRSmain.shutDown("SHUTDOWN request");
                                else
                                    m_listener.shutdown();
                            } else if (method.equals("GET"))
                            {
                                handleGet(out, path, vars);
                                
                            } else if (method.equals("POST"))
                            {
    	                        // The flag makes the inner finally remove this thread from
    	                        // TimerThread exactly when it was registered, even if handlePost
    	                        // throws.
    	                        timerStarted = true;
    	                        TimerThread.registerThread(this);
                                keepAlive = false;
                                handlePost(in, out, path, vars);
                            } else
                            {
                                HttpResponse resp = new HttpResponse();
                                resp.setStatus("405 Method Not Allowed");
                                resp.addLine("<H1>" + method + " is not supported.</H1>");
                                sendResponse(out, resp);
                                keepAlive = false;
                            }
                        } catch (Throwable e)
                        {
                            // Matches the "Not Authorized" exception thrown by
                            // isAuthorized(boolean) when a config provider is reached from a
                            // non-local address inside handleGet or handlePost.
                            if ( -1 != e.toString().indexOf("Not Authorized"))
                            {
                                m_tracer.finest("HTTP rejected " + path);
                                HttpResponse resp = new HttpResponse();
                                resp.setStatus("405 Method Not Allowed");
                                resp.addLine("<H1>You are not authorized to view this page.</H1>");
                                sendResponse(out, resp);
                            } else
                            {
                                SystemLog.error(e);
                                // send the error back to the client
                                if (m_inSock.isConnected() && !m_inSock.isOutputShutdown())
                                {
                                    try
                                    {
                                        sendResponse(m_inSock.getOutputStream(), new HttpExceptionResponse("Error During processing of Http request provider = " + m_provider, e));
                                    } catch (Throwable e1) 
                                    {
                                        SystemLog.error(e1);
                                    }
                                }
                            }
                            // Any failure while handling a request ends the connection.
                            keepAlive = false;
                        }
                        finally
                        {
                            if(timerStarted)
                            {
	                            TimerThread.removeThread(this);
	                            timerStarted = false;
                            }
                            
                        }
                    }
    
    
                    catch (SocketException e)
                    {
                        // Socket-level failures such as a reset connection are traced only, not
                        // logged as errors.
                        m_tracer.finest(in + " During processing of HTTP:\n\t" + e);
                        keepAlive = false;
                    } catch (Exception e)
                    {
                        m_tracer.finest(in + " Error During processing of Http request: \n" + e);
                        keepAlive = false;
                    } catch (Throwable e)
                    {
                        SystemLog.error(e);
                        keepAlive = false;
                    } finally
                    {
                        // The loop repeats only while keep-alive holds and the listener is active;
                        // otherwise the socket and streams are closed and the loop ends.
                        if (keepAlive && m_listener.isActive())
                        {
                            setPriority(getPriority() < 10 ? getPriority() + 1 : 10);
                        } else
                        {
                            keepAlive = false;
                            m_tracer.finest("Closing connection");
                            try
                            {
    
                                if (!m_inSock.isClosed())
                                {
                                    // Flushed before the shutdowns so buffered response bytes
                                    // reach the client.
                                    m_inSock.getOutputStream().flush();
                                    m_inSock.shutdownInput();
                                    m_inSock.shutdownOutput();
                                    m_inSock.close();
                                }
                                if (in != null) in.close();
                                if (out != null) out.close();
                            } catch (IOException e)
                            {
                                m_tracer.finest("HttpProcessThread got IOException when closing the socket: " + e.toString());
                            }
                            finally
                            {
                            	// In a finally so the count drops even when closing throws; it
                            	// runs once per connection because keepAlive is false by then.
                            	decThreadCount();
                                m_tracer.finest(in + " HTTP exit\r\n");
                            }
                        }
                    }
                }
            }
            else
            {
                m_tracer.finest("Unexpected disconnect");
            }
        
    }

    /**
     * Retries readLine until it returns a line, the listener stops, or the summed socketTimeout
     * reaches maxTime. A timeout leaves thisLine null and counts as one try; a null from end of
     * stream counts the same way. Returns null in every case that produced no line.
     */
    private String getLine(BufferedReader in) throws IOException
    {
        String thisLine = null;
        int time = 0;
        do
        {
            try
            {
                thisLine = in.readLine();
            }
            catch (SocketTimeoutException e)
            {
            }
            catch (SocketException e)
            {
                m_tracer.finest("Exception while reading input" + e);
                // Rethrown so run ends the connection instead of retrying.
                throw e;
            }
            if (thisLine == null)
            {
                m_tracer.finest("Waiting on socket read");
            }
            // Counts nominal wait per try rather than measured time.
            time += socketTimeout;
        }
        while (thisLine == null && m_listener.isActive() && time < maxTime);
        return thisLine;
    }

    /**
     * Splits the path at the first '?', adds the query variables to vars, and returns the trimmed
     * path; "/status?a=1&b=2" gives "/status" with a=1 and b=2. A path starting with '?' is not
     * split.
     */
    protected synchronized static String pathvars(String path, Hashtable<String, String> vars) throws Exception
    {
        int pos = path.indexOf("?");
        String loclPath = path;
        if (pos > 0)
        {
            loclPath = path.substring(0, pos);
            addVars(vars, path.substring(pos + 1));
        }
        return loclPath.trim();
    }

    /**
     * Exact-match lookup; "/status/x" does not find a provider registered for "/status".
     */
    protected synchronized static HttpProvider getProvider(String path) throws Exception
    {
        return URLTable.get(path);
    }

    /**
     * Reads the POST body of exactly Content-Length characters and hands it to the provider in a
     * form chosen by the content type; a path with no provider gets a file response.
     */
    protected synchronized void handlePost(BufferedReader in, OutputStream out, String path, Hashtable<String, String> vars) throws Exception
    {
        String loclPath = pathvars(path, vars);
        HttpProvider provider = getProvider(loclPath);
        HttpResponse response = null;
        if (provider != null)
        {
            // Throws "Not Authorized" for a config provider when only local addresses are allowed
            // and the client is not one.
            isAuthorized(provider);

            provider.setPostStream(in);

            m_tracer.finest("contentType: " + m_contentType);

            // Zero gives an empty buffer, skips the read loop and yields an empty body.
            if (m_contentLength < 0)
            {
                throw new IOException("Invalid Content-Length: " + m_contentLength);
            }
            // The buffer is capped at 4096, so a length of 10000 is read in chunks of at most
            // 4096, 4096 and 1808 characters as decoded by the reader.
            char[] formBuffer = new char[Math.min(m_contentLength, 4096)];
            StringBuilder formData = new StringBuilder(formBuffer.length);
            int charsIn = 0;
            while (charsIn < m_contentLength)
            {
            	// The long timeout applies while the body is read and the short one is restored
            	// after, so the next getLine retries at its usual rate; on failure the connection
            	// closes anyway.
            	m_inSock.setSoTimeout(maxTime);
                int count = in.read(formBuffer, 0, Math.min(formBuffer.length, m_contentLength - charsIn));
                // A count of -1 means the stream ended before the promised length arrived.
                if (count <= 0)
                {
                    throw new IOException("Could not read all of the form");
                }
                formData.append(formBuffer, 0, count);
                charsIn += count;

            }
            m_inSock.setSoTimeout(socketTimeout);
            String formValues = formData.toString();
            String ww_key = null;
            if (m_hdr.containsKey("X-DSN-SRC_ACID"))
            {
                ww_key = m_hdr.get("X-DSN-SRC_ACID");
            }
            // Form bodies such as APPLICATION/X-WWW-FORM-URLENCODED contain URLENCODE past index 0
            // and skip this block. TEXT/XML always goes to the XML provider, TEXT/HTML only when
            // the provider is an HttpXMLProvider, and any other type gets 501.
            if (m_contentType != null && m_contentType.indexOf("URLENCODE") <= 0)
            {
                if (m_contentType.startsWith("TEXT/XML"))
                {
                    m_tracer.finest("TEXT/XML data: " + formValues);
                    // A provider that is not an HttpXMLProvider throws ClassCastException here,
                    // which run reports through an error response.
                    HttpXMLProvider xmlProvider = (HttpXMLProvider) provider;
                    response = xmlProvider.processHttp(vars, formValues);
                    sendResponse(out, response);
                    return;
                }
                else if (m_contentType.startsWith("TEXT/HTML") && provider instanceof HttpXMLProvider)
                {
                    m_tracer.finest("TEXT/HTML data: " + formValues);
                    HttpXMLProvider xmlProvider = (HttpXMLProvider) provider;
                    response = xmlProvider.processHttp(vars, formValues);
                    sendResponse(out, response);
                    return;
                }
                else if (!m_contentType.startsWith("TEXT/HTML"))
                {
                    SystemLog.logger.warning("Unknown content type for POST: " + m_contentType );
                    HttpResponse resp = new HttpResponse();
                    resp.setStatus("501 Not Implemented");
                    resp.addLine("<H1>" + m_contentType + " is not supported.</H1>");
                    sendResponse(out, resp);
                    return;
                }
            }
            m_tracer.finest("POST data: " + formValues);

            // Body variables are added after the query ones, so a body value replaces a query
            // value with the same key.
            addVars(vars, formValues);
            // WW_SERVICE_ID can only come from the X-DSN-SRC_ACID header; any value from the query
            // or body is dropped first.
            vars.remove("WW_SERVICE_ID");
            if (ww_key != null)
            {
                vars.put("WW_SERVICE_ID", ww_key);
            }
            response = provider.processHttp(vars);
        } else
        {
            // With no registered provider the path is served as a file.
            response = new HttpFileResponse(loclPath);
            if (response == null)
            {
                response = new NotFoundResponse(loclPath);
            }
        }
        sendResponse(out, response);
    }

    protected synchronized boolean handleGet(OutputStream out, String path, Hashtable<String, String> vars) throws Exception
    {
        HttpProvider provider = null;
        HttpResponse response = null;
        String loclPath = pathvars(path, vars);
        boolean keepAlive = true;

        m_tracer.finest("Entered handleGet " + path);
        // Recorded so an error response in run can name the provider that failed.
        m_provider = provider = getProvider(loclPath);
        if (provider != null)
        {

            m_tracer.finest("Provider " + provider);
            if ( !loclPath.equalsIgnoreCase("/logo") && !loclPath.equalsIgnoreCase("/commands") && !loclPath.equalsIgnoreCase("/mode"))
                /* /logo, /commands and /mode skip the config authorization check */
            {
                isAuthorized(provider);
            }
            response = provider.processHttp(vars);
            m_tracer.finest("Returning from " + provider);
        } else
        {
            // When no provider matches and the client is refused by the local-address check, root
            // requests are redirected to the restricted page; "/" or "/default.htm" becomes
            // "/sdefault.htm".
            if (!isAuthorized(false))
            {
                if( loclPath.equalsIgnoreCase("/default.htm") || loclPath.equals("/") || loclPath.length() == 0)
                {
                    loclPath = "/sdefault.htm";
                }
            }
            m_tracer.finest("File response " + loclPath);
            response = new HttpFileResponse(loclPath);
            // File responses report false; run does not use this result.
            keepAlive = false;
        }
        sendResponse(out, response);
        m_tracer.finest("Leaving handleGet " + path);
        return keepAlive;
    }

    /**
     * Splits on '&' and then '=', trims key and value, and URL-decodes the value only;
     * "a=1&b=x%20y&=z&c" gives a=1, b="x y" and c="", and the entry with an empty key is skipped.
     * With "k=v=w" only v is kept, and a repeated key keeps its last value.
     */
    protected static void addVars(Hashtable<String, String> vars, String inStr)
    {
        StringTokenizer varTok = new StringTokenizer(inStr, "&");
        StringTokenizer valTok = null;
        String key;
        String val;
        String decoded;
        if (varTok.hasMoreElements())
        {
            m_tracer.finest("-- Variables from GET or POST --");
        }
        while (varTok.hasMoreElements())
        {
            key = "";
            val = "";
            valTok = new StringTokenizer((String) varTok.nextElement(), "=");
            if (valTok.hasMoreElements())
            {
                key = ((String) valTok.nextElement()).trim();
            }
            if (valTok.hasMoreElements())
            {
                val = ((String) valTok.nextElement()).trim();
            }
            if (!key.equals(""))
            {
                try
                {
                    // The one-argument URLDecoder.decode uses the platform default character set.
                    decoded = URLDecoder.decode(val);
                }
                catch (IllegalArgumentException e)
                {
                    // a '%' without two hex digits after it is kept as sent
                    decoded = val;
                }
                vars.put(key, decoded);
                m_tracer.finest(key + " : " + decoded);
            }
        }
    }

    /**
     * Reads header lines until the blank line and returns true; a line whose colon is after the
     * first character is stored under its upper-cased name, other non-empty lines are ignored, and
     * a repeated header keeps its last value. Returns false when getLine yields null first.
     */
    protected boolean addHeader(Hashtable<String, String> hdr, BufferedReader in) throws IOException
    {
        String thisLine;
        int sep;
        while ((thisLine = getLine(in)) != null)
        {

            sep = thisLine.indexOf(":");
            if (sep > 0)
            {
                String key =  thisLine.substring(0, sep).trim().toUpperCase();
                String val =  thisLine.substring(sep + 1, thisLine.length()).trim();
                hdr.put(key, val);
                m_tracer.finest("Hdr: " + key + ": " + val );
            } else if (thisLine.equals(""))
            {
                return true;
            }
        }
        SystemLog.logger.warning("HTTP client broke connection before sending full header");
        return false;
    }

    /**
     * Writes the status line, fixed headers, the response's extra headers, a blank line and the
     * body. Content-Length comes from getContentSize, which HttpResponse counts as UTF-8 bytes
     * plus two per line to match writeContent's CRLF endings.
     */
    protected void sendResponse(OutputStream out, HttpResponse response) throws Exception
    {
        String contentType = response.getContentType();
        if (contentType == null)
        {
            contentType = "text/html";
        }
        send(out, "HTTP/1.1 " + response.getStatus());
        send(out, "Date: " + (new Date()).toString());
        send(out, "Server: JavaHttpServer/0.1");
        send(out, "Content-Type: " + contentType);
        send(out, "Content-Length: " + response.getContentSize());

        response.writeHeader(out);

        send(out, "");

        response.writeContent(out);

        out.flush();
    }

    protected void send(OutputStream out, String line) throws Exception
    {
        // Each line ends with a bare newline and is encoded with the platform default character
        // set.
        byte[] carriageControl = "\n".getBytes();

        out.write(line.getBytes());
        out.write(carriageControl);
    }

    protected synchronized boolean isAuthorized(String path)
    {
        int pos = path.indexOf("?");
        // Uses the same path trimming as pathvars, so "/x?a=1" is checked as "/x" against
        // proxyTable.
        String loclPath = (pos > 0 ? path.substring(0, pos) : path).trim();
        if (m_hdr.containsKey("X-DSN-SRC_ACID") && !proxyTable.containsKey(loclPath))
        {
            return false;
        }
        return CRSmain.authorization.isAuthorized(m_inSock.getInetAddress());
    }

    protected synchronized void isAuthorized(HttpProvider provider) throws Exception
    {
        // Only config providers are checked, and a refusal surfaces as the "Not Authorized"
        // exception rather than a return value.
        if (provider.isConfig())
        {
            isAuthorized(true);
        }
    }

    protected synchronized boolean isAuthorized(boolean raiseException) throws Exception
    {
        boolean result = true;
        // A zero setting allows every address; any other value allows only addresses Util.isMyIP
        // accepts.
        if (m_listener.m_localhostConfig != 0)
        {
            if (!Util.isMyIP(m_inSock.getInetAddress().getHostAddress()))
            {
                result = false;
                if (raiseException)
                {
                    throw new Exception("Not Authorized");
                }
            }
        }
        return result;
    }

    public static synchronized void registerURL(String path, HttpProvider provider)
    {
        // "status" and "/status" map to the same key, and a later registration replaces the
        // earlier provider; Hashtable rejects a null provider with NullPointerException.
        String regStr = path;
        if (!path.startsWith("/"))
            regStr = "/" + path;
        URLTable.put(regStr, provider);
    }

    public static synchronized void registerProxy(String path, HttpProvider provider)
    {
        String regStr = path;
        if (!path.startsWith("/"))
            regStr = "/" + path;
        proxyTable.put(regStr, provider);
    }

    public static synchronized void removeURL(String path)
    {
        String regStr = path;
        if (!path.startsWith("/"))
            regStr = "/" + path;
        // Removing a path that was never registered changes nothing.
        if (URLTable.containsKey(regStr))
            URLTable.remove(regStr);
    }

}

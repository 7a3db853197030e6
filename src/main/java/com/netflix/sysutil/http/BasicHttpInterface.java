package com.netflix.sysutil.http;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.sysutil.DispatcherSubscriber;
import com.netflix.sysutil.RWLock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A minimal HTTP/1.0 server that only answers GET requests.  Each request is
 * dispatched to the <em>ContentGenerator</em> registered for its path, either
 * directly or through a regular expression.  Redirects are answered with a 301.
 */
public class BasicHttpInterface
    implements Runnable, DispatcherSubscriber
{
    /**
     * The most basic of default ports.
     */
    public static final int DEFAULT_PORT = 8080;
    

    /**
     * Default number of request handler threads.
     */
    public static final int DEFAULT_NUM_THREADS = 1;
    
    /**
     * Accept timeout in milliseconds, so that the main HTTP thread notices when
     * the service is terminating.
     */
    private static final int SERVER_SOCKET_TIMEOUT = 1000;
    
    /* ******* Pre-compiled Patterns *******/
    
    /**
     * Splits the request line into method, URI and HTTP version.  Request lines
     * without a version (HTTP/0.9) do not match.
     */
    private static final Pattern REQUEST_PATTERN =
            Pattern.compile("^(.*)\\s(.*)\\sHTTP/(.*)$");
    
    /**
     * A header field name starting with a capital letter, followed by its value
     * after the colon.
     */
    private static final Pattern REQUEST_HEADER_FIELD_PATTERN = 
            Pattern.compile("^([A-Z][a-z-]+):(.*)$");
    private static final int REQUEST_HEADER_FIELD = 1;
    private static final int REQUEST_HEADER_VALUE = 2;
    
    /**
     * Capturing groups of REQUEST_PATTERN.
     */
    private static final int METHOD_GROUP  = 1;
    private static final int URI_GROUP     = 2;
    private static final int HTTP_VERSION_GROUP = 3;
    
    /**
     * Splits a URI into its parts.  The actual checks are done by
     * {@link java.net.URI}.
    */
    private static final Pattern URI_PATTERN = Pattern
        .compile("^(([^:/?#]+):)?(//([^/?#]*|[^/?#]+:(\\d+)))?([^?#]*)(\\?([^#]*))?(#(.*))?");
    
    /**
     * Group numbers of the URI parts in URI_PATTERN.
     */
    private static final int URI_P_SCHEME      =  2;
    private static final int URI_P_AUTHORITY   =  4;
    private static final int URI_P_PORT        =  5;
    private static final int URI_P_PATH        =  6;
    private static final int URI_P_QUERY       =  8;
    private static final int URI_P_FRAGMENT    = 10;
    
    private static final String FAVICON_URI = "/favicon.ico";
    /**
     * Matches "/http" and any path of non-empty segments below it, such as "/http/sysinfo" or
     * "/http/a/b", but not "/http/".
     */
    private static final String SYSTEM_URI_REGEX = "^/http(/[^/]+)*$";

    private static final String CRLF         = "\r\n";
    private static final String LWS          = " ";
    private static final String HTTP_VERSION = "HTTP/1.0";
    private static final String CONTENT_TYPE = "Content-Type:";
    private static final String CONTENT_LEN  = "Content-Length:";
    private static final String LOCATION     = "Location:";
    /**
     * Passed for every status except 301, and httpHeader only reads the location for 301.
     */
    private static final String NO_LOCATION  = null;
    private static final String CONNECTION   = "Connection: close";
 
    private static final String DEFAULT_MIME_TYPE = "text/plain";

    /**
     * HTTP status codes used in the responses.
     */
    private static final int HTTP_STATUS_OK                   = 200;
    private static final int HTTP_STATUS_NO_CONTENT           = 204;
    private static final int HTTP_MOVED_PERMANENTLY           = 301;
    private static final int HTTP_STATUS_NOT_FOUND            = 404;
    private static final int HTTP_STATUS_SERVER_ERROR         = 500;
    private static final int HTTP_STATUS_METHOD_NOT_IMPLEMENTED = 501;
    private static final int HTTP_STATUS_SERVICE_UNAVAILABLE  = 503;
    private static final int HTTP_STATUS_VERSION_NOT_SUPPORTED = 505;

    private static final String HTTP_MAIN_THREAD_NAME = "HTTP-Main-Thread";
    private static final String HTTP_HANDLER_PREFIX   = "HTTP-Request-Handler-";
    
    /**
     * Both are filled once in the static block and only read afterwards.
     */
    private static Set<String>      __validMethods  = new HashSet<String>();;
    private static Map<Integer,String> __headMessage   = new HashMap<Integer,String>();
    
    static
    {
        __validMethods.add("GET");
        
        __headMessage.put(new Integer(HTTP_STATUS_OK),                   "OK");
        __headMessage.put(new Integer(HTTP_STATUS_NO_CONTENT),           "No content");
        __headMessage.put(new Integer(HTTP_MOVED_PERMANENTLY),           "Moved permanently");
        __headMessage.put(new Integer(HTTP_STATUS_NOT_FOUND),            "Not found");
        __headMessage.put(new Integer(HTTP_STATUS_SERVER_ERROR),         "Internal server error");
        __headMessage.put(new Integer(HTTP_STATUS_METHOD_NOT_IMPLEMENTED),"Method is not implemented");
        __headMessage.put(new Integer(HTTP_STATUS_SERVICE_UNAVAILABLE),  "Service unavailable");
        __headMessage.put(new Integer(HTTP_STATUS_VERSION_NOT_SUPPORTED),"HTTP version not supported");
    }
    
    private static final ILog LOGGER = LogManager.getLogger(BasicHttpInterface.class);

    // Listening port number for requests
    private int _port;
    
    // Number of handlers for this instance
    private int _n;
    
    // URIs and regular expressions that have been registered
    private Map<String,ContentGenerator>     _uri2gen; // cache of resolved URIs
    private Map<Pattern,ContentGenerator> _regex2gen; // registered patterns
    private Map<String,String>         _redirects; // uri's
    private RWLock                     _regex2gen_lock;
    
    private long _totalRequests;
    private boolean _keepServiceAlive;

    /**
     * Local constants for logging
     */
    private static final int LOG_SEVERE  = 1;
    private static final int LOG_WARNING = 2;
    private static final int LOG_INFO    = 3;
    private static final int LOG_CONFIG  = 4;
    private static final int LOG_FINE    = 5;
    private static final int LOG_FINER   = 6;
    private static final int LOG_FINEST  = 7;

    /**
     * Page parts of the system information pages.
     */
    private static final String SYSPAGE_STYLE =
            "<STYLE><!--"+
            "H1{font-family : sans-serif,Arial,Tahoma;"+
            "color : white;background-color : #0086b2;}"+
            " BODY{font-family : sans-serif,Arial,Tahoma;"+
            "color : black;background-color : white;}"+
            " HR{color : #0086b2;}"+
            " --></STYLE>";
    private static final String SYSPAGE_HEADER =
            "<html><head><title>System information</title>"+
            SYSPAGE_STYLE+
            " </head><body><h1>System information</h1>";
    private static final String SYSPAGE_FOOTER = "</body></html>";
    
    public BasicHttpInterface()
    {
        this(DEFAULT_PORT, DEFAULT_NUM_THREADS);
    }
    
    /** -------------------------------------------------------------------------
     * @param port      port to listen on
     * @param n         number of request handler threads
     *------------------------------------------------------------------------- */
    public BasicHttpInterface(int port, int n)
    {
        _port      = port;
        _n         = n;
        
        _keepServiceAlive = true;
        
        // Initialize the hashtable
        _uri2gen       = new ConcurrentHashMap<String,ContentGenerator>();
        // A plain HashMap, so every access goes through _regex2gen_lock. _uri2gen is concurrent
        // and is read without it.
        _regex2gen     = new HashMap<Pattern,ContentGenerator>();
        _regex2gen_lock= new RWLock();
        _redirects     = new HashMap<String,String>();
        _totalRequests = 0L;
        
        // Built-in components
        ContentGenerator f = new FavIconGenerator();
        ContentGenerator s = new SysStatsGenerator();

        try
        {
            // Registered as a pattern, so "." matches any character. Only a request for exactly
            // "/favicon.ico" is cached.
            this.register(FAVICON_URI,     f);
            this.register(SYSTEM_URI_REGEX, s);
        }
        
        catch(BasicHttpException ignored)
        { /* cannot happen with these non-empty literals */ }
    }
    
    /** -------------------------------------------------------------------------
     * Opens a server socket on our port and closes it again, so that an
     * IOException is thrown if the port cannot be used.
     * @throws IOException
     *------------------------------------------------------------------------- */
    public void checkPort()
        throws IOException
    {
        // This only tells whether the port is free at this moment. The socket is closed again, and
        // run binds the port anew.
        ServerSocket s = new ServerSocket(_port);
        
        s.close();
    }
    
    public void startService()
    {
        log(LOG_INFO, "Starting the main HTTP component thread");
        Thread t = new Thread(this);
        t.setName(HTTP_MAIN_THREAD_NAME);
        t.start();
    }
    
    /** -------------------------------------------------------------------------
     * @param uri_regex
     * @param cg
     * @throws BasicHttpException 
     *------------------------------------------------------------------------- */
    public synchronized void register(String uri_regex, ContentGenerator cg)
        throws BasicHttpException
    {
        // A null generator is ignored without error, and so are its children.
        if(cg == null) { return; }
        
        if(uri_regex == null)
        {
            throw new BasicHttpException("You attempted to register a null URI");
        }
        
        if(uri_regex.length() == 0)
        {
            throw new BasicHttpException("You attempted to register an invalid URI:  zero length");
        }
        
        try
        {
            // A string that is not a valid pattern is dropped without an exception reaching the
            // caller. Its children are still registered.
            Pattern p = Pattern.compile(uri_regex);
            _regex2gen_lock.getWriteLock();
            // Pattern does not override equals, so registering the same string twice keeps both
            // entries.
            _regex2gen.put(p, cg);
        }
        catch(PatternSyntaxException ignored)
        {
            // invalid patterns are silently ignored
        }
        
        finally
        {
            _regex2gen_lock.releaseLock();
        }
        
        // Register the child content generators as well
        Map children = cg.getChildContentGenerators();
        
        if(children != null)
        {
            // Each child is registered under its own key by the same rules, recursively. Keys must
            // be Strings, and null children are skipped.
            Iterator i = children.keySet().iterator();
            while(i.hasNext())
            {
                String uri = (String) i.next();
                ContentGenerator ccg = (ContentGenerator) children.get(uri);
                if(ccg != null)
                {
                    register(uri, ccg);
                }
            }
            
        }
        
    }

    /** -------------------------------------------------------------------------
     * Method:          addRedirect
     * @param   sourceURI - URI that we're watching for
     * @param   targetURI - URI to redirect the client at
     * @throws BasicHttpException 
     *------------------------------------------------------------------------- */
    public synchronized void addRedirect(String sourceURI, String targetURI)
        throws BasicHttpException
    {
        // Super simple - map to 301
        if(sourceURI == null)
        {
            throw new BasicHttpException("You attempted to register a null URI: "+
                                         "source uri");
        }
        
        if(targetURI == null)
        {
            throw new BasicHttpException("You attempted to register a null URI: "+
                                         "target uri");
        }
        
        // Only a redirect onto itself is refused. parseRequest does a single lookup per request,
        // so the client gets one 301 and must follow it.
        if(sourceURI.equals(targetURI))
        {
            throw new BasicHttpException("You tried to register a redirect back "+
                                         "on itself: "+sourceURI);
        }

        
        // A later call with the same source replaces its target. Sources need to be lowercase,
        // since request paths are lowercased before the lookup.
        _redirects.put(sourceURI, targetURI);
    }
    
    @Override
    public void dispatch()
    {
        // Turn off HTTP component
        log(LOG_FINE, "HTTP component has received the signal to terminate");

        // Causes shutdown to be "eventually graceful" - since we must 
        // synchronize closing of all service sockets
        _keepServiceAlive = false;
    }

    // ===========================================================================
    // HTTP MAIN THREAD METHODS
    // ===========================================================================
    /** -------------------------------------------------------------------------
     * run()
     * 
     * Opens the server socket, starts the handler threads and queues accepted
     * connections for them until the service is terminated.
     * 
     *------------------------------------------------------------------------- */
    @Override
    public void run()
    {
        // Main thread
        ServerSocket s;
        
        try
        {
            s = new ServerSocket(_port);
            // accept gives up every SERVER_SOCKET_TIMEOUT ms (1000) with SocketTimeoutException,
            // so dispatch takes effect within about a second even without traffic.
            s.setSoTimeout(SERVER_SOCKET_TIMEOUT); // wake up from accept to see if 
                                                   // we should shutdown
        }
        catch(IOException e)
        {
            log_exception(e, "IOException while trying to create a server " +
                            "socket");
            // If the port cannot be bound, the thread ends here before any handler thread is
            // started.
            return;
        }
        
        LinkedList<Socket> rqueue = new LinkedList<Socket>();
        // With n of zero no handler starts, and accepted sockets wait in the queue until
        // closePending closes them at shutdown.
        List handlers = startHandlers(rqueue, _n);
        
        log(LOG_INFO, "HTTP component configured, started and listening on " +
                        "port: "+_port+" with "+_n+" handler threads");
        
        requestLoop(s, rqueue);
        
        // Requests are done, terminate the service for outside
        try
        {
            // The order matters: the listening socket is closed first so nothing new arrives, then
            // the handlers are stopped, then sockets still queued are closed unanswered.
            s.close();
        }
        catch(IOException e)
        {
            log_exception(e, "Could not close the server socket");
        }
        stopHandlers(handlers);
        
        closePending(rqueue);
        
        log(LOG_INFO, "HTTP component stopped");
    }

    // ===========================================================================
    // LOGGING AND ERROR METHODS
    // ===========================================================================

    
    /** -------------------------------------------------------------------------
     * Maps the local log levels onto the logger.  Empty messages are dropped.
     * @param level     
     * @param msg       
     *------------------------------------------------------------------------- */
    private static void log(int level, String msg)
    {
        // Null or empty messages are dropped, and unknown levels log at info.
        if(msg == null || msg.length() <= 0) { return; }  
        
        switch(level)
        {
            case LOG_SEVERE: LOGGER.error(msg); break;
            case LOG_WARNING:LOGGER.warn(msg);  break;
            case LOG_INFO:   // drop through
            case LOG_CONFIG: LOGGER.info(msg);  break;
            case LOG_FINE:   // drop through
            case LOG_FINER:  // drop through
            case LOG_FINEST: LOGGER.debug(msg); break;
            default:         LOGGER.info(msg);  break;
        }
    }
    
    /** -------------------------------------------------------------------------
     * @param e         
     * @param msg       
     *------------------------------------------------------------------------- */
    private static void log_exception(Exception e, String msg)
    {
        if(e == null)           { return; } // no work to do
        if((msg == null) || (msg.length() == 0))
        { msg = ""; }
        
        // Every exception is logged at fatal, whatever its cause.
        LOGGER.fatal(msg, e);
    }

    /** -------------------------------------------------------------------------
     * Escapes the HTML special characters of text echoed into a page.
     *------------------------------------------------------------------------- */
    private static String escapeHtml(String text)
    {
        // Null gives null, which StringBuilder.append writes as "null".
        if(text == null) { return null; }
        StringBuilder sb = new StringBuilder(text.length());
        for(char c : text.toCharArray())
        {
            switch(c)
            {
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '&':  sb.append("&amp;");  break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);        break;
            }
        }
        return sb.toString();
    }
    
    // ===========================================================================
    // PRIVATE METHODS
    // ===========================================================================

    /** -------------------------------------------------------------------------
     * requestLoop()
     * @param   s 
     * 
     * Accepts connections and queues them for the handlers.  Since accept times
     * out, the loop notices when the service is terminating.
     *------------------------------------------------------------------------- */
    private void requestLoop(ServerSocket s, LinkedList<Socket> rqueue)
    {
        while (_keepServiceAlive)
        {
            try
            {
                Socket request = s.accept();
                // need to check again - but with timeout, we are near real-time
                if(_keepServiceAlive)
                {
                    // The flag is read again because accept may return after dispatch. Such a
                    // socket is not queued.
                    synchronized(rqueue)
                    {
                        _totalRequests++;
                        rqueue.addFirst(request);
                        // One notify per queued socket wakes one idle handler.
                        rqueue.notify();
                    }
                }
            }
            
            catch (SocketTimeoutException e)
            { /* really no brain work here - just check the loop */}
            
            catch (IOException e)
            {
                log_exception(e, "Problem creating a socket in the dispatcher "+
                                 "loop");
                // Any other accept failure ends the loop, and with it the whole service, just as
                // dispatch would.
                break;  // get out and log that we are done.
            }
        }
    }
    
    private List<SocketHandler> startHandlers(LinkedList<Socket> l, int n)
    {
        SocketHandler sh;
        
        ArrayList<SocketHandler> a = new ArrayList<SocketHandler>();
        
        for(int i=0; i<n; i++)
        {
            sh = new SocketHandler(l);
            a.add(sh);
            Thread t = new Thread(sh);
            t.setName(HTTP_HANDLER_PREFIX+i);
            t.start();
        }

        return a;
    }
    
    private void stopHandlers(List l)
    {
        Iterator i = l.iterator();
        
        while(i.hasNext())
        {
            ((SocketHandler)i.next()).stop();
        }
    }  
    
    /** -------------------------------------------------------------------------
     * closePending()
     * 
     * Removes all unhandled sockets from the list and closes them.
     * 
     * @param l list of remaining sockets.
     *------------------------------------------------------------------------- */
    private void closePending(LinkedList l)
    {
        Iterator i = l.iterator();
        
        while(i.hasNext())
        {
            Socket s = (Socket)i.next();
            i.remove();
            
            try
            {
                s.close();
            } catch (IOException ignored)
            { }
        }
    }
    
    /**
     * One instance per handler thread. All instances share the queue, and its monitor is the only
     * lock the loop takes.
     */
    class SocketHandler implements Runnable
    {
        private LinkedList _pending;
        private boolean _keepRunning;
        private String _threadName;
        
        // Style sheet of the error pages
        private static final String ERROR_CSS =
                "<STYLE><!--"+
                "H1{font-family : sans-serif,Arial,Tahoma; "+
                "color : white;background-color : #0086b2;}"+
                " BODY{font-family : sans-serif,Arial,Tahoma;"+
                "color : black;background-color : white;}"+
                " B{color : white;background-color : #0086b2;}"+
                " HR{color : #0086b2;}"+
                " --></STYLE> ";
        
        private SocketHandler()
        { }
        
        /** ---------------------------------------------------------------------
         * @param pending
         *---------------------------------------------------------------------- */
        public SocketHandler(LinkedList pending)
        {
            _pending = pending;
            _keepRunning = true;
            _threadName = "not assigned";
        }
        
        /** ---------------------------------------------------------------------
         * stop()
         * 
         * This is the change in state from True to False which causes a remote 
         * thread (effected from the run() method in this class) to terminate.  
         * 	
         *---------------------------------------------------------------------- */
        public void stop()
        {
            // Must modify IPC control flag
            _keepRunning = false;

            // Wake the thread if it is waiting, so that it checks the running
            // flag.
            synchronized(_pending)
            {
                // notify wakes a single waiting thread. stopHandlers calls stop once per handler,
                // so n handlers get n wake-ups.
                _pending.notify();
            }
        }
        
        /** ---------------------------------------------------------------------
         * run()
         * 
         * Standard behavior: looks for a new request and passes that request off 
         * to the registered "endpoint".
         *---------------------------------------------------------------------- */
        @Override
        public void run()
        {
            _threadName = Thread.currentThread().getName();
            
            log(LOG_FINE, "Started request handler thread: "+_threadName);

            // The flag is only checked between requests, so a request being handled when stop is
            // called is finished first.
            while(_keepRunning)
            {
                Socket s = null;
                
                // Seizure on the list and only the list - avoid all other nesting of
                // locks
                synchronized(_pending)
                {
                    if(_pending.size() == 0)
                    {
                        // no work to do.  We will awaken on a new request or the
                        // termination signal.
                        try
                        {
                            _pending.wait();
                        }
                        
                        // When woken up (InterruptedException as well), we will
                        // first exit the loop if we are being terminated.
                        catch(InterruptedException ignored)
                        { }
                        
                        // If we are not doing any more work, then we are done
                        if(!_keepRunning) { break; }
                    }
                    // Checked again because wait can return with nothing queued, for instance when
                    // the notify was taken by another handler. s then stays null and the loop
                    // waits again.
                    if(_pending.size() > 0)
                    {
                        // Sockets are added at the head and taken from the tail, so they are
                        // served in arrival order: with A queued before B, A is removed first.
                        s = (Socket)_pending.removeLast();
                    }
                }

                if(s != null)
                {
                    // handle catches IOException, so a failing client does not end this thread.
                    // The socket is closed right after.
                    handle(s);
                    try
                    {
                        s.close();
                    }
                    catch (IOException e)
                    {
                        log_exception(e, "Problem closing a socket");
                    }
                }
            }
            
            log(LOG_FINE, "Terminating request handler thread: "+_threadName);
        }
        
        /** -------------------------------------------------------------------------
         * handle()
         * @param   s - socket
         *------------------------------------------------------------------------- */
        private void handle(Socket s)
        {
            try
            {
                respond(s);
            } catch (IOException e)
            {
                log_exception(e, "IOException thrown while responding to a request "+
                            "(Streams?)");
            }
        }

        /** -------------------------------------------------------------------------
         * @param   s
         * @throws IOException
         *------------------------------------------------------------------------- */
        private void respond(Socket s)
            throws IOException
        {
            // The response happens on the socket's output stream, so we grab that
            OutputStream os = s.getOutputStream();
            // Parsing happens in the constructor. An IOException while reading leaves respond
            // before anything is written for this request.
            HandlerData hd = new HandlerData(s);

            // Only 200 and 301 are answered with content or a redirect. 404, 501 and 505 from
            // parsing all fall through to the error page.
            if(hd.getHttpStatus() == HTTP_STATUS_OK)
            {
                ContentGenerator cg = getContentGenerator(hd.getPath());
                
                if(cg != null)
                {
                    try
                    {
                        byte[] response = cg.contentGenerator(hd);
                        // A null or empty body is answered 204, with a header and no body.
                        if(response == null || response.length == 0)
                        {
                            hd.setHttpStatus(HTTP_STATUS_NO_CONTENT);
                            hd.addResponse(httpHeader(HTTP_STATUS_NO_CONTENT, 0,
                                                     NO_LOCATION, DEFAULT_MIME_TYPE));
                        }
                        else
                        {
                            hd.addResponse(httpHeader(HTTP_STATUS_OK, 
                                                     response.length, NO_LOCATION,
                                                     cg.getMimeType()));
                            hd.addResponse(response);
                        }
                    }
                    
                    catch(Exception e)
                    {
                        // Set first because exceptionResponse reads the status (500) from hd.
                        // addResponse(List) then replaces anything queued before.
                        hd.setHttpStatus(HTTP_STATUS_SERVER_ERROR);
                        hd.addResponse(exceptionResponse(hd, e));
                    }
                }
                else
                {
                    hd.setHttpStatus(HTTP_STATUS_NOT_FOUND);
                    hd.addResponse(errorMessage(hd));
                }
            }
            else if(hd.getHttpStatus() == HTTP_MOVED_PERMANENTLY)
            {
                // After a redirect the path is the target set in parseRequest, and it is sent as
                // Location.
                hd.addResponse(httpHeader(HTTP_MOVED_PERMANENTLY, 0, hd.getPath(),
                                          DEFAULT_MIME_TYPE));
            }
            else
            {
                hd.addResponse(errorMessage(hd));
            }
            
            // Copy the response to the stream
            Iterator res = hd.getResponse();

            // Parts go out in list order, header first, then body.
            while(res.hasNext())
            {
                byte[] part = (byte[])res.next();
                os.write(part);
            }
            
            log(LOG_FINE, _threadName+": "+hd.getHttpStatus()+
                          ","+hd.getRemoteHost()+
                          ","+hd.getRequestLine());
        }
        
        /** -------------------------------------------------------------------------
         * @param uri
         * @return the generator registered for the uri, or null if none matches
         *------------------------------------------------------------------------- */
        private ContentGenerator getContentGenerator(String uri)
        {
            // Not regex'd at first
            ContentGenerator cg = _uri2gen.get(uri);
            
            // The cache is a concurrent map and is read without the lock. Only the pattern map
            // needs the read lock, and it is released before this branch returns.
            if(cg == null)
            {
                _regex2gen_lock.getReadLock(); // begin reading
                
                boolean found = false;
                Iterator i = _regex2gen.keySet().iterator();
                
                while(i.hasNext())
                {
                    Pattern p = (Pattern)i.next();
                    Matcher m = p.matcher(uri);
                    
                    // Every registered string is a regular expression, literal URIs included, so
                    // "/http/index.html" also matches "/http/indexxhtml". matches() needs the
                    // whole path to match. The map is a HashMap, so when several patterns match,
                    // registration order does not decide which one is used.
                    if(m.matches())
                    {
                        cg = _regex2gen.get(p);
                        // Only URIs registered literally are kept, so that the
                        // cache cannot grow beyond the registered patterns
                        if(cg != null && uri.equals(p.pattern()))
                        {
                            _uri2gen.put(uri, cg);
                        }
                        found = true;
                        break;
                    }
                }
                
                _regex2gen_lock.releaseLock(); // re-allow writing
                
                // register never stores a null generator, so found and a non-null cg go together.
                // A null result makes respond answer 404.
                return found ? cg : null;
            }
            
            return cg;
        }
        
        /** -------------------------------------------------------------------------
         * @param   status - HTTP status code
         * @param   length - content length
         * @param   location - target of a redirect
         * @param   mime - content type
         * @return  the header bytes
         *------------------------------------------------------------------------- */
        private byte[] httpHeader(int status, int length, String location,
                                  String mime)
        {
            StringBuilder sb = new StringBuilder();
            
            // Example: status 200, length 5, mime "text/plain" gives "HTTP/1.0 200
            // OK\r\nContent-Length:5\r\nContent-Type:text/plain\r\nConnection: close\r\n\r\n". A
            // 204 yields only the status line and the blank line. A 301 carries Location and
            // Connection, with no length or type. The status must be a key of __headMessage,
            // otherwise StringBuilder writes "null" as the reason phrase.
            sb.append(HTTP_VERSION+LWS).append(status);
            sb.append(LWS).append(__headMessage.get(new Integer(status)));
            sb.append(CRLF);

            if(status != HTTP_STATUS_NO_CONTENT)
            {
                if(status == HTTP_MOVED_PERMANENTLY)
                {
                    sb.append(LOCATION).append(location);
                }
                else
                {
                    sb.append(CONTENT_LEN+length);
                    sb.append(CRLF);
                    sb.append(CONTENT_TYPE).append(mime);
                }
                sb.append(CRLF);
                sb.append(CONNECTION);
                sb.append(CRLF);
            }
            sb.append(CRLF);
            
            // getBytes uses the platform default charset. Callers take Content-Length from bytes
            // made the same way, so the length counts bytes, not characters.
            return sb.toString().getBytes();
        }
        
        /** -------------------------------------------------------------------------
         * @param  hd - all the data at present
         * @return header and body of the error page
         *------------------------------------------------------------------------- */
        private List<byte[]> errorMessage(HandlerData hd)
        {
            List<byte[]> l = new ArrayList<byte[]>();
            StringBuilder sb = new StringBuilder();
            int status = hd.getHttpStatus();
            
            sb.append("<html><head>");
            sb.append("<title>").append("Error report - status:&nbsp;");
            sb.append(status).append("</title>");
            sb.append(ERROR_CSS);
            sb.append("</head>");
            
            sb.append("<body>");
            sb.append("<h1>");
            sb.append("HTTP Status&nbsp;-&nbsp;");
            sb.append(status).append("&nbsp;");
            sb.append(__headMessage.get(new Integer(status)));
            sb.append("</h1>");
            sb.append("<hr size\"1\" noshade>");
            sb.append("<p><b>Problem uri:&nbsp;</b>");
            sb.append(escapeHtml(hd.getPath()));
            sb.append("</p>");
            sb.append("<hr size\"1\" noshade>");
            sb.append("</body></html>");
            byte[] body = sb.toString().getBytes();
            byte[] header = httpHeader(status, 
                                       body.length,
                                       NO_LOCATION,
                                       "text/html");

            l.add(header);
            l.add(body);
            
            return l;
        }
        
        /** -------------------------------------------------------------------------
         * exceptionResponse()
         * 
         * Exactly the same as errorMessage (above), but add on the exception thrown
         * from the client's ContentGenerator.
         * 
         * @param  hd - all the data at present
         * @return header and body of the error page
         *------------------------------------------------------------------------- */
        
        private List<byte[]> exceptionResponse(HandlerData hd, Exception e)
        {
            List<byte[]> l = new ArrayList<byte[]>();
            StringBuilder sb = new StringBuilder();
            int status = hd.getHttpStatus();
            
            sb.append("<html><head>");
            sb.append("<title>").append("Exception thrown by client ContentGenerator");
            sb.append("</title>");
            sb.append(ERROR_CSS);
            sb.append("</head>");
            
            sb.append("<body>");
            // http status
            sb.append("<h1>");
            sb.append("HTTP Status&nbsp;-&nbsp;");
            sb.append(status).append("&nbsp;");
            sb.append(__headMessage.get(new Integer(status)));
            sb.append("</h1>");
            
            sb.append("<hr size\"1\" noshade>");

            sb.append("<p><b>Problem uri:&nbsp;</b>");
            sb.append(escapeHtml(hd.getPath()));

            // The exception thrown by the content generator
            sb.append("<h2>Exception thrown</h2>");
            sb.append(processException(e));
            
            sb.append("</p>");
            sb.append("<hr size\"1\" noshade>");
            sb.append("</body></html>");
            
            byte[] body = sb.toString().getBytes();
            byte[] header = httpHeader(status, 
                                       body.length,
                                       NO_LOCATION,
                                       "text/html");

            l.add(header);
            l.add(body);
            
            return l;
        }

        private String processException(Exception e)
        {
            StringBuilder s = new StringBuilder();
            
            s.append("<pre>");
            String msg = e.getMessage();
            if(msg == null) { msg = "The exception did not report a message"; }
            s.append(escapeHtml(msg));
            s.append("\n");
            s.append(escapeHtml(peHelper(0, e, new StringBuffer())));
            s.append("</pre>");
            
            return s.toString();
        }
        
        // Appends the stack traces of the exception and its causes
        private String peHelper(int cnt, Throwable e, StringBuffer s)
        {
            if(e != null)
            {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                
                if(cnt > 0)
                {
                    s.append("\n\nCaused by:\n");
                }
                
                s.append(sw.toString());
                // Walks the getCause chain. cnt is zero only for the first exception, so the
                // "Caused by" separator goes before every later trace.
                peHelper(cnt + 1, e.getCause(), s);
            }
            
            return s.toString();
        }
        
        /**
         * The parsed data of one incoming request, together with the response
         * being built for it.
         */
        private class HandlerData
            implements RequestInfo
        {
            private String _requestFirstLine;
            private Map<String,String> _requestHeaders;
            private String _path;
            private Map<String,String> _queryParams;
            private List<byte[]> _response;
            private int _httpStatus;
            private String _remoteHost;
            
            /** ---------------------------------------------------------------------
             * @param   s socket - just created by the caller.
             * @throws IOException 
             *---------------------------------------------------------------------- */
            public HandlerData(Socket s)
                throws IOException
            {
                _remoteHost = s.getInetAddress().getHostAddress();
                _response      = new ArrayList<byte[]>();
                _requestHeaders= new HashMap<String,String>();
                _queryParams   = new HashMap<String,String>();
                _path          = "";
                _requestFirstLine = "";
                // This is only the starting value. Every path through parseRequest that returns
                // normally sets the status.
                _httpStatus    = HTTP_STATUS_NOT_FOUND;
                parseRequest(s);
            }
            
            @Override
            public String getRequestLine()
            {
                // A null request line, from end of stream, reads as "".
                return _requestFirstLine == null ? "" : _requestFirstLine;
            }
            
            @Override
            public Map<String,String> getRequestHeaders()
            {
                return _requestHeaders;
            }

            @Override
            public String getRequestByHeader(String header)
            {
                return _requestHeaders.get(header);
            }
            
            @Override
            public String getPath()
            {
                return _path;
            }
            
            @Override
            public Map<String,String> getQueryParams()
            {
                return _queryParams;
            }
            
            @Override
            public String getRemoteHost()
            {
                return _remoteHost;
            }
            
            public void setRequestLine(String h)
            {
                _requestFirstLine = h;
            }

            public void addRequestHeader(String h)
            {
                // Lines that are not well-formed header fields are ignored
                Matcher m = REQUEST_HEADER_FIELD_PATTERN.matcher(h);
                // The field name must be one capital followed only by lowercase letters and
                // hyphens. "Host" and "User-agent" are kept, while "Content-Type" or "X-Id" are
                // dropped.
                if(m.matches())
                {
                    // The value is everything after the colon, leading space included: "Host: a"
                    // stores " a". A repeated field keeps its last value.
                    _requestHeaders.put(m.group(REQUEST_HEADER_FIELD),
                                        m.group(REQUEST_HEADER_VALUE));
                }
            }

            public int getHttpStatus()
            {
                return _httpStatus;
            }

            public void setHttpStatus(int status)
            {
                _httpStatus = status;
            }

            public void addQueryParam(String name, String value)
            {
                _queryParams.put(name, value);
            }

            public void setPath(String path)
            {
                // Lowercased here as well, so a redirect target, which never went through the
                // parsed URI, ends up lowercase too.
                _path = path.toLowerCase();
            }

            public void addResponse(byte[] res)
            {
                _response.add(res);
            }

            /** ---------------------------------------------------------------------
             * addResponse()
             * @param   l replaces the whole response
             *---------------------------------------------------------------------- */
            public void addResponse(List<byte[]> l)
            {
                // Replaces rather than appends, so anything queued earlier is discarded.
                _response = l;
            }
            
            public Iterator<byte[]> getResponse()
            {
                return _response.iterator();
            }
            
            /** ---------------------------------------------------------------------
             * parseRequest()
             * 
             * Reads the request line and headers, then sets the status, path and
             * query parameters.
             *
             * @param   s 
             * @throws IOException
             *---------------------------------------------------------------------- */
            private void parseRequest(Socket s)
                throws IOException
            {
                BufferedReader req = 
                    new BufferedReader(new InputStreamReader(s.getInputStream()));
                
                // readLine returns null at end of stream, and getRequestLine turns that null into
                // "".
                setRequestLine(req.readLine()); // first line, not header
                
                // Headers end with an empty line
                String next;
                // Reading stops at the blank line or at end of stream. A request body, if any, is
                // never read.
                while(((next=req.readLine()) != null) && 
                                                  (!("".equals(next))))
                {
                    addRequestHeader(next);
                }
                
                // A request line that is missing because the client closed first reaches here as
                // "" through getRequestLine, so it fails the pattern and gets 505. So does any
                // line without " HTTP/". The text after "HTTP/" is never checked, so "GET /
                // HTTP/2.0" passes.
                Matcher m = REQUEST_PATTERN.matcher(getRequestLine());

                if(!(m.matches()))
                {
                    setHttpStatus(HTTP_STATUS_VERSION_NOT_SUPPORTED);
                    return;
                }
                
                String method = m.group(METHOD_GROUP);

                // The method comparison ignores case, so "get" is accepted. Only GET is in
                // __validMethods.
                if(! __validMethods.contains(method.toUpperCase()))
                {
                    setHttpStatus(HTTP_STATUS_METHOD_NOT_IMPLEMENTED);
                    return;
                }
                
                // Any URI syntax error results in 404
                try
                {
                    // The whole URI is lowercased before parsing, so the path, redirect lookup and
                    // query names and values all come out lowercase. "/A?Name=Bob" gives path "/a"
                    // and parameter name=bob. Registered patterns and redirect sources with
                    // capitals can therefore never match.
                    URI uri = new URI(m.group(URI_GROUP).toLowerCase());
                    
                    // A registered redirect answers with 301 and the target path
                    String redirect = _redirects.get(uri.getPath());
                    if(redirect != null)
                    {
                        setPath(redirect);
                        setHttpStatus(HTTP_MOVED_PERMANENTLY);
                    }
                    else
                    {
                        setPath(uri.getPath());
                        setHttpStatus(HTTP_STATUS_OK);
                    }

                    String query = uri.getQuery();
                    if(query != null && query.length() !=0)
                    {
                        // getQuery returns the decoded query, so the split works on decoded text.
                        // "a=1&b&c=x=y" gives a=1, b="" and c=x; anything after a second '=' is
                        // dropped. A later duplicate name overwrites an earlier one.
                        String[] components = query.split("&");
                        
                        for(String component: components)
                        {
                            String[] nvpair = component.split("\\=");
                            // split returns at least one element, so an empty component, as in
                            // "a=1&&b", is stored as an empty name with an empty value.
                            if(nvpair==null || nvpair.length==0) { continue; } // for(..)
                            
                            if(nvpair.length == 1) // name only
                            {
                                addQueryParam(nvpair[0], "");
                            }
                            else
                            {
                                addQueryParam(nvpair[0], nvpair[1]);
                            }
                        }
                    }
                }
                
                catch(URISyntaxException e)
                {
                    // A malformed URI leaves the path empty, so the 404 page shows an empty
                    // problem URI.
                    setHttpStatus(HTTP_STATUS_NOT_FOUND);
                }
            }
        }
    }
    
    // needs access to _uri2gen
    private class SysStatsGenerator
        implements ContentGenerator
    {
        private Pattern _resourceNamePattern = 
                                           Pattern.compile("^.*/([^/]*)$");
        
        public SysStatsGenerator()
        { }
        
        /** ---------------------------------------------------------------------
         * @param   r 
         * @return the page for the last component of the requested path
         *---------------------------------------------------------------------- */
        @Override
        public byte[] contentGenerator(RequestInfo r)
        {
            String path = r.getPath();
            // "/http/sysinfo" gives "sysinfo". "/http" gives "http" and "/http/" gives "", and
            // both get the error page, still with status 200.
            String resource = getResourceName(path);
            
            byte[] output;

            // Lowercase names are enough because request paths are lowercased during parsing.
            if(resource.equals("sysinfo"))
            {
                output = sysinfo().getBytes();
            }
            
            else if(resource.equals("sysstats"))
            {
                output = sysstats().getBytes();
            }
            
            else
            {
                output = syserror(resource).getBytes();
            }
            
            return(output);
        }
        
        @Override
        public String getMimeType()
        {
            return "text/html";
        }

        @Override
        public Map getChildContentGenerators()
        {
            return null;
        }
        
        /** ---------------------------------------------------------------------
         * getResourceName()
         * @param   path - URI path
         * @return  last component of the path or zero length string if none
         *---------------------------------------------------------------------- */
        private String getResourceName(String path)
        {
            String r = ""; // default
            Matcher m = _resourceNamePattern.matcher(path);
            
            if(m.matches())
            {
                r = m.group(1);
            }
            
            return r;
        }

        private String sysinfo()
        {
            StringBuilder sb = new StringBuilder();
            sb.append(SYSPAGE_HEADER);
            
            sb.append("<h2>System information</h2><hr>");

            // Begin listing content generators
            sb.append("<p><b>Subscribers: </b></p><table border=\"0\"");
            // _uri2gen only holds URIs that were requested and equal a registered pattern string.
            // A generator therefore appears here only after its first such request.
            for(String s: _uri2gen.keySet())
            {
                sb.append("<tr><td>").append(escapeHtml(s)).append("</td></tr>");
            }
            sb.append("</table>");

            // Total requests
            sb.append("<p><b>Number of requests total:&nbsp;</b>");
            // Counts every connection that was queued for a handler, including those later
            // answered with an error status.
            sb.append(_totalRequests);
            sb.append("</p><hr>");
            
            // Done
            sb.append(SYSPAGE_FOOTER);
            
            return(sb.toString());
        }
        
        private String sysstats()
        {
            StringBuilder sb = new StringBuilder();
            sb.append(SYSPAGE_HEADER);
            
            sb.append("<h2>System statistics</h2><hr>");

            // Total requests
            sb.append("<p><b>Number of requests total:&nbsp;</b>");
            sb.append(_totalRequests);
            sb.append("</p><hr>");
            
            // Done
            sb.append(SYSPAGE_FOOTER);
            
            return(sb.toString());
        }

        /** ---------------------------------------------------------------------
         * @param   res - name of the requested resource
         * @return
         *---------------------------------------------------------------------- */
        private String syserror(String res)
        {
            StringBuilder sb = new StringBuilder();
            
            sb.append(SYSPAGE_HEADER);
            sb.append("<h2>System request error</h2><hr>");

            sb.append("The page you requested is not implemented:&nbsp;").append(escapeHtml(res));
            
            sb.append("</p><hr>");
            sb.append(SYSPAGE_FOOTER);
            
            return(sb.toString());
        }
    }
    
    public static void main(String[] args)
    {
        // Test cases to construct the paths from which a client can make GET
        // requests in order to get useful data back from this application.
        if(args == null || args.length != 1)
        {
            System.out.println("Usage: BasicHttpInterface port");
            System.exit(0);
        }
        int port = Integer.parseInt(args[0]);
        BasicHttpInterface b = new BasicHttpInterface(port, 5);
        
        // Create a subscriber
        ContentGenerator sub = new Page();

        try
        {
            // matches() already covers the whole path, so the anchors add nothing. Because this
            // string differs from any request path, results for it are never cached.
            b.register("^/index.html$", sub);
            b.register("/http/index.html", sub); // simple 200 cases
            // Paths are not normalized, so this matches only a request for the literal
            // "/joe/../http/index.html".
            b.register("/joe/../http/index.html", sub); // simple 200 cases
            // The target is sent as Location exactly as given, here the relative "index.html".
            b.addRedirect("/", "index.html");
        }
        
        catch(BasicHttpException e)
        {
            log_exception(e, "Problem registering a URI (Invalid?)");
        }
        
        b.startService();
        
        try
        {
            // Runs for 120000 ms, two minutes, and then dispatch stops the service.
            Thread.sleep(120000);
        }
        catch(InterruptedException ignored)
        {  }
        
        b.dispatch();
    }
    
    private static class Page
        implements ContentGenerator
    {
        private String _head = "<html><head></head><body>";
        private String _tail = "</body></html>";
       
        
        public Page()
        { }

        @Override
        public String getMimeType()
        {
            return("text/html");
        }

        @Override
        public Map getChildContentGenerators()
        {
            return null;
        }
        
        @Override
        public byte[] contentGenerator(RequestInfo r)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(_head);

            sb.append("<h2>This is a valid page.</h2>");
            
            Map queryParams = r.getQueryParams();
            if(queryParams.size() > 0)
            {
                sb.append("<p><b>Here are the parameters passed:</b></p>");
                sb.append("<ul>");
                Iterator<String> i = queryParams.keySet().iterator();
                while(i.hasNext())
                {
                    sb.append("<li>");
                    String name = i.next();
                    String value = (String)queryParams.get(name);
                    sb.append(escapeHtml(name)).append("<b>=</b>").append(escapeHtml(value)).append("</li>");
                }
                sb.append("</ul>");
            }
            
            sb.append(_tail);
            
            return(sb.toString().getBytes());
        }     
    }
}

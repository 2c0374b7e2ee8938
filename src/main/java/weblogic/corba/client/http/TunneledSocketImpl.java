/*
 * Carries a bidirectional socket over HTTP by sending one request per operation. connectInternal
 * logs in through ClientLogin and keeps the Conn-Id and WL-Dest headers, so it must succeed before
 * write or run can reach the server. write posts each buffer to ClientSend. run polls ClientRecv
 * in a loop and copies each response body into this impl's pipe or the server impl's pipe. Every
 * request goes through createURLConnection, which replays the cookies gathered from responses and
 * the cluster routing kept in the shared factory. When polling ends, cleanUp records the
 * connection as closed so a later login reports it.
 */
package weblogic.corba.client.http;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import weblogic.corba.client.Version;
import weblogic.corba.client.iiop.BiDirSocketFactory;
import weblogic.corba.client.iiop.BiDirSocketImpl;
import weblogic.corba.iiop.http.TunnelUtils;
import weblogic.kernel.KernelStatus;

/**
 * An implementation of BiDirSocketImpl that tunnels over HTTP.  A new URL
 * connection is opened for every write or read.
 */
public class TunneledSocketImpl extends BiDirSocketImpl {
  
  // the string id that identifes this connection on the other side of the tunnel
  private String connectionID;
  /**
   * Taken from the WL-Dest header of the login response and sent back as WL-Dest on every later
   * request; also the server key under which cleanUp records this connection as closed.
   */
  private String backendServerID;
  /**
   * Together with port, forms the "host:port" key into the factory's cluster table and is the
   * request endpoint when the factory has no tunnel host.
   */
  private String host;
  private int port;
  /**
   * Cookie name to value, filled from Set-Cookie headers of every response; a later cookie with
   * the same name replaces the earlier one.
   */
  private Hashtable cookies = new Hashtable();

  private static final String TUNNELING_URL_EXTENSION = "/a.tun";

  private static final int READ_PIPE_SIZE = 1024;

  /**
   * Opens connections through the URL's own protocol handler; static, so one instance serves every
   * socket.
   */
  private static UrlConnectionFactory urlConnectionFactory = new UrlConnectionFactory() {
    @Override
    public URLConnection createUrlConnection(URL url) throws IOException {
      return url.openConnection();
    }
  };
  
  /**
   * Boolean.getBoolean can throw when property access is denied; any failure turns debugging off.
   */
  private static boolean getDebug() {
    try {
      return Boolean.getBoolean("weblogic.debug.client.http");
    } catch (Exception e) {
    }
    return false;
  }
  /**
   * Yields null instead of failing class loading when the property cannot be read or parsed.
   */
  private static Properties getCustomHeaders() {
    try {
      String allProps = System.getProperty("weblogic.corba.client.customHeaders");
      return TunnelUtils.getProperties(allProps);
    } catch (Exception e){
      return null;
    }
  }
  private static final boolean DEBUG = getDebug();  
  private static final Properties customHeaders = getCustomHeaders();

  /**
   * Null when the factory is of another type.
   */
  private TunneledSocketFactory getTunnelFactory() {
    if (factory instanceof TunneledSocketFactory) {
      return (TunneledSocketFactory)factory;
    }
    return null;
  }

  public TunneledSocketImpl(BiDirSocketFactory factory, String h, int p) {
    super(factory);
    host = h;
    port = p;
  }
  
  /**
   * Builds the server-side counterpart that run feeds with request-type responses.
   */
  protected TunneledSocketImpl(TunneledSocketImpl impl, 
			       boolean server) throws IOException{
    super(impl, server);
  }


  public void updateClusterMembers(URLConnection conn) {
    String clusterList = conn.getHeaderField("WL-List");
    if (clusterList == null || clusterList.length()==0)
      return;

    String scheme = conn.getHeaderField("WL-Scheme");

    if (DEBUG) p("updateClusterMembers() cluster list - "+clusterList);
    try {
      StringTokenizer st = new StringTokenizer(clusterList, "|");
      Hashtable ht = new Hashtable();
      while (st.hasMoreTokens()) {
	String token = st.nextToken();
	StringTokenizer t = new StringTokenizer(token,"!");
	String serverHash = t.nextToken();
        // cluster list might use domain names or ip addresses
        // we do check ip address equality by comparing the serverIP+":"+serverPort,
        // wich will not work if we use domain names in the cluster list and ip addresses
        // in CORBA object references.
	String serverHost = t.nextToken();
        try {
          serverHost = InetAddress.getByName(serverHost).getHostAddress();
        } catch (UnknownHostException e) {
          // keep the unresolved host name
        }
	String serverPort = t.nextToken();
	if(scheme.equals("https"))
	    serverPort = t.nextToken();
	// A repeated host:port keeps the hash of its last entry.
	ht.put(serverHost+":"+serverPort,serverHash);
	if (DEBUG) p("updateClusterMembers("+serverHost+":"+serverPort+")"+serverHash);
      }
      // Replaces the factory's whole table, which every socket from that factory shares.
      getTunnelFactory().setClusterMembers(ht);
    } catch (Exception e) {
      getTunnelFactory().getClusterMembers().clear();
      if (DEBUG) p("updateClusterMembers() cannot parse cluster list - "+clusterList+" "+e.getMessage());
    }
    
  }

  /**
   * Walks header keys from index 1 until the first null key, keeping only name=value before any
   * ';'. For "JSESSIONID=abc!123; Path=/" it stores JSESSIONID as "abc!123"; values without '=' or
   * with nothing after it are skipped.
   */
  private void readCookies(URLConnection conn) {
    int i = 1; String name=null,val=null;
    while((val=conn.getHeaderFieldKey(i++))!=null) {
      if (val.equalsIgnoreCase("Set-Cookie")) {
	// i was already advanced by the loop test, so i-1 is the index of the matched key.
	val = conn.getHeaderField(i-1);
	int idx = val.indexOf(";");
	if (idx!=-1)
	  val = val.substring(0,idx);
	idx = val.indexOf("=");
	if (idx!=-1 && idx < val.length()-1) {
	  name = val.substring(0,idx);
	  val = val.substring(idx+1,val.length());
	  cookies.put(name,val);
	}
      }
    }
  }

  /**
   * When the target host:port has a cluster hash and a prefix is known, JSESSIONID becomes prefix
   * plus hash. Without a prefix, one is learned from JSESSIONID as everything up to and including
   * the first '!': "abc!123" gives "abc!", so a later target with hash "h2" sends "abc!h2". A
   * value without '!' gives an empty prefix.
   */
  private void writeCookies(URLConnection conn) {
    // write cluster cookies here
    Hashtable clusterMembers = getTunnelFactory().getClusterMembers();
    String tunnelPrefix = getTunnelFactory().getTunnelCookiePrefix();
    String hash = (String)clusterMembers.get(host+":"+port);
    if (hash != null) {
      String s = (String)cookies.get("JSESSIONID");
      if (tunnelPrefix!=null) {
	// modify the JSESSIONID cookie
	s = tunnelPrefix + hash;
	cookies.put("JSESSIONID",s);
      } 
    }
    // Joins all cookies as "k=v; k=v" in Hashtable order; no Cookie header is set when there are
    // none.
    String cookieString = null;
    Iterator it = cookies.keySet().iterator();
    while(it.hasNext()) {
      String key = (String)it.next();
      if (cookieString!=null)
	cookieString += "; ";
      else
	cookieString = "";
      String c = (String)cookies.get(key);
      if (tunnelPrefix == null && key.equals("JSESSIONID")) {
	getTunnelFactory().setTunnelCookiePrefix(c.substring(0,c.indexOf("!")+ 1));
      }
      cookieString+=key + "=" + c;
    }
    if (DEBUG) p("writeCookies "+cookieString);
    if (cookieString!=null)
      conn.setRequestProperty("Cookie",cookieString);
  }

  /**
   * A failure to build the login request returns quietly, leaving connectionID null, so the error
   * surfaces on the first read or write.
   */
  protected void connectInternal() throws IOException {
    
    // Given a host and a port, make a connection to the HTTP server

    URLConnection conn = null;

    // create a new URL for the session
    try {
      // The login value is URL-encoded as UTF-8 because it contains spaces and a newline.
      conn = createURLConnection("/bea_wls_internal/iiop/ClientLogin",
          "wl-login=" + URLEncoder.encode(getRawLoginParamValue(), "UTF-8"),
          "rand=" + TunnelUtils.getNextRandom(), "HL=12");
    } catch (IOException e) {
      // create an unconnected socket impl to delay the failure until the first write/read
      if (DEBUG) p(e.getMessage());
      return;
    }

    TunneledSocketFactory factory = getTunnelFactory();
    String serverID = "";
    Hashtable ht = null;

    // With more than one cluster member the server id is the hash for this host:port, which may be
    // null if absent; otherwise it is the factory's closed-connections server id. Closed ids go
    // out as serverID, '!', then the list joined with '|'.
    if (factory != null)   {
      ht = factory.getClusterMembers();
      if (ht != null && ht.size() > 1) {
        serverID = (String)ht.get(host+":"+port);
      } else {
        serverID = factory.getClosedConnectionsServerID();
      }
      ArrayList closedIds = factory.getClosedConnections(serverID);
      if (closedIds!=null && !closedIds.isEmpty()) {
        conn.setRequestProperty("WL-Client-closed-ids", serverID+"!"+
				TunnelUtils.convertListToString(closedIds,"|"));
      }
    }

    InputStream is = null;

    // getInputStream sends the request; cookies and cluster members are read before the result
    // check so they are kept even when the result is not OK.
    try {
      // connect to the session URL
      is = conn.getInputStream();
      readCookies(conn);
      updateClusterMembers(conn);
      // Read status code from WL-Result http header
      String res = conn.getHeaderField("WL-Result");
      if ( null == res ){
        throwProtocolException("Tunneling result unspecified - is the HTTP server at host: '" + host
                + "' and port: '" + port + "' a WebLogic Server?");
      } else if (!res.equals("OK")) {
        throwProtocolException("Tunneling result not OK, result: '"+res+"'");
      }
    
      conn.getHeaderField("WL-Version");
        
      // Read connection ID from Conn-Id header
      connectionID = conn.getHeaderField("Conn-Id");
    
      if (connectionID == null) {
        throwProtocolException("Tunneling could not ascertain a connection ID " +
			"from the server");
      }
      backendServerID = conn.getHeaderField("WL-Dest");
      
      ht = factory.getClusterMembers();
      // The closed list is cleared only when the server that answered is the one it was sent for,
      // or the id is not a known cluster hash.
      if (serverID != null &&  
          (backendServerID.equals(serverID) || ht == null || !ht.containsValue(serverID))) {
        factory.clearClosedConnections(serverID); 
      }

      // read in the connection parameters
      TunnelUtils.readConnectionParams(new DataInputStream(is));
    } finally {
      // Drained whether the parameters were read or an exception is escaping.
      TunnelUtils.drainStream(is);
    }
    
    if (DEBUG) p("tunneled connect() succesful to host: '"
		 +host+"' port: '"+port+"' connectionID: '"+connectionID+"'"
		 );

  }

  /**
   * Space-separated login fields ending in a newline.
   */
  private String getRawLoginParamValue() {
    return new StringBuilder().append(getTunnelFactory().getProtocolName()).
            append(" ").append("dummy WLREQS").append(" ").
            append(Version.VERSION_STRING).append(" ").append("dummy").append(" ").append("\n").
            toString();
  }

  /**
   * A factory tunnel host replaces both host and port; otherwise the socket's own host and port
   * are used. Cookies are written after the custom headers, so setRequestProperty replaces any
   * custom Cookie header when cookies exist.
   */
  private URLConnection createURLConnection(String path, String... args) throws IOException {
    String tunnelHost = getTunnelFactory().getTunnelHost();
    int tunnelPort = getTunnelFactory().getTunnelPort();
    if (tunnelHost==null) {
      tunnelHost=host;
      tunnelPort=port;
    }
    URL url = new URL(getTunnelFactory().getProtocolName(), tunnelHost, tunnelPort,
        createUrlString(path, args));
    URLConnection conn = urlConnectionFactory.createUrlConnection(url);

    conn.setConnectTimeout(factory.getTimeout());
    conn.setReadTimeout(factory.getTimeout());
    conn.setUseCaches(false);

    // Add each of the custom headers
    TunnelUtils.setCustomRequestProperties(customHeaders, conn);

    writeCookies(conn);

    // Null until a login response supplies WL-Dest, so the login request itself carries none.
    if ( null != backendServerID )
    {
      conn.setRequestProperty("WL-Dest",backendServerID);
    }
    return conn;
  }

  /**
   * Produces KernelStatus's tunnelling URL for the servlet path, then "/a.tun", then the
   * parameters, as in ".../a.tun?wl-login=...&rand=...&HL=12".
   */
  private  String createUrlString(String servletPath, String[] params) {
    StringBuilder sb = new StringBuilder();
    sb.append(KernelStatus.getTunellingURL(servletPath));
    sb.append(TUNNELING_URL_EXTENSION);
    appendUrlParameters(sb, params);
    return sb.toString();
  }

  /**
   * The first parameter follows '?' and the rest follow '&'; parameters are appended as given, so
   * they must already be encoded.
   */
  private void appendUrlParameters(StringBuilder sb, String ... params) {
    char separator = '?';
    for (String param : params) {
      sb.append(separator).append(param);
      separator = '&';
    }
  }

  protected void connect(SocketAddress address,int timeout) throws IOException {
    super.connect(address,timeout);
  }

  protected BiDirSocketImpl createServerImpl() throws IOException {
    return new TunneledSocketImpl(this, true);
  }
  
  /**
   * Each inner pass is one ClientRecv request. RETRY closes the stream and polls again; WL-Type 0,
   * 2 or 3 routes the body to the server impl's pipe, and any other non-negative type to this
   * impl's pipe. A missing or non-numeric WL-Type stays -1 and ends the loop with a protocol
   * exception.
   */
  public void run() {
    byte[] buf = new byte[READ_PIPE_SIZE];
    int r; // amount read from InputStream
    InputStream is = null;
    try {
      while (!isClosed()) {
	is = null;
	String res = null;
	while (!isClosed()) {
	  if (DEBUG) p("recv()");
	  long now = System.currentTimeMillis();
	  URLConnection conn = createURLConnection("/bea_wls_internal/iiop/ClientRecv",
		TunnelUtils.getRequestArgs(connectionID));
	  is = conn.getInputStream();
	  if (DEBUG) p("run(): got connection in "+(System.currentTimeMillis()-now)+"ms");
	  readCookies(conn);
	  res = conn.getHeaderField("WL-Result");
	  if (DEBUG) {
	    Iterator i = conn.getHeaderFields().entrySet().iterator();
	    String headers="";
	    while (i.hasNext()) {
	      Map.Entry e = (Map.Entry)i.next();
	      headers+="<"+e.getKey()+"="+e.getValue()+">, ";
	    }
	    p("run(): headers: "+headers);
	  }
	  if ( null == res ){
	    throwProtocolException("Tunneling result unspecified - is the HTTP server at host: '" + host
		    + "' and port: '" + port + "' a WebLogic Server?");
	  } else if (res.equals("RETRY")){
	    if (DEBUG) p("run(): retry request");
	    is.close();
	    continue;
	  }
	  // Per response, so a response without WL-Type never takes the previous one's type.
	  int type = -1;
	  boolean requestType = false;
	  try {
	    String typeHeader = conn.getHeaderField("WL-Type");
	    if (typeHeader != null) {
	      type = Integer.parseInt(typeHeader);
	      // these types are requests for the server side impl
	      switch(type) {
		case 0:
		case 2:
		case 3:
		  requestType = true;
	      }

	    }
	  } catch (NumberFormatException nfe) {}
	  // The body is drained before throwing, since the caught exception only closes the stream.
	  if (!res.equals("OK") || type < 0) {
	    TunnelUtils.drainStream(is);
	    throwProtocolException("Tunneling result not OK, result: '"+res+"', id: '"+connectionID+"'");
	  }
	  // READ ALL DATA
	  now = System.currentTimeMillis();
	  // Copies in chunks of READ_PIPE_SIZE until end of stream, then flushes the chosen pipe once
	  // per response.
	  while ((r = is.read(buf))>=0) {
	    if (requestType) {
	      if (DEBUG) p("run(): received ServerSocket request: "+type+" "+r+" bytes in "+(System.currentTimeMillis()-now)+"ms");
	      ((TunneledSocketImpl)serverImpl).outpipe.write(buf,0,r);
	    } else {
	      if (DEBUG) p("run(): received Socket response: "+type+" "+r+" bytes in "+(System.currentTimeMillis()-now)+"ms");
	      outpipe.write(buf,0,r);
	    }
	    now = System.currentTimeMillis();
	  }
	  if (requestType) 
	    ((TunneledSocketImpl)serverImpl).outpipe.flush();
	  else
	    outpipe.flush();
	  is.close();
	}
      }
    } catch (ThreadDeath td) {
      // ThreadDeath is rethrown so a thread stop is not swallowed; every other throwable just ends
      // polling.
      throw td;
    } catch (Throwable t) {
      if (DEBUG) t.printStackTrace();
      // If we don't do this, we will run out of file descriptors.
      try {
	if (is != null)
	  is.close();
      } catch (IOException ioe) {}
    } finally {
      // Runs for every exit from the loop, whether the socket closed or an error occurred.
      cleanUp();
    }
  }

  /**
   * Records this backend and connection id as closed so the next login can report them, then
   * closes both pipes and the server impl; each IOException is ignored so the later steps still
   * run.
   */
  protected void cleanUp() {
    getTunnelFactory().addClosedConnection(backendServerID, connectionID);
    factory.removeServerImpl(serverImpl);
    try { outpipe.close(); } catch (IOException ioe) {}
    try { ((TunneledSocketImpl)serverImpl).outpipe.close(); } catch (IOException ioe) {}
    try { ((TunneledSocketImpl)serverImpl).close(); } catch (IOException ioe) {}
  }

  /**
   * Synchronized so one send per impl is in flight at a time. Setting doOutput makes the request
   * carry buf as its body; only WL-Result is checked, and the response body is always drained.
   */
  protected synchronized void write(byte[] buf, int off, int len) throws IOException {
    if (isClosed())
      throw new IOException("The tunnel is closed");
    if (DEBUG) p("send()");
    URLConnection conn = createURLConnection("/bea_wls_internal/iiop/ClientSend",
        TunnelUtils.getRequestArgs(connectionID));

    InputStream is = null;
    try {
      conn.setDoOutput(true);
      OutputStream os = conn.getOutputStream();
      os.write(buf,off,len);
      os.flush();

      is = conn.getInputStream();
      readCookies(conn);

      // Read status code from WL-Result http header
      String res = conn.getHeaderField("WL-Result");

      if ( null == res ){
        throwProtocolException("Tunneling result unspecified - is the HTTP server at host: '" + host
                + "' and port: '" + port + "' a WebLogic Server?");
      } else if (!res.equals("OK")) {
        throwProtocolException("Tunneling result not OK, result: '"+res+"', id: '"+connectionID+"'");
      }
    } finally {
      TunnelUtils.drainStream(is);
    }
  }

  /**
   * The identity hash tells the messages of separate instances apart.
   */
  private final void p(String msg) {
    System.out.println("<TunneledSocketImpl ("+System.identityHashCode(this)+")>: "+msg);
  }

  /**
   * Always throws; the stack is printed first when debugging.
   */
  private static void throwProtocolException(String s) throws ProtocolException {
    ProtocolException p = new ProtocolException(s);
    if (DEBUG) p.printStackTrace();
    throw p;
  }
}

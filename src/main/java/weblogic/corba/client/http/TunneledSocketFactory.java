package weblogic.corba.client.http;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import weblogic.corba.client.iiop.BiDirSocketFactory;

/** This class creates tunneled sockets and server sockets.
 * 
 * Tunneled streams are those which normally go to a specific location, but get
 * sent to a differen location (the tunnel) via HTTP. The tunnel examines the 
 * HTTP URL and destination and proxies the connection to the ultimate 
 * (behind firewall) destination.
 */
public class TunneledSocketFactory extends BiDirSocketFactory {
    /**
     * Defaults to http; TunneledSSLORBSocketFactory switches it to https.
     */
    private String scheme;

    protected int tunnelPort;

    /**
     * Null until the first createSocket; after that it stays fixed for this factory, whatever
     * target later sockets name.
     */
    protected String tunnelHost;

    private Hashtable clusterMembers = new Hashtable();

    private String tunnelCookiePrefix;

    // <"targetHost:targetPort", "tunnelHost:tunnelPort">, shared by all factories.
    private static Hashtable tunnelTable = new Hashtable();

    /**
     * Whenever a tunnel connection is closed, we have to notify its key on the backend.
     * This map keeps track of the channel keys (Strings) for each backend (also string identifiers).
     */ 
    private HashMap<String, ArrayList<String>> closedConnections = new HashMap<String, ArrayList<String>>();

    static final String HTTP_SCHEME = "http";

    /**
     * Creates a tunneled socket factory.
     */
    public TunneledSocketFactory() {
        if (DEBUG) { p("initialized"); }
        scheme = HTTP_SCHEME;
    }

    /** Sets the protocol name that is used.
     * @param scheme -- Name of the protocol for tunneling. Default is "http".
     */
    public void setProtocolName(String scheme) {
        this.scheme = scheme;
    }

    /**
     * @return the name of the protocol being used.
     */
    public String getProtocolName() {
        return scheme;
    }

    /**
     * Gets the table of cluster members.
     */
    public Hashtable getClusterMembers() {
        // Returns the live table, so changes by the caller change this factory's members.
        return clusterMembers;
    }

    /**
     * Sets the table of cluster members.
     */
    public void setClusterMembers(Hashtable clusterMembers) { 
        // Kept by reference, so later changes to the passed table are seen here.
        this.clusterMembers = clusterMembers;
    }

    /**
     * Returns the host name of the tunnel used by this factory.
     */
    public String getTunnelHost() {
        return tunnelHost;
    }

    /**
     * Returns the port of the tunnel used by this factory.
     */
    public int getTunnelPort() {
        return tunnelPort;
    }

    /**
     * Returns the tunnel cookie prefix, or null if none has been set.
     */
    public String getTunnelCookiePrefix() {
        return tunnelCookiePrefix;
    }

    /**
     * Sets the cookie prefix for this tunnled socket factory.
     */
    public void setTunnelCookiePrefix(String prefix) {
        tunnelCookiePrefix = prefix;
    }    

    /**
     * Creates a tunneled ServerSocket on the given port.
     */
    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
	if (DEBUG) { p("createServerSocket("+port+")"); }

        return new TunneledServerSocket(port, this);
    }

    /**
     * Creates a socket to the given host/port, routed through the tunnel.
     * @param host - The target host.
     * @param port - The target port.
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // Must run first: on the first socket it fixes the tunnelHost and tunnelPort used below.
        setTunnel(host, port);
	if (DEBUG) { p("createSocket("+tunnelHost+":"+tunnelPort+" -> "+host+":"+port+")"); }
        return new TunneledSocket(tunnelHost, tunnelPort, host, port, this);
    }

    protected static void p(String msg) {
        System.err.println("<TunneledSocketFactory> "+msg);
    }

    /** Sets the tunnel host and port, given the target host and port.
     */
    protected void setTunnel(String targetHost, int targetPort) {
        // Look for existing tunnel.
        String serverTunnel = (String) tunnelTable.get(targetHost+":"+targetPort);

        // Set the tunnel host and port if not already set.
        if (tunnelHost == null) {
            // Entries are "host:port", split at the first colon; "gw:7001" gives tunnelHost gw and
            // tunnelPort 7001. A non-numeric port throws NumberFormatException.
            if (serverTunnel != null) { // Defined?
                int idx = serverTunnel.indexOf(':');
                tunnelHost = serverTunnel.substring(0, idx);
                tunnelPort = Integer.parseInt(serverTunnel.substring(idx+1));
            } else { // No explicit tunnel defined, go direct.
                // With no entry the first target acts as its own tunnel, and every later socket
                // from this factory reuses it.
                tunnelHost = targetHost;
                tunnelPort = targetPort;
            }
        }

        // Add host-specific tunnel to global tunnel table, if doesn't exist yet.
        if (serverTunnel == null) { 
            // The table is static, so this records the tunnel for all factories; an existing entry
            // is never overwritten.
            tunnelTable.put(targetHost+":"+targetPort, tunnelHost+":"+tunnelPort);
        }
    }

    /********************** for keeping track of closed streams ******************************/
    /**
     * Adds a closed connection. The channel key is an identifier of the channel on which the tunnel stream has been closed.
     * This channel key belongs to the backend host and must be stored *only* for that host.
     */
    public void addClosedConnection(String backendID, String channelKey) {
        ArrayList<String> l = closedConnections.get(backendID);

        // Lists are created on demand, so a backend becomes a key only once it has a closed
        // channel.
        if (l == null) {
            l = new ArrayList<String>();
            closedConnections.put(backendID, l);
        }

        l.add(channelKey);
    }

    /**
     * Clears the closed connections values.
     */
    public void clearClosedConnections(String serverID) {
        // Drops the backend's whole list; getClosedConnectionsServerID no longer returns that
        // backend afterwards.
        closedConnections.remove(serverID);
    }

    /**
     * @return the list of closed connections
     */
    public ArrayList<String> getClosedConnections(String serverID) {
        // Null, not an empty list, when nothing is recorded; the list returned is the stored one,
        // so changing it changes the record.
        return closedConnections.get(serverID);
    }

    /**
     * Selects an arbitrary serverID of those that we have closed tunnel streams for.
     */
    public String getClosedConnectionsServerID() {
        if (closedConnections.isEmpty()) {
            return null;
        }

        // HashMap order is unspecified, so which backend comes back is arbitrary and may vary
        // between calls.
        return closedConnections.keySet().iterator().next();
    }
}

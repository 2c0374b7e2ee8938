package weblogic.corba.j2ee.naming;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.naming.ConfigurationException;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;

/**
 * A parsed provider URL, "protocol://host:port[,host:port...]" with protocol iiop, iiops, http
 * or https, and the address now in use. It starts at the first address; next() moves on. An
 * IPv6 host is written in brackets, "[::1]:7001".
 */
public final class EndPointSelector {

    private static final String[] PROTOCOLS = {"iiop", "iiops", "http", "https"};

    private final String url;
    private final String protocol;
    private final List<String> hosts = new ArrayList<String>();
    private final List<Integer> ports = new ArrayList<Integer>();
    /**
     * Index into hosts and ports. It is always valid, because the constructor either adds at least
     * one address or throws.
     */
    private int current;

    /**
     * @throws ConfigurationException when url is null or empty
     * @throws InvalidNameException when url is malformed or names another protocol
     */
    public EndPointSelector(String url) throws NamingException {
        if (url == null || url.trim().isEmpty()) {
            throw new ConfigurationException("no provider URL given");
        }
        this.url = url.trim();
        int sep = this.url.indexOf("://");
        // Zero rejects an empty protocol as in "://h:7001", and -1 rejects a URL with no "://" at
        // all.
        if (sep <= 0) {
            throw invalid("missing protocol");
        }
        // Locale.ROOT keeps the lower-casing independent of the default locale, so "IIOP" always
        // matches "iiop".
        protocol = this.url.substring(0, sep).toLowerCase(Locale.ROOT);
        if (!isKnownProtocol(protocol)) {
            throw invalid("unsupported protocol " + protocol);
        }
        String rest = this.url.substring(sep + 3);
        if (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        if (rest.isEmpty()) {
            throw invalid("no address");
        }
        // The -1 limit keeps empty entries. "h:1,,h:2" or a trailing comma then fails in
        // parseAddress instead of being skipped.
        for (String address : rest.split(",", -1)) {
            parseAddress(address.trim());
        }
    }

    private static boolean isKnownProtocol(String p) {
        for (String known : PROTOCOLS) {
            if (known.equals(p)) {
                return true;
            }
        }
        return false;
    }

    private void parseAddress(String address) throws InvalidNameException {
        String host;
        String port;
        if (address.startsWith("[")) {
            int end = address.indexOf(']');
            // The bracketed form needs ':' right after ']', so "[::1]" without a port is rejected.
            if (end < 0 || end + 1 >= address.length() || address.charAt(end + 1) != ':') {
                throw invalid("bad address '" + address + "'");
            }
            host = address.substring(1, end);
            port = address.substring(end + 2);
        } else {
            int colon = address.indexOf(':');
            // More than one ':' without brackets is rejected. An IPv6 host must therefore be
            // bracketed.
            if (colon < 0 || colon != address.lastIndexOf(':')) {
                throw invalid("bad address '" + address + "' (host:port expected)");
            }
            host = address.substring(0, colon);
            port = address.substring(colon + 1);
        }
        if (host.isEmpty() || host.indexOf('/') >= 0) {
            throw invalid("bad host in '" + address + "'");
        }
        int p;
        try {
            // A port that is not a number becomes -1, so the range check below reports it together
            // with 0 and values above 65535.
            p = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            p = -1;
        }
        if (p <= 0 || p > 65535) {
            throw invalid("bad port in '" + address + "'");
        }
        hosts.add(host);
        ports.add(p);
    }

    private InvalidNameException invalid(String why) {
        return new InvalidNameException("Malformed provider URL '" + url + "': " + why);
    }

    public String getURL() {
        return url;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * The current host, without brackets for an IPv6 address.
     */
    public String getHost() {
        return hosts.get(current);
    }

    public int getPort() {
        return ports.get(current);
    }

    /**
     * The current address as "host:port", an IPv6 host in brackets.
     */
    public String getAddress() {
        String host = getHost();
        // Only an IPv6 host can contain ':' here, because the unbracketed form allows exactly one
        // colon.
        return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + getPort();
    }

    /**
     * The current end point as "protocol://host:port".
     */
    public String getKey() {
        return protocol + "://" + getAddress();
    }

    /**
     * The corbaloc URL of the object with the given key at the current address.
     */
    public String getCorbaloc(String objectKey) {
        return "corbaloc:iiop:1.2@" + getAddress() + "/" + objectKey;
    }

    /**
     * Moves to the next address; false when the current one is the last.
     */
    public boolean next() {
        // There is no wrap-around or reset. Once this returns false, the selector stays on the
        // last address.
        if (current + 1 >= hosts.size()) {
            return false;
        }
        current++;
        return true;
    }

    public String toString() {
        return "EndPointSelector[" + url + ", current " + getKey() + "]";
    }
}

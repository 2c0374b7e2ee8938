package weblogic.corba.iiop.http;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Helpers for the client side of the HTTP tunnel.
 */
public final class TunnelUtils {

    /** Query parameter naming the tunnel connection in ClientSend and ClientRecv requests. */
    public static final String CONNECTION_ID_PARAM = "connectionID";

    /**
     * One generator is shared by every caller; getNextRandom serializes access to it on the
     * generator itself.
     */
    private static final Random random = new Random();

    private TunnelUtils() {
    }

    /**
     * Parses the value of weblogic.corba.client.customHeaders: header entries
     * separated by ';', each "name=value" (split at the first '='; name and
     * value trimmed). Entries without a name are skipped. A null value gives
     * no headers.
     */
    public static Properties getProperties(String allProps) {
        Properties props = new Properties();
        if (allProps == null) {
            return props;
        }
        StringTokenizer st = new StringTokenizer(allProps, ";");
        while (st.hasMoreTokens()) {
            String entry = st.nextToken();
            int idx = entry.indexOf('=');
            // An entry without '=' becomes a header with an empty value. Only the first '='
            // splits, so "A=b=c" gives name "A" and value "b=c".
            String name = (idx < 0 ? entry : entry.substring(0, idx)).trim();
            String value = idx < 0 ? "" : entry.substring(idx + 1).trim();
            // A blank name such as " =x" is dropped. A repeated name keeps the value of its last
            // entry, because setProperty overwrites.
            if (name.length() > 0) {
                props.setProperty(name, value);
            }
        }
        return props;
    }

    /**
     * A non-negative random number; requests carry it so no cache answers them.
     */
    public static int getNextRandom() {
        synchronized (random) {
            // The bound is exclusive, so the result lies in 0..Integer.MAX_VALUE-1 and is never
            // negative.
            return random.nextInt(Integer.MAX_VALUE);
        }
    }

    /**
     * The list's elements joined with the separator; "" for a null or empty list.
     */
    public static String convertListToString(List<?> list, String separator) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (Object o : list) {
                // The separator goes only between elements, so [a, b] with "," gives "a,b". A null
                // element is appended as "null".
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(o);
            }
        }
        return sb.toString();
    }

    /**
     * Reads the connection parameters from the body of a ClientLogin response.
     * Layout (java.io.DataOutput encoding):
     * <pre>
     *   int   count                       (4 bytes, big endian)
     *   count times:
     *     UTF name                        (writeUTF: 2-byte length, modified UTF-8)
     *     UTF value
     * </pre>
     * A body that ends before the count carries no parameters.
     */
    public static Properties readConnectionParams(DataInputStream in) throws IOException {
        Properties params = new Properties();
        int count;
        try {
            count = in.readInt();
        } catch (EOFException eof) {
            return params;
        }
        // Only a body that ends before the count is treated as empty. An end of stream inside an
        // entry still throws EOFException.
        if (count < 0) {
            throw new ProtocolException("Tunneling connection parameters: bad count " + count);
        }
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            String value = in.readUTF();
            params.setProperty(name, value);
        }
        return params;
    }

    /**
     * Reads the stream to its end and closes it, so the HTTP connection can be
     * reused; errors are ignored. A null stream is left alone.
     */
    public static void drainStream(InputStream is) {
        if (is == null) {
            return;
        }
        byte[] buf = new byte[512];
        try {
            // Only -1 ends the loop; a read that returns 0 bytes just reads again.
            while (is.read(buf) >= 0) {
                // discard
            }
        } catch (IOException ioe) {
            // nothing more to read
        } finally {
            try {
                is.close();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Sets each property as a request header on the connection.
     */
    public static void setCustomRequestProperties(Properties props, URLConnection conn) {
        if (props == null) {
            return;
        }
        for (String name : props.stringPropertyNames()) {
            conn.setRequestProperty(name, props.getProperty(name));
        }
    }

    /**
     * The query parameter naming the tunnel connection: "connectionID=" and the
     * URL-encoded id (empty when there is none).
     */
    public static String getRequestArgs(String connectionID) {
        // A null id gives "connectionID=". Otherwise the id is encoded as UTF-8 form data, so "a
        // b" becomes "connectionID=a+b".
        return CONNECTION_ID_PARAM + "="
            + (connectionID == null ? "" : URLEncoder.encode(connectionID, StandardCharsets.UTF_8));
    }
}

/*
 * Checks TunnelUtils' helpers for header property strings, count-prefixed connection parameters
 * and URL-encoded request arguments.
 */
package weblogic.corba.iiop.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class TunnelUtilsTest {

    @Test
    public void customHeaderProperties() {
        // Entries split on ';' and are trimmed, each at its first '=': " b = x=y " gives b="x=y",
        // "=z" has an empty key and is dropped, and "c" without '=' maps to "".
        assertEquals(Map.of("a", "1", "b", "x=y", "c", ""), TunnelUtils.getProperties("a=1; b = x=y ;=z;c"));
        assertTrue(TunnelUtils.getProperties(null).isEmpty());
    }

    @Test
    public void connectionParams() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // A pair count, then key and value as modified UTF; an empty stream reads as no
        // parameters, while four 0xff bytes give count -1 and a ProtocolException.
        out.writeInt(2);
        out.writeUTF("HL");
        out.writeUTF("12");
        out.writeUTF("n\u00e4me");
        out.writeUTF("");
        assertEquals(Map.of("HL", "12", "n\u00e4me", ""), params(body.toByteArray()));
        assertEquals(new Properties(), params(new byte[0]));
        try {
            params(new byte[] { -1, -1, -1, -1 });
            fail("negative count read");
        } catch (ProtocolException e) {
        }
    }

    private static Properties params(byte[] b) throws Exception {
        return TunnelUtils.readConnectionParams(new DataInputStream(new ByteArrayInputStream(b)));
    }

    @Test
    public void requestArgsAndLists() {
        // Form encoding in UTF-8: space to '+', '/' to %2F, ä to %C3%A4 and '&' to %26; null gives
        // an empty value.
        assertEquals("connectionID=a+b%2F%C3%A4%26", TunnelUtils.getRequestArgs("a b/\u00e4&"));
        assertEquals("connectionID=", TunnelUtils.getRequestArgs(null));
        assertEquals("1|2", TunnelUtils.convertListToString(Arrays.asList("1", "2"), "|"));
        assertEquals("", TunnelUtils.convertListToString(null, "|"));
    }
}

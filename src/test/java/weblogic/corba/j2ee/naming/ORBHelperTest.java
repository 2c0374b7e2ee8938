/*
 * Tests EndPointSelector's parsing of naming URLs and ORBHelper's per-URL ORBs, whose timeout and
 * SSL context come from the environment each ORB was created with.
 */
package weblogic.corba.j2ee.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.InvalidNameException;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.omg.CORBA.ORB;

public class ORBHelperTest {

    @Test
    public void selectorWalksTheAddressesOfTheUrl() throws Exception {
        // The scheme is lower-cased and a:1 is current first; the key joins protocol and current
        // address, and the corbaloc uses iiop:1.2 even for iiops. next moves to b:2 and returns
        // false past the last.
        EndPointSelector s = new EndPointSelector("IIOPS://a:1,b:2");
        assertEquals("iiops", s.getProtocol());
        assertEquals("iiops://a:1", s.getKey());
        assertEquals("corbaloc:iiop:1.2@a:1/NameService", s.getCorbaloc("NameService"));
        assertTrue(s.next());
        assertEquals("b", s.getHost());
        assertEquals(2, s.getPort());
        assertFalse(s.next());
    }

    @Test
    public void badUrlsAreRefused() throws Exception {
        // Refused with InvalidNameException: a non-IIOP scheme, no port, a non-numeric port and a
        // single slash; an empty URL gives ConfigurationException instead.
        for (String url : new String[] {"t3://a:1", "iiop://a", "iiop://a:x", "iiop:/a:1"}) {
            try {
                new EndPointSelector(url);
                fail(url);
            } catch (InvalidNameException expected) {
            }
        }
        try {
            new EndPointSelector("");
            fail();
        } catch (ConfigurationException expected) {
        }
    }

    @Test
    public void timeoutAndSslContextComeFromTheOrbsEnvironment() throws Exception {
        ORBHelper helper = ORBHelper.getORBHelper();
        Hashtable<String, Object> env = new Hashtable<>();
        // connectTimeout, a string here, wins over clientTimeout, giving 2500 rather than 900;
        // without it 900 is used, and with neither the timeout is 0.
        env.put("weblogic.rmi.clientTimeout", 900);
        env.put("weblogic.jndi.connectTimeout", "2500");
        SSLContext ctx = SSLContext.getDefault();
        env.put(ORBHelper.SSL_CONTEXT, ctx);
        ORB withEnv = helper.getORB("iiop://127.0.0.1:1", env);
        assertSame(withEnv, helper.getCurrent().getORB());
        assertEquals(2500, helper.getORBTimeout(withEnv));
        assertSame(ctx, helper.getSSLContext(withEnv));

        env.remove("weblogic.jndi.connectTimeout");
        ORB clientTimeout = helper.getORB("iiop://127.0.0.1:2", env);
        assertEquals(900, helper.getORBTimeout(clientTimeout));

        ORB plain = helper.getORB("iiop://127.0.0.1:3", new Hashtable<>());
        assertEquals(0, helper.getORBTimeout(plain));
        assertNull(helper.getSSLContext(plain));
        // A URL seen before returns its cached ORB, even with a null environment.
        assertSame(withEnv, helper.getORB("iiop://127.0.0.1:1", null));
    }
}

package weblogic.corba.client.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import weblogic.corba.j2ee.naming.EndPointSelector;

/**
 * ClientORBHelper.createProperties per protocol and ORB type.
 */
public class ClientORBHelperTest {

    /**
     * Prefix of the keys whose presence registers an ORB initializer; the tests append the class
     * name relative to weblogic.corba.client.
     */
    static final String INIT = "org.omg.PortableInterceptor.ORBInitializerClass.weblogic.corba.client.";
    static final String JDK_FACTORY = "com.sun.CORBA.legacy.connection.ORBSocketFactoryClass";
    static final String GF_FACTORY = "com.sun.corba.ee.legacy.connection.ORBSocketFactoryClass";

    private final ClientORBHelper helper = new ClientORBHelper();

    /**
     * Builds properties for the fixed endpoint with only the protocol and environment varying.
     */
    static Properties props(ClientORBHelper helper, String protocol, Hashtable<String, Object> env)
            throws Exception {
        return helper.createProperties(env,
                new EndPointSelector("iiop://127.0.0.1:7001"), protocol, "NameService");
    }

    @After
    public void jdkOrbAgain() {
        ClientORBHelper.setCreationType(OrbCreationType.JDK_ORB);
    }

    @Test
    public void eachProtocolGetsItsInitializersAndSocketFactory() throws Exception {
        // Each row holds a protocol, its expected JDK socket factory relative to
        // weblogic.corba.client, and whether the bidir initializer key must be present: plain iiop
        // and corbaloc get the default factory without it, while iiops, http and https get it.
        String[][] cases = {
            {"iiop", "jdkorb.JdkDefaultORBSocketFactory", "false"},
            {"iiops", "jdkorb.JdkBiDirSSLORBSocketFactory", "true"},
            {"http", "jdkorb.JdkTunneledORBSocketFactory", "true"},
            {"https", "jdkorb.JdkTunneledSSLORBSocketFactory", "true"},
            {"corbaloc", "jdkorb.JdkDefaultORBSocketFactory", "false"},
        };
        for (String[] c : cases) {
            Properties p = props(helper, c[0], new Hashtable<>());
            assertEquals(c[0], "weblogic.corba.client." + c[1], p.get(JDK_FACTORY));
            assertEquals("true", p.get(INIT + "ClientORBInitializer"));
            assertEquals(c[0], Boolean.parseBoolean(c[2]), p.containsKey(INIT + "iiop.BiDirORBInitializer"));
            // The init reference is a GIOP 1.2 corbaloc to the selector's address for every
            // protocol listed, including http and https.
            assertEquals("corbaloc:iiop:1.2@127.0.0.1:7001/NameService",
                    p.get("org.omg.CORBA.ORBInitRef.NameService"));
            assertEquals("0x05010001,0x00010109", p.get("com.sun.CORBA.codeset.wcharsets"));
            assertEquals("GROW", p.get("com.sun.CORBA.giop.ORBGIOP12BuffMgr"));
        }
    }

    @Test
    public void readTimeoutComesFromConnectTimeoutThenClientTimeout() throws Exception {
        String key = "com.sun.CORBA.transport.ORBTCPReadTimeouts";
        Hashtable<String, Object> env = new Hashtable<>();
        // With neither timeout in the environment, no read-timeout key is set at all.
        assertNull(props(helper, "iiop", env).get(key));
        env.put("weblogic.rmi.clientTimeout", 3000);
        // The second of the four colon-separated fields carries the timeout. clientTimeout alone
        // gives 3000 there, and once connectTimeout is also present its 5000 takes that place
        // instead.
        assertEquals("100:3000:300:20", props(helper, "iiop", env).get(key));
        // Given as a String while clientTimeout was an Integer, so both forms are accepted.
        env.put("weblogic.jndi.connectTimeout", "5000");
        assertEquals("100:5000:300:20", props(helper, "iiop", env).get(key));
    }

    @Test
    public void glassfishCreationTypeUsesItsOwnNames() throws Exception {
        // Switching the type also sets the ORB singleton and Util system properties checked below.
        ClientORBHelper.setCreationType(OrbCreationType.GLASSFISH_ORB);
        assertEquals("com.sun.corba.ee.impl.orb.ORBImpl", helper.getORBClass());
        assertEquals("com.sun.corba.ee.impl.orb.ORBSingleton",
                System.getProperty("org.omg.CORBA.ORBSingletonClass"));
        assertEquals("com.sun.corba.ee.impl.javax.rmi.CORBA.Util",
                System.getProperty("javax.rmi.CORBA.UtilClass"));
        Hashtable<String, Object> env = new Hashtable<>();
        // An Integer connect timeout shows up as 7 in the ee-prefixed read-timeout key.
        env.put("weblogic.jndi.connectTimeout", 7);
        Properties p = props(helper, "https", env);
        assertEquals("weblogic.corba.client.glassfish.GlassfishTunneledSSLORBSocketFactory", p.get(GF_FACTORY));
        assertEquals("0x05010001,0x00010109", p.get("com.sun.corba.ee.codeset.wcharsets"));
        assertEquals("GROW", p.get("com.sun.corba.ee.giop.ORBGIOP12BuffMgr"));
        assertEquals("100:7:300:20", p.get("com.sun.corba.ee.transport.ORBTCPReadTimeouts"));
        // Only the GlassFish factory key is set, not the JDK one, yet https still registers the
        // bidir initializer.
        assertFalse(p.containsKey(JDK_FACTORY));
        assertTrue(p.containsKey(INIT + "iiop.BiDirORBInitializer"));
    }
}

package weblogic.corba.client.naming;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Properties;

import org.junit.Test;

/**
 * The bidir switch, read once when ClientORBHelper loads (this class runs in its own JVM).
 */
public class ClientORBHelperBiDirTest {

    static {
        // Set in the static initializer so it is in place before ClientORBHelper loads. A JVM that
        // had already loaded the class would miss it.
        System.setProperty("weblogic.corba.client.bidir", "true");
    }

    @Test
    public void bidirSwitchGivesPlainIiopTheBiDirFactory() throws Exception {
        Properties p = ClientORBHelperTest.props(new ClientORBHelper(), "iiop", new Hashtable<>());
        assertEquals("weblogic.corba.client.jdkorb.JdkBiDirORBSocketFactory",
                p.get(ClientORBHelperTest.JDK_FACTORY));
        // With the switch on, plain iiop also gets the bidir initializer, which
        // ClientORBHelperTest's iiop case does not get.
        assertEquals("true", p.get(ClientORBHelperTest.INIT + "iiop.BiDirORBInitializer"));
    }
}

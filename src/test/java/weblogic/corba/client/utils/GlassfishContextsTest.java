/*
 * Runs every ContextsTestBase test with the client ORB creation type switched to the GlassFish ORB
 * before the class's tests start.
 */
package weblogic.corba.client.utils;

import org.junit.BeforeClass;

import weblogic.corba.client.naming.ClientORBHelper;
import weblogic.corba.client.naming.OrbCreationType;

/** ContextsTestBase with the GlassFish ORB. */
public class GlassfishContextsTest extends ContextsTestBase {

    @BeforeClass
    public static void glassfish() {
        ClientORBHelper.setCreationType(OrbCreationType.GLASSFISH_ORB);
    }
}

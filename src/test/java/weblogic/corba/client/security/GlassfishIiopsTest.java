/*
 * Runs the shared TLS lookup on the GlassFish ORB on a port that was just free, expecting the
 * GlassFish ORBImpl class. The creation type is set before any ORB is made.
 */
package weblogic.corba.client.security;

import static weblogic.corba.client.naming.OrbLookupTestBase.freePort;

import org.junit.Test;

import weblogic.corba.client.naming.ClientORBHelper;
import weblogic.corba.client.naming.OrbCreationType;

public class GlassfishIiopsTest extends IiopsTestBase {

    @Test(timeout = 60000)
    public void lookupOverTlsWithGlassfishOrb() throws Exception {
        ClientORBHelper.setCreationType(OrbCreationType.GLASSFISH_ORB);
        lookupOverTls(freePort(), "com.sun.corba.ee.impl.orb.ORBImpl");
    }
}

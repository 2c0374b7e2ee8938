/*
 * Runs the shared two-address lookup with the JDK creation type, expecting the JDK's ORBImpl
 * class.
 */
package weblogic.corba.client.naming;

import org.junit.Test;

public class JdkOrbLookupTest extends OrbLookupTestBase {

    @Test
    public void lookupWithJdkOrb() throws Exception {
        ClientORBHelper.setCreationType(OrbCreationType.JDK_ORB);
        lookupThroughHelper("com.sun.corba.se.impl.orb.ORBImpl");
    }
}

package weblogic.corba.client.security;

import static weblogic.corba.client.naming.OrbLookupTestBase.freePort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextHelper;

import standin.Tls;
import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * The iiops job as a user runs it: the stand-in's TLS listener, a client SSLContext trusting its
 * certificate in the environment, ORBHelper.getORBReference on an iiops URL, then naming calls on
 * the root context (TLS address from its CSIv2 component) and on "csiv1" (TLS port from its CSIv1
 * component). The references' primary addresses are the TLS ORB's plain port, so the calls only
 * work when the components are followed.
 */
public abstract class IiopsTestBase {

    protected void lookupOverTls(int port, String orbClass) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            Tls.start(port);
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("standin", Tls.certificate());
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers mean the client presents no certificate. The null random source
            // uses the default.
            ctx.init(null, tmf.getTrustManagers(), null);
            Hashtable<String, Object> env = new Hashtable<>();
            env.put(ORBHelper.SSL_CONTEXT, ctx);

            ORBHelper helper = ORBHelper.getORBHelper();
            NamingContextExt root = NamingContextExtHelper.narrow(
                    helper.getORBReference("iiops://127.0.0.1:" + port, env, "NameService"));
            root.rebind(root.to_name("tls"), root.new_context());
            // This reference carries its TLS port in a CSIv1 component, so this call goes down the
            // other path from the root context.
            NamingContextExt csiv1 = NamingContextExtHelper.narrow(root.resolve_str("csiv1"));
            csiv1.rebind(csiv1.to_name("tls"), csiv1.new_context());
            assertTrue(csiv1.resolve_str("tls")._is_a(NamingContextHelper.id()));
            assertTrue(root.resolve_str("tls")._is_a(NamingContextHelper.id()));

            assertEquals(orbClass, helper.getCurrent().getORB().getClass().getName());
            assertTrue(printed.toString(), printed.toString().contains("tls: TLS"));
        } finally {
            System.setOut(out);
        }
    }
}

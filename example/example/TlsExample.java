package example;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import weblogic.corba.client.naming.ClientORBHelper;
import weblogic.corba.client.naming.OrbCreationType;
import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * Example client over TLS: trusts the certificate the stand-in server wrote for its iiops
 * listener, passes that SSLContext in the environment under ORBHelper.SSL_CONTEXT, gets the
 * NameService over iiops and makes naming calls on it and on the "csiv1" context (whose reference
 * gives the TLS port in a CSIv1 component). With -Diiops.ProxyHost/-Diiops.ProxyPort (through
 * JDK_JAVA_OPTIONS under exec:exec) the connection goes through that CONNECT proxy.
 *
 * Usage: TlsExample iiops://127.0.0.1:port [jdk|glassfish]
 */
public class TlsExample {

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "iiops://127.0.0.1:1054";
        if (args.length > 1 && args[1].equals("glassfish")) {
            ClientORBHelper.setCreationType(OrbCreationType.GLASSFISH_ORB);
        }

        // the certificate file the stand-in server printed at start
        String pem = System.getProperty("java.io.tmpdir") + "/standin-tls-"
                + url.substring(url.lastIndexOf(':') + 1) + ".pem";
        X509Certificate cert;
        try (InputStream in = new FileInputStream(pem)) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty keystore. Adding an entry before loading throws
        // KeyStoreException.
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", cert);
        TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Only this one certificate is trusted, not the JDK's default CAs.
        tmf.init(trusted);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered. A null random source means the
        // default one.
        ctx.init(null, tmf.getTrustManagers(), null);
        System.out.println("trusting " + cert.getSubjectX500Principal() + " from " + pem);
        // Only printed here; the values come from the -D options.
        System.out.println("proxy: " + System.getProperty("iiops.ProxyHost", "none") + ":"
                + System.getProperty("iiops.ProxyPort", "-"));

        Hashtable<String, Object> env = new Hashtable<>();
        // The SSLContext reaches the ORB only through this environment key.
        env.put(ORBHelper.SSL_CONTEXT, ctx);
        NamingContextExt root = NamingContextExtHelper.narrow(
                ORBHelper.getORBHelper().getORBReference(url, env, "NameService"));
        System.out.println("ORB: " + ORBHelper.getORBHelper().getCurrent().getORB().getClass().getName());

        root.rebind(root.to_name("tls-example"), root.new_context());
        System.out.println("bound: tls-example");
        // A context whose reference carries the TLS port in a CSIv1 component, so calls on it
        // exercise that path.
        NamingContextExt csiv1 = NamingContextExtHelper.narrow(root.resolve_str("csiv1"));
        csiv1.rebind(csiv1.to_name("tls-example"), csiv1.new_context());
        System.out.println("bound: csiv1/tls-example");
        // Lists both contexts. The reference comparison below only picks the printed prefix.
        for (NamingContextExt ctxt : new NamingContextExt[] { root, csiv1 }) {
            BindingListHolder list = new BindingListHolder();
            ctxt.list(100, list, new BindingIteratorHolder());
            for (int i = 0; i < list.value.length; i++) {
                // Only the first name component of each binding is printed.
                System.out.println("listed: " + (ctxt == csiv1 ? "csiv1/" : "")
                        + list.value[i].binding_name[0].id);
            }
        }
        ORBHelper.getORBHelper().destroyORB(ORBHelper.getORBHelper().getCurrent().getORB());
    }
}

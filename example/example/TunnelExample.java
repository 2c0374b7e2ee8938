package example;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import weblogic.corba.client.naming.ClientORBHelper;
import weblogic.corba.client.naming.OrbCreationType;
import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * Example client for IIOP tunnelled over HTTP or HTTPS: naming calls through the tunnel, then a
 * callback object bound as BiDirCallback, which the server calls back through the tunnel. For
 * https the stand-in's certificate (written to the temporary directory) is trusted.
 *
 * Usage: TunnelExample <http|https://host:port> [jdk|glassfish]
 */
public class TunnelExample {

    public static void main(String[] args) throws Exception {
        // read when the tunnel classes load; the stand-in prints it with each login
        System.setProperty("weblogic.corba.client.customHeaders", "X-Tunnel-Demo=TunnelExample");
        // Without arguments, plain HTTP on the local default port is used.
        String url = args.length > 0 ? args[0] : "http://127.0.0.1:1056";
        if (args.length > 1 && args[1].equals("glassfish")) {
            ClientORBHelper.setCreationType(OrbCreationType.GLASSFISH_ORB);
        }
        Hashtable<String, Object> env = new Hashtable<>();
        // Only https URLs get an SSLContext; for http the environment stays empty.
        if (url.startsWith("https:")) {
            env.put(ORBHelper.SSL_CONTEXT, trusting(new File(System.getProperty("java.io.tmpdir"),
                    "standin-tls-" + URI.create(url).getPort() + ".pem")));
        }

        NamingContextExt root = NamingContextExtHelper.narrow(
                ORBHelper.getORBHelper().getORBReference(url, env, "NameService"));
        ORB orb = ORBHelper.getORBHelper().getCurrent().getORB();
        System.out.println("ORB: " + orb.getClass().getName());
        root.rebind(root.to_name("tunnelled"), root.new_context());
        System.out.println("resolved: tunnelled is a naming context: "
                + root.resolve_str("tunnelled")._is_a(NamingContextHelper.id()));
        BindingListHolder list = new BindingListHolder();
        root.list(100, list, new BindingIteratorHolder());
        for (Binding b : list.value) {
            System.out.println("listed: " + b.binding_name[0].id);
        }

        // Same export as BiDirExample: the POA is activated before the reference is bound, so the
        // server's call is dispatched.
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        BiDirExample.Callback callback = new BiDirExample.Callback(orb);
        root.rebind(root.to_name("BiDirCallback"), poa.servant_to_reference(callback));
        System.out.println("bound: BiDirCallback");
        // Waits up to 10 s. The ORB is destroyed on both paths.
        if (callback.called.await(10, TimeUnit.SECONDS)) {
            System.out.println("the server called back through the tunnel");
            Thread.sleep(500); // let the reply go out before the ORB is destroyed
        } else {
            System.out.println("no callback within 10 seconds");
        }
        ORBHelper.getORBHelper().destroyORB(orb);
    }

    /** An SSLContext trusting the certificate in the given PEM file. */
    static SSLContext trusting(File pem) throws Exception {
        // load(null, null) gives an empty keystore that accepts the entry below.
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        // A missing file throws FileNotFoundException; the stream is closed in every case.
        try (InputStream in = new FileInputStream(pem)) {
            ks.setCertificateEntry("standin",
                    CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        // The resulting context trusts only the certificate from the file.
        TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }
}

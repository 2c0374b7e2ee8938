package weblogic.corba.client.http;

import static weblogic.corba.client.naming.OrbLookupTestBase.freePort;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import example.TunnelExample;
import standin.StandInServer;
import standin.Tunnel;

/**
 * The tunnel job as a user runs it: TunnelExample against the stand-in's tunnel end points does
 * naming calls through the tunnel and gets the server's callback through it.
 */
public abstract class TunnelTestBase {

    protected void namingAndCallbackThroughTunnel(String scheme, String orb) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            int port = freePort();
            int http = freePort();
            int https = freePort();
            StandInServer.start(port);
            Tunnel.start(http, https, port);
            // The URL takes the tunnel port matching the scheme; the second argument names the
            // ORB.
            TunnelExample.main(new String[] {
                scheme + "://127.0.0.1:" + (scheme.equals("http") ? http : https), orb });
        } finally {
            // Restored before the asserts, so that failures print normally.
            System.setOut(out);
        }
        String s = printed.toString();
        assertTrue(s, s.contains("tunnel: " + scheme + " ClientLogin -> " + scheme));
        assertTrue(s, s.contains("X-Tunnel-Demo: TunnelExample"));
        // A GIOP request, type 0, went out through ClientSend before the rebind.
        assertTrue(s, s.matches(
                "(?s).*tunnel: " + scheme + " ClientSend \\S+ GIOP type 0.*request rebind.*"));
        assertTrue(s, s.contains("listed: tunnelled"));
        // the server's request came back through ClientRecv as WL-Type 0 and was answered
        assertTrue(s, s.matches(
                "(?s).*ClientRecv \\S+ GIOP type 0.*callback: hello.*ClientSend \\S+ GIOP type 1.*"));
        assertTrue(s, s.contains("the server called back through the tunnel"));
    }
}

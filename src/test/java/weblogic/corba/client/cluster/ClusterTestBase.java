package weblogic.corba.client.cluster;

import static weblogic.corba.client.naming.OrbLookupTestBase.freePort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Hashtable;

import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextHelper;

import standin.Cluster;
import standin.StandInServer;
import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * The cluster job as a user runs it: the clustered reference "cluster" from the stand-in's naming
 * service is called repeatedly; the calls go round the three replicas, and after replica 2 is
 * stopped the call that picks it fails over, the reply brings the new membership, and later calls
 * carry the new version.
 */
public abstract class ClusterTestBase {

    /** A port P with P..P+3 free. */
    static int freeBase() throws Exception {
        while (true) {
            int p = freePort();
            // freePort checks P; these sockets only probe P+1..P+3 and are closed again on leaving
            // the try.
            try (ServerSocket a = new ServerSocket(p + 1); ServerSocket b = new ServerSocket(p + 2);
                 ServerSocket c = new ServerSocket(p + 3)) {
                return p;
            } catch (IOException busy) {
            }
        }
    }

    protected void balanceAndFailOver() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            int port = freeBase();
            Cluster.start(StandInServer.start(port), port);
            NamingContextExt root = NamingContextExtHelper.narrow(ORBHelper.getORBHelper().getORBReference(
                    "iiop://127.0.0.1:" + port, new Hashtable<>(), "NameService"));
            NamingContext cluster = NamingContextHelper.narrow(root.resolve_str("cluster"));

            // Round-robin starts past the first replica, so the first call goes to replica 2.
            assertEquals("replica-2 replica-3 replica-1", servedBy(cluster));
            Cluster.stop(2);
            // The call that picks replica 2 fails over to replica 1; the next two calls follow
            // round-robin over replicas 3 and 1.
            assertEquals("replica-1 replica-3 replica-1", servedBy(cluster));
            String log = printed.toString();
            assertTrue(log, log.contains("replica 1: sent cluster version 2 with 2 replicas"));
            assertTrue(log, log.contains("replica 3: list, caller's cluster version 2"));
        } finally {
            System.setOut(out);
        }
    }

    private static String servedBy(NamingContext cluster) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            BindingListHolder list = new BindingListHolder();
            // The first binding's id names the replica that served the call.
            cluster.list(10, list, new BindingIteratorHolder());
            sb.append(i == 0 ? "" : " ").append(list.value[0].binding_name[0].id);
        }
        return sb.toString();
    }
}

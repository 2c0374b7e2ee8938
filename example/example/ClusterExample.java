package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextHelper;

import weblogic.corba.client.naming.ClientORBHelper;
import weblogic.corba.client.naming.OrbCreationType;
import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * Example client: resolves the server's clustered reference "cluster" and calls list() on it
 * repeatedly; each replica holds only its own binding, so the result names the replica that served
 * the call. After six calls it waits for Enter (type "stop 2" in the server first), then calls six
 * more times.
 *
 * Usage: ClusterExample <url> [jdk|glassfish]
 */
public class ClusterExample {

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "iiop://127.0.0.1:1050";
        if (args.length > 1 && args[1].equals("glassfish")) {
            ClientORBHelper.setCreationType(OrbCreationType.GLASSFISH_ORB);
        }

        NamingContextExt root = NamingContextExtHelper.narrow(
                ORBHelper.getORBHelper().getORBReference(url, new Hashtable<String, Object>(), "NameService"));
        // Narrowed to a plain NamingContext. Each list() is a separate call and may reach a
        // different replica.
        NamingContext cluster = NamingContextHelper.narrow(root.resolve_str("cluster"));
        calls(cluster, 1);
        System.out.println("type \"stop 2\" in the server, then press Enter here");
        // Blocks until a line or the end of input; either way the second round follows.
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        // Numbering continues at 7, so the two rounds print calls 1 to 12.
        calls(cluster, 7);
        ORBHelper.getORBHelper().destroyORB(ORBHelper.getORBHelper().getCurrent().getORB());
    }

    /**
     * Makes six calls numbered first to first+5. Only the first binding is read, because each
     * replica holds just its own. Up to 10 are returned in the list, and the iterator is ignored.
     */
    private static void calls(NamingContext cluster, int first) throws Exception {
        for (int i = first; i < first + 6; i++) {
            BindingListHolder list = new BindingListHolder();
            cluster.list(10, list, new BindingIteratorHolder());
            System.out.println("call " + i + " served by " + list.value[0].binding_name[0].id);
        }
    }
}

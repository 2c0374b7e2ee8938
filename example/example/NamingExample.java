/*
 * Fetches the server's NameService through the thin client and runs one bind, resolve and list on
 * it. The name "example" is bound to a fresh context, resolved back and checked for the
 * NamingContext repository id, then every binding in the root is printed.
 */
package example;

import java.util.Hashtable;

import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextHelper;

import weblogic.corba.client.naming.ClientORBHelper;
import weblogic.corba.client.naming.OrbCreationType;
import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * Example client: gets the server's NameService through the thin client, binds a name,
 * resolves and lists it.
 *
 * Usage: NamingExample <url> [jdk|glassfish]
 */
public class NamingExample {

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "iiop://127.0.0.1:1050";
        if (args.length > 1 && args[1].equals("glassfish")) {
            ClientORBHelper.setCreationType(OrbCreationType.GLASSFISH_ORB);
        }

        // An empty environment carries no credentials or SSL context, so the connection is plain
        // IIOP with no login.
        Hashtable<String, Object> env = new Hashtable<>();
        NamingContextExt root = NamingContextExtHelper.narrow(
                ORBHelper.getORBHelper().getORBReference(url, env, "NameService"));
        System.out.println("ORB: " + ORBHelper.getORBHelper().getCurrent().getORB().getClass().getName());

        NameComponent[] name = root.to_name("example");
        // rebind, unlike bind, overwrites an earlier binding of "example", so repeated runs
        // succeed.
        root.rebind(name, root.new_context());
        System.out.println("bound: example");
        org.omg.CORBA.Object resolved = root.resolve_str("example");
        System.out.println("resolved: example is a naming context: "
                + resolved._is_a(NamingContextHelper.id()));

        BindingListHolder list = new BindingListHolder();
        // At most 100 bindings come back in list.value; any further bindings would be in the
        // iterator, which is ignored here.
        root.list(100, list, new BindingIteratorHolder());
        for (int i = 0; i < list.value.length; i++) {
            System.out.println("listed: " + root.to_string(list.value[i].binding_name));
        }
        ORBHelper.getORBHelper().destroyORB(ORBHelper.getORBHelper().getCurrent().getORB());
    }
}

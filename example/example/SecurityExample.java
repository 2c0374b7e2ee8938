package example;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import weblogic.corba.client.naming.ClientORBHelper;
import weblogic.corba.client.naming.OrbCreationType;
import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * Example client: gets the server's NameService with a user and password in the environment and
 * makes two naming calls (the server prints each call as run by that user, the first establishing
 * a CSIv2 context, the later ones in it), then tries the same user with a wrong password, which
 * the server refuses.
 *
 * Usage: SecurityExample <url> [jdk|glassfish] [user:password]
 */
public class SecurityExample {

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "iiop://127.0.0.1:1050";
        if (args.length > 1 && args[1].equals("glassfish")) {
            ClientORBHelper.setCreationType(OrbCreationType.GLASSFISH_ORB);
        }
        // Expected as user:password, split at the first colon, so the password may contain colons.
        // Input without a colon fails in substring with index -1.
        String login = args.length > 2 ? args[2] : "demo:demo-password";
        String user = login.substring(0, login.indexOf(':'));

        Hashtable<String, Object> env = new Hashtable<>();
        // Principal and credentials go in through the environment of getORBReference.
        env.put(Context.SECURITY_PRINCIPAL, user);
        env.put(Context.SECURITY_CREDENTIALS, login.substring(login.indexOf(':') + 1));
        NamingContextExt root = NamingContextExtHelper.narrow(
                ORBHelper.getORBHelper().getORBReference(url, env, "NameService"));
        // new_context and rebind are the two naming calls made as this user.
        root.rebind(root.to_name("secured"), root.new_context());
        System.out.println("as " + user + ": bound secured");

        // Same environment with only the password changed, so the user stays the same.
        env.put(Context.SECURITY_CREDENTIALS, "wrong-password");
        try {
            ORBHelper.getORBHelper().getORBReference(url, env, "NameService");
            System.out.println("wrong password: accepted");
        } catch (NamingException e) {
            System.out.println("wrong password: refused ("
                    + e.getRootCause().getClass().getSimpleName() + ")");
        }
        ORBHelper.getORBHelper().destroyORB(ORBHelper.getORBHelper().getCurrent().getORB());
    }
}

package weblogic.corba.client.security;

import static weblogic.corba.client.naming.OrbLookupTestBase.freePort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

import org.omg.CORBA.NO_PERMISSION;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import standin.Security;
import standin.StandInServer;
import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * CSIv2 authentication as a user runs it: credentials in the environment of getORBReference, calls
 * on the stand-in server, which prints who each call runs as.
 */
public abstract class SecurityTestBase {

    protected void authenticateThroughHelper() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush puts each printed line in the buffer before the pattern is matched.
        System.setOut(new PrintStream(printed, true));
        try {
            int port = freePort();
            StandInServer.start(port);
            // This is the account the server accepts. The environment below sends the same user
            // and password.
            Security.setUser("alice:secret");
            String url = "iiop://127.0.0.1:" + port;

            Hashtable<String, Object> env = new Hashtable<>();
            env.put(Context.SECURITY_PRINCIPAL, "alice");
            env.put(Context.SECURITY_CREDENTIALS, "secret");
            NamingContextExt root = NamingContextExtHelper.narrow(
                    ORBHelper.getORBHelper().getORBReference(url, env, "NameService"));
            root.rebind(root.to_name("secured"), root.new_context());
            // the server forgets the context: the next call is told "no context" and retried
            // with a new EstablishContext, the old id sent for discard
            Security.forgetContexts();
            root.resolve_str("secured");
            // a thread without a pushed subject sends no SAS context
            Thread anonymous = new Thread(root::_non_existent);
            anonymous.start();
            anonymous.join();
            // The \1 backreference ties the rebind, the refusal and the discard to the first
            // context id. The negative lookahead requires the retried resolve_str to establish a
            // different id.
            assertTrue(printed.toString(), printed.toString().matches("(?s).*"
                    + "_non_existent as user alice, context (\\d+) established\n"
                    + ".*rebind as user alice in context \\1\n"
                    + ".*resolve_str refused: no context \\1\n"
                    + ".*discarded context \\1\n"
                    + ".*resolve_str as user alice, context (?!\\1\n)\\d+ established\n"
                    + ".*_non_existent as anonymous\n.*"));

            // The same environment is reused with only the password changed.
            env.put(Context.SECURITY_CREDENTIALS, "wrong");
            try {
                ORBHelper.getORBHelper().getORBReference(url, env, "NameService");
                fail("a wrong password was accepted");
            } catch (NamingException e) {
                // The server's NO_PERMISSION arrives as the root cause of the NamingException.
                assertEquals(NO_PERMISSION.class, e.getRootCause().getClass());
            }
            assertTrue(printed.toString().contains("refused: wrong user or password for alice"));
        } finally {
            System.setOut(out);
        }
    }
}

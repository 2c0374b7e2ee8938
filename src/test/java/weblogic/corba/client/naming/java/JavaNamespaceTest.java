/*
 * Exercises java: names resolved through InitialContext when URL_PKG_PREFIXES points at
 * weblogic.corba.client.naming. One test checks that the java:comp names yield objects of the
 * expected types. The other shows that two separate InitialContexts see the same bindings, that
 * bad composite names fail with specific NamingException subtypes, and that java:global goes to
 * whatever INITIAL_CONTEXT_FACTORY the caller's environment names. GlobalFactory holds one static
 * context, so its bindings last for the rest of the JVM.
 */
package weblogic.corba.client.naming.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import javax.ejb.spi.HandleDelegate;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.NotContextException;
import javax.naming.spi.InitialContextFactory;
import javax.transaction.UserTransaction;

import org.junit.Test;
import org.omg.CORBA.ORB;

import weblogic.jndi.SimpleContext;
import weblogic.rmi.extensions.DisconnectMonitor;
import weblogic.workarea.WorkContextMap;

/**
 * The java: name space through InitialContext with URL_PKG_PREFIXES: the java:comp names, the
 * shared space with composite names, and java:global going to the caller's initial context.
 */
public class JavaNamespaceTest {

    /** The caller's initial context: java:global names end up here. */
    public static class GlobalFactory implements InitialContextFactory {
        /**
         * A single static SimpleContext, so the test and every InitialContext built with this
         * factory share the same bindings.
         */
        static final SimpleContext GLOBAL = new SimpleContext();

        public Context getInitialContext(Hashtable<?, ?> env) {
            return GLOBAL;
        }
    }

    /**
     * Without withGlobal no initial context factory is set, and only URL-scheme names such as
     * java: can resolve.
     */
    private static Context context(boolean withGlobal) throws NamingException {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.URL_PKG_PREFIXES, "weblogic.corba.client.naming");
        if (withGlobal) {
            env.put(Context.INITIAL_CONTEXT_FACTORY, GlobalFactory.class.getName());
        }
        return new InitialContext(env);
    }

    @Test
    public void javaCompNamesResolve() throws Exception {
        Context ctx = context(false);
        assertTrue(ctx.lookup("java:comp/UserTransaction") instanceof UserTransaction);
        assertTrue(ctx.lookup("java:comp/HandleDelegate") instanceof HandleDelegate);
        assertTrue(ctx.lookup("java:comp/ORB") instanceof ORB);
        assertTrue(ctx.lookup("java:comp/WorkContextMap") instanceof WorkContextMap);
        assertTrue(ctx.lookup("java:comp/DisconnectMonitor") instanceof DisconnectMonitor);
    }

    @Test
    public void sharedSpaceCompositeNamesAndGlobal() throws Exception {
        // a has no initial context factory and b uses GlobalFactory, yet both see the same
        // java:comp bindings.
        Context a = context(false), b = context(true);
        a.createSubcontext("java:comp/test");
        a.bind("java:comp/test/x", "one");
        assertEquals("one", b.lookup("java:comp/test/x"));
        assertEquals("x", b.list("java:comp/test").next().getName());
        try {
            // x is bound to a String, so resolving past it raises NotContextException rather than
            // NameNotFoundException.
            a.lookup("java:comp/test/x/y");
            fail("looked up under a string");
        } catch (NotContextException expected) {
        }
        try {
            // Binding creates no intermediate contexts, so "missing" has to exist beforehand.
            a.bind("java:missing/x", "v");
            fail("bound under a missing context");
        } catch (NameNotFoundException expected) {
        }
        b.unbind("java:comp/test/x");
        try {
            a.lookup("java:comp/test/x");
            fail("unbound name still there");
        } catch (NameNotFoundException expected) {
        }

        // java:global goes to the initial context of the caller's environment
        GlobalFactory.GLOBAL.createSubcontext("java:global").bind("app", "global");
        // b passes the full java:global name to GLOBAL, for both lookups and binds, as the direct
        // lookup on GLOBAL below confirms.
        assertEquals("global", b.lookup("java:global/app"));
        b.bind("java:global/other", "bound");
        assertEquals("bound", GlobalFactory.GLOBAL.lookup("java:global/other"));
        try {
            // a names no initial context factory, so java:global has nowhere to go and fails with
            // NoInitialContextException.
            a.lookup("java:global/app");
            fail("java:global without an initial context factory");
        } catch (NoInitialContextException expected) {
        }
    }
}

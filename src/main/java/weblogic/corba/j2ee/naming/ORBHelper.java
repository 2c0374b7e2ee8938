package weblogic.corba.j2ee.naming;

import java.io.IOException;
import java.io.Serializable;
import java.security.Principal;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;

import org.glassfish.hk2.api.AnnotationLiteral;
import org.glassfish.hk2.api.DynamicConfigurationService;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.ServiceLocatorFactory;
import org.glassfish.hk2.utilities.ClasspathDescriptorFileFinder;
import org.jvnet.hk2.annotations.Contract;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TIMEOUT;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.ORBPackage.InvalidName;

import weblogic.corba.client.spi.ServiceManager;
import weblogic.jndi.security.internal.client.ClientSubjectPusher;
import weblogic.security.auth.login.PasswordCredential;
import weblogic.security.subject.AbstractSubject;
import weblogic.security.subject.SubjectManager;

/**
 * Creates and caches the ORBs that talk to the end points of a provider URL
 * ("iiop|iiops|http|https://host:port[,host:port...]"), one ORB per end point, and keeps track of
 * the calling thread's current ORB. The implementation in use is the @ThinClient service found
 * through HK2.
 */
@Contract
public abstract class ORBHelper {

    /**
     * Environment key of a javax.net.ssl.SSLContext for the ORB created with that environment.
     */
    public static final String SSL_CONTEXT = "weblogic.corba.client.SSLContext";

    private static final String CONNECT_TIMEOUT = "weblogic.jndi.connectTimeout";
    private static final String CLIENT_TIMEOUT = "weblogic.rmi.clientTimeout";
    private static final String ORB_CLASS = "org.omg.CORBA.ORBClass";
    private static final String NAME_SERVICE = "NameService";

    private static boolean getDebug() {
        try {
            return Boolean.getBoolean("weblogic.debug.client.naming");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Read once, when the class is loaded. Changing the system property later has no effect.
     */
    private static final boolean DEBUG = getDebug();

    /**
     * Volatile, so a thread that sees a non-null value also sees a fully constructed helper
     * without taking the lock.
     */
    private static volatile ORBHelper helper;

    /**
     * Cached ORBs by end point key, and what was recorded for each when it was created.
     */
    private final Map<String, ORB> orbs = new HashMap<String, ORB>();
    /**
     * Keyed by ORB identity, not equals. Every ORB in orbs has an entry here; both maps change
     * only under the lock on this.
     */
    private final Map<ORB, OrbEntry> entries = new IdentityHashMap<ORB, OrbEntry>();

    private static final class OrbEntry {
        final String key;
        final Hashtable env;
        final String initialRef;
        final ORBInfo info;

        OrbEntry(String key, Hashtable env, String initialRef, ORBInfo info) {
            this.key = key;
            this.env = env;
            this.initialRef = initialRef;
            this.info = info;
        }
    }

    /**
     * The @ThinClient ORBHelper service, looked up once in a locator populated from the HK2
     * descriptors (META-INF/hk2-locator/default) on the classpath.
     */
    public static ORBHelper getORBHelper() {
        ORBHelper h = helper;
        if (h == null) {
            synchronized (ORBHelper.class) {
                h = helper;
                if (h == null) {
                    // If the lookup throws, helper stays null and the next call tries again.
                    h = lookupHelper();
                    helper = h;
                }
            }
        }
        return h;
    }

    private static ORBHelper lookupHelper() {
        ServiceLocator locator = ServiceLocatorFactory.getInstance().create(null);
        try {
            locator.getService(DynamicConfigurationService.class).getPopulator()
                    .populate(new ClasspathDescriptorFileFinder(ORBHelper.class.getClassLoader()));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the HK2 service descriptors", e);
        }
        ORBHelper h = locator.getService(ORBHelper.class, new ThinClientLiteral());
        if (h == null) {
            throw new IllegalStateException(
                    "No @ThinClient ORBHelper service in META-INF/hk2-locator/default");
        }
        if (DEBUG) {
            p("using " + h.getClass().getName());
        }
        return h;
    }

    private static final class ThinClientLiteral
            extends AnnotationLiteral<ThinClient> implements ThinClient {
        private static final long serialVersionUID = 1L;
    }

    /**
     * The calling thread's current ORB, or null.
     */
    public abstract ORBInfo getCurrent();

    /**
     * Makes info the calling thread's current ORB; null clears it.
     */
    public abstract void setCurrent(ORBInfo info);

    protected abstract ORBInfo createORBInfo(ORB orb, String key);

    /**
     * The value of org.omg.CORBA.ORBClass for the ORBs this helper creates.
     */
    protected abstract String getORBClass();

    protected boolean isThinClientHelper() {
        return false;
    }

    /**
     * Sets the JVM-wide properties ORB creation depends on; runs before each ORB is created.
     */
    protected void configureSystemProperties() {
    }

    /**
     * The properties for a new ORB talking to the selector's current end point. Here only the
     * initial reference: ORBInitRef.initialRef is the corbaloc URL of that object there.
     */
    protected Properties createProperties(Hashtable env, EndPointSelector selector,
            String protocol, String initialRef) {
        Properties props = new Properties();
        if (initialRef != null) {
            // For initialRef "NameService" at h:7001 this puts
            // "org.omg.CORBA.ORBInitRef.NameService" = "corbaloc:iiop:1.2@h:7001/NameService".
            props.put("org.omg.CORBA.ORBInitRef." + initialRef, selector.getCorbaloc(initialRef));
        }
        return props;
    }

    /**
     * Called when orb's end point could not be reached: forgets the cached ORB and its
     * environment, and clears the calling thread's current ORB if it was this one.
     */
    protected void discardOrb(ORB orb, EndPointSelector selector) {
        if (DEBUG) {
            p("discardOrb(" + selector.getKey() + ")");
        }
        forget(orb);
    }

    /**
     * The ORB for the first end point of url, created or taken from the cache, made the calling
     * thread's current ORB. Its NameService initial reference names that end point. The end point
     * is not contacted. Credentials in env (Context.SECURITY_PRINCIPAL and
     * SECURITY_CREDENTIALS) become the calling thread's identity.
     */
    public ORB getORB(String url, Hashtable env) throws NamingException {
        return getORB(new EndPointSelector(url), env, NAME_SERVICE);
    }

    /**
     * The object with the bootstrap key initialRef at the first end point of url that has it, on
     * that end point's ORB, which becomes the calling thread's current ORB. An end point that
     * cannot be reached has its ORB discarded.
     *
     * @throws CommunicationException when no end point gives the object
     */
    public org.omg.CORBA.Object getORBReference(String url, Hashtable env, String initialRef)
            throws NamingException {
        if (initialRef == null || initialRef.isEmpty()) {
            throw new ConfigurationException("no initial reference name given");
        }
        EndPointSelector selector = new EndPointSelector(url);
        Throwable cause;
        // End points are tried in URL order. Any other SystemException ends the search at once,
        // without trying the remaining addresses.
        do {
            ORB orb = getORB(selector, env, initialRef);
            try {
                org.omg.CORBA.Object ref = resolve(orb, selector, initialRef);
                // _non_existent() contacts the server, so an unreachable end point shows up here
                // as a communication failure.
                if (ref != null && !ref._non_existent()) {
                    return ref;
                }
                // The end point answers but has no such object: keep its ORB.
                cause = new OBJECT_NOT_EXIST(initialRef + " not found at " + selector.getKey());
            } catch (COMM_FAILURE | TRANSIENT | NO_RESPONSE | TIMEOUT e) {
                cause = e;
                // Unreachable: the ORB is discarded, so the next request for this end point
                // creates a fresh one.
                discardOrb(orb, selector);
            } catch (OBJECT_NOT_EXIST e) {
                cause = e;
            } catch (SystemException e) {
                throw namingException(new NamingException("Could not get " + initialRef
                        + " from " + selector.getKey()), e);
            }
            if (DEBUG) {
                p("getORBReference(" + initialRef + ") at " + selector.getKey() + ": " + cause);
            }
        } while (selector.next());
        // cause always holds the failure at the last end point tried, because every pass through
        // the loop either returns, throws or sets it.
        throw namingException(new CommunicationException("Could not get " + initialRef
                + " from " + selector.getURL()), cause);
    }

    private org.omg.CORBA.Object resolve(ORB orb, EndPointSelector selector, String initialRef) {
        OrbEntry entry;
        // The lock covers only the map lookup. The remote calls below run without it.
        synchronized (this) {
            entry = entries.get(orb);
        }
        // The ORB's initial reference can be used only if the ORB was created for this initialRef.
        // An ORB cached first for another name, such as NameService, falls back to the corbaloc
        // URL.
        if (entry != null && initialRef.equals(entry.initialRef)) {
            try {
                return orb.resolve_initial_references(initialRef);
            } catch (InvalidName e) {
                // fall back to the corbaloc below
            }
        }
        return orb.string_to_object(selector.getCorbaloc(initialRef));
    }

    private ORB getORB(EndPointSelector selector, Hashtable env, String initialRef)
            throws NamingException {
        String key = selector.getKey();
        OrbEntry entry;
        synchronized (this) {
            ORB orb = orbs.get(key);
            // The cache key is the end point alone. A later call with another env or initialRef
            // gets the ORB, environment and initial reference recorded by the first call.
            // entries.get cannot return null here, because both maps are updated together under
            // this lock.
            entry = (orb == null) ? createORB(selector, env, initialRef) : entries.get(orb);
        }
        // Both steps apply only to the calling thread, so they run outside the lock.
        setCurrent(entry.info);
        pushCredentials(env);
        return entry.info.getORB();
    }

    /**
     * Creates and caches the ORB for the selector's current end point; the caller holds the lock.
     */
    private OrbEntry createORB(EndPointSelector selector, Hashtable env, String initialRef)
            throws NamingException {
        String key = selector.getKey();
        if (DEBUG) {
            p("creating ORB for " + key);
        }
        // Runs under the lock, so two ORB creations by this helper never interleave their system
        // property changes.
        configureSystemProperties();
        ORB orb;
        ORBInfo info;
        try {
            Properties props = createProperties(env, selector, selector.getProtocol(), initialRef);
            // Put after createProperties, so getORBClass() wins over any ORBClass a subclass sets.
            props.put(ORB_CLASS, getORBClass());
            orb = ORB.init(new String[0], props);
        } catch (RuntimeException e) {
            throw namingException(new ConfigurationException("Could not create an ORB for "
                    + key), e);
        }
        try {
            info = createORBInfo(orb, key);
        } catch (RuntimeException e) {
            // Nothing has been cached yet; destroying the ORB leaves no half-set-up ORB behind.
            destroy(orb);
            throw namingException(new ConfigurationException("Could not set up the ORB for "
                    + key), e);
        }
        // A shallow copy, so later changes to the caller's Hashtable do not change what
        // getORBTimeout and getSSLContext report.
        Hashtable copy = (env == null) ? new Hashtable() : new Hashtable(env);
        OrbEntry entry = new OrbEntry(key, copy, initialRef, info);
        entries.put(orb, entry);
        orbs.put(key, orb);
        return entry;
    }

    /**
     * Destroys orb (failures are ignored) and forgets it.
     */
    public void destroyORB(ORB orb) {
        if (orb == null) {
            return;
        }
        // Forgotten first, so getORB stops handing out this ORB before it is destroyed.
        forget(orb);
        destroy(orb);
    }

    private static void destroy(ORB orb) {
        try {
            orb.destroy();
        } catch (RuntimeException e) {
            if (DEBUG) {
                p("destroy: " + e);
            }
        }
    }

    private void forget(ORB orb) {
        synchronized (this) {
            OrbEntry entry = entries.remove(orb);
            // The key is removed only while it still maps to this ORB, so forgetting an old ORB
            // keeps a newer one cached for the same end point.
            if (entry != null && orbs.get(entry.key) == orb) {
                orbs.remove(entry.key);
            }
        }
        // Only the calling thread's current ORB is cleared. Other threads keep theirs.
        ORBInfo current = getCurrent();
        if (current != null && current.getORB() == orb) {
            setCurrent(null);
        }
    }

    /**
     * The timeout in milliseconds the environment gave when orb was created:
     * weblogic.jndi.connectTimeout, else weblogic.rmi.clientTimeout, else 0.
     */
    public int getORBTimeout(ORB orb) {
        Hashtable env = getEnvironment(orb);
        if (env == null) {
            return 0;
        }
        // connectTimeout wins whenever it is present, even if clientTimeout is also given.
        Object o = env.get(CONNECT_TIMEOUT);
        if (o == null) {
            o = env.get(CLIENT_TIMEOUT);
        }
        long timeout = 0;
        // Accepts a Number or its text: "5000" gives 5000, "abc" gives 0, -5 gives 0, and
        // 3000000000 is clamped to Integer.MAX_VALUE.
        if (o instanceof Number) {
            timeout = ((Number) o).longValue();
        } else if (o != null) {
            try {
                timeout = Long.parseLong(o.toString().trim());
            } catch (NumberFormatException e) {
                timeout = 0;
            }
        }
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, timeout));
    }

    /**
     * The SSLContext the environment gave under SSL_CONTEXT when orb was created, else null.
     */
    public SSLContext getSSLContext(ORB orb) {
        Hashtable env = getEnvironment(orb);
        Object ctx = (env == null) ? null : env.get(SSL_CONTEXT);
        // A value that is not an SSLContext is ignored.
        return (ctx instanceof SSLContext) ? (SSLContext) ctx : null;
    }

    private synchronized Hashtable getEnvironment(ORB orb) {
        OrbEntry entry = entries.get(orb);
        return entry == null ? null : entry.env;
    }

    /**
     * Makes the credentials in env the calling thread's identity: a Subject with a principal for
     * the user and, when credentials are given, a PasswordCredential, pushed through the installed
     * subject pusher. Nothing is pushed when the thread's current identity is already an equal
     * subject.
     */
    private void pushCredentials(Hashtable env) {
        Object user = (env == null) ? null : env.get(Context.SECURITY_PRINCIPAL);
        ClientSubjectPusher pusher = ServiceManager.getSecurityManager();
        // Credentials without a principal are ignored, and nothing at all happens when no pusher
        // is installed.
        if (user == null || pusher == null) {
            return;
        }
        Object credentials = env.get(Context.SECURITY_CREDENTIALS);
        Subject subject = new Subject();
        subject.getPrincipals().add(new UserPrincipal(user.toString()));
        // Without credentials the subject has only the principal, which the security
        // interceptor asserts as identity where the target supports that.
        if (credentials != null) {
            // A char[] password becomes its characters; any other value is converted with
            // toString().
            String password = (credentials instanceof char[])
                    ? new String((char[]) credentials) : credentials.toString();
            subject.getPrivateCredentials().add(new PasswordCredential(user.toString(), password));
        }
        subject.setReadOnly();

        SubjectManager sm = SubjectManager.getSubjectManager();
        if (sm != null) {
            // Subject.equals compares the principal and credential sets, so this check relies on
            // UserPrincipal comparing by name.
            AbstractSubject current =
                    sm.getCurrentSubject(SubjectManager.getKernelIdentityAction().run());
            if (current != null && subject.equals(current.getSubject())) {
                return;
            }
        }
        if (DEBUG) {
            p("pushing subject for " + user);
        }
        pusher.pushSubject(subject);
    }

    /**
     * The user named in the environment, so the security code can also assert this identity.
     */
    private static final class UserPrincipal implements Principal, Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;

        UserPrincipal(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Equal by name alone, so subjects built twice from the same environment compare equal.
         */
        public boolean equals(Object o) {
            return (o instanceof UserPrincipal) && name.equals(((UserPrincipal) o).name);
        }

        public int hashCode() {
            return name.hashCode();
        }

        public String toString() {
            return name;
        }
    }

    private static NamingException namingException(NamingException ne, Throwable cause) {
        // Returns the same exception, so callers can attach the cause and throw in one expression.
        ne.setRootCause(cause);
        return ne;
    }

    protected static void p(String s) {
        System.err.println("<ORBHelper> " + s);
    }
}

/*
 * Configures ORB creation for the thin client. A static OrbCreationType decides every ORB-specific
 * property key and class name. It is chosen at class load by probing for the JDK ORB's socket SPI
 * and can be replaced through setCreationType. createProperties extends the base properties with
 * buffer, wide-charset, read-timeout and socket-factory settings, picking the factory from the
 * protocol. Each thread keeps its own current ORBInfo, and discarded ORBs are also destroyed.
 */
package weblogic.corba.client.naming;

import java.util.Hashtable;
import java.util.Properties;

import org.glassfish.hk2.api.Rank;
import org.jvnet.hk2.annotations.Service;
import org.omg.CORBA.ORB;

import weblogic.corba.j2ee.naming.EndPointSelector;
import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.corba.j2ee.naming.ORBInfo;
import weblogic.corba.j2ee.naming.ThinClient;

@ThinClient
@Service
@Rank(0)
public class ClientORBHelper extends ORBHelper {

    /**
     * Passed unchanged to the chosen ORB type as its wide-character code set list.
     */
    private static final String SPACE_OPTIMIZED_CHARSETS= "0x05010001,0x00010109";

    /**
     * Set to false in the static block below, before any ORB can be created through this class.
     */
    private static final String GLASSFISH_USE_DYNAMIC_STUB_PROPERTY
            = "com.sun.corba.ee.ORBUseDynamicStub";

    /**
     * The Jdk* socket factories implement this interface, so the JDK ORB is chosen only when it
     * loads; otherwise the Glassfish ORB is used.
     */
    private static boolean useJdkOrb() {
        try {
            Class.forName("com.sun.corba.se.spi.legacy.connection.ORBSocketFactory");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static OrbCreationType creationType =
            useJdkOrb() ? OrbCreationType.JDK_ORB : OrbCreationType.GLASSFISH_ORB;

    @Override
    protected boolean isThinClientHelper() {
        return true;
    }

    /**
     * One object manager per thread.
     */
    private final ThreadLocal<ORBInfo> current =
        new InheritableThreadLocal<ORBInfo>();

    /**
     * Read once at class load, so later changes to the system property have no effect.
     */
    private static boolean enableBiDir = getBiDir();

    static {
        System.setProperty(GLASSFISH_USE_DYNAMIC_STUB_PROPERTY, "false");
    }

    /**
     * Selects the ORB implementation to create and configures the
     * matching system properties.
     *
     * @param creationType
     *      Whether to create JDK orb or Glassfish orb.
     */
    public static void setCreationType (OrbCreationType creationType) {
        // The parameter shadows the static field, so the field needs a qualified name. The
        // JVM-wide singleton and util delegate properties are rewritten at once.
        ClientORBHelper.creationType = creationType;
        creationType.configureSystemProperties();
    }

    @Override
    public ORBInfo getCurrent() {
        // Because the holder is inheritable, a thread started after setCurrent begins with its
        // parent's ORBInfo. Later changes made in either thread are not shared.
        return current.get();
    }

    @Override
    public void setCurrent(ORBInfo info) {
        current.set(info);
    }

    @Override
    public ORBInfo createORBInfo(ORB orb, String key) {
        // ClientORBInfo resolves PICurrent, TransactionInterceptor and SecurityInterceptor from
        // this ORB and throws INITIALIZE if a name is unknown, so the ORB must already have them
        // registered.
        return new ClientORBInfo(orb, key);
    }

    @Override
    public String getORBClass() {
        return creationType.getOrbClass();
    }

    @Override
    protected Properties createProperties(
            Hashtable env,
            EndPointSelector selector,
            String protocol,
            String initialRef) {
        Properties props = super.createProperties(
                env, selector, protocol, initialRef);

        creationType.configureBufferManagement(props, "GROW");

        creationType.defineWcharSets(props, SPACE_OPTIMIZED_CHARSETS);
        // Set the orb level read timeouts from the environment
        setOrbReadTimeoutsProperty(props, env);

        // Example: protocol "iiop" with bidir off and the JDK ORB sets the socket factory to
        // weblogic.corba.client.jdkorb.JdkDefaultORBSocketFactory and registers only
        // ClientORBInitializer. A null protocol throws NullPointerException from the string
        // switch.
        switch (protocol) {
            case "iiops":
                // CORBA over SSL
                defineBiDirProtocolProperties(
                        props, creationType.getBiDirSslSocketFactoryName());
                break;
            case "http":
                // CORBA over HTTP
                defineBiDirProtocolProperties(
                        props, creationType.getTunnelSocketFactoryName());
                break;
            case "https":
                // CORBA over HTTPS
                defineBiDirProtocolProperties(
                        props, creationType.getTunnelSslSocketFactoryName());
                break;
            case "iiop":
                // CORBA over TCP
                if (enableBiDir) {
                    defineBiDirProtocolProperties(
                            props, creationType.getBiDirSocketFactoryName());
                } else {
                    defineProtocolProperties(
                            props, creationType.getDefaultSocketFactoryName());
                }
                break;
            default:
                // Default socket factory
                defineProtocolProperties(
                        props, creationType.getDefaultSocketFactoryName());
                break;
        }
        return props;
    }

    /**
     * Define ORB properties for bidirectional IIOP protocols.
     *
     * @param props
     *      The properties to which the BiDir settings should be added.
     * @param socketFactoryComponentClassName
     *      The type of bidirectional socket used by the ORB.
     */
    private void defineBiDirProtocolProperties(
            Properties props,
            String socketFactoryComponentClassName)
    {
        // Registers BiDirORBInitializer and then, through defineProtocolProperties,
        // ClientORBInitializer too, so bidirectional ORBs get both initializers.
        defineOrbInitializer(props,
                "weblogic.corba.client.iiop.BiDirORBInitializer");
        defineProtocolProperties(props, socketFactoryComponentClassName);
    }

    private void defineProtocolProperties(
            Properties props,
            String socketFactoryComponentClassName)
    {
        defineOrbInitializer(props,
                "weblogic.corba.client.ClientORBInitializer");
        // Relative names from OrbCreationType get their package prefix here; for example,
        // jdkorb.JdkBiDirORBSocketFactory becomes
        // weblogic.corba.client.jdkorb.JdkBiDirORBSocketFactory.
        creationType.defineCustomSocketFactory(props,
                "weblogic.corba.client." +
                        socketFactoryComponentClassName);
    }

    private void defineOrbInitializer(Properties props, String initializerClassName) {
        // The initializer class name becomes the key suffix under the standard
        // portable-interceptor prefix, so registering the same class twice only rewrites one key.
        props.put("org.omg.PortableInterceptor.ORBInitializerClass." + initializerClassName, "true");
    }

    private static boolean getBiDir() {
        try {
            // Boolean.getBoolean gives false when the property is unset or not "true"; true is
            // returned only if reading the property throws.
            return Boolean.getBoolean(
                    "weblogic.corba.client.bidir");
        } catch (Exception e) {
            return true;
        }
    }

    // Set the orb level read timeouts from the JNDI connect timeout or the RMI client timeout
    private void setOrbReadTimeoutsProperty(Properties props, Hashtable env) {
        if (env != null) {
            // The JNDI connect timeout wins when both are set; with neither set, or with a null
            // env, no read-timeout property is added.
            Object o = env.get("weblogic.jndi.connectTimeout");
            if (o == null) {
                o = env.get("weblogic.rmi.clientTimeout");
            }
            if (o != null) {
                creationType.setTimeout(props, o);
            }
        }
    }

    @Override
    protected void discardOrb(ORB orb, EndPointSelector selector) {
        // The base cleanup runs before the ORB is destroyed, so it still sees a live ORB.
        super.discardOrb(orb, selector);
        destroyORB(orb);
    }

    @Override
    protected void configureSystemProperties() {
        creationType.configureSystemProperties();
    }
}

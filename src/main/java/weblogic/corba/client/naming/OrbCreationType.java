/*
 * Maps each thin-client ORB choice onto the property keys and class names of its implementation.
 * ClientORBHelper holds one constant and calls its methods while building ORB properties and
 * system properties. The two constants differ only in the keys and class names they write and in
 * the socket factory names they return. Factory names are relative to weblogic.corba.client, which
 * ClientORBHelper prepends before storing them.
 */
package weblogic.corba.client.naming;

import java.util.Properties;

/**
 * The ORB implementation used by the thin client: the JDK orb or the
 * Glassfish orb.
 */
public enum OrbCreationType {

    /**
     * Uses the JDK's built-in ORB; every socket factory name it returns points into this client's
     * jdkorb package.
     */
    JDK_ORB {

        @Override
        public String getBiDirSocketFactoryName() {
            return "jdkorb.JdkBiDirORBSocketFactory";
        }

        @Override
        public String getBiDirSslSocketFactoryName() {
            return "jdkorb.JdkBiDirSSLORBSocketFactory";
        }

        @Override
        public String getDefaultSocketFactoryName() {
            return "jdkorb.JdkDefaultORBSocketFactory";
        }

        @Override
        public String getTunnelSocketFactoryName() {
            return "jdkorb.JdkTunneledORBSocketFactory";
        }

        @Override
        public String getTunnelSslSocketFactoryName() {
            return "jdkorb.JdkTunneledSSLORBSocketFactory";
        }

        @Override
        public String getOrbClass() {
            return JDK_ORB_CLASS;
        }

        @Override
        public void configureSystemProperties() {
            // These JVM-wide keys name the classes that the no-argument ORB.init and
            // javax.rmi.CORBA.Util load, so setting them reaches beyond this client's own ORBs.
            System.setProperty(ORB_SINGLETON_CLASS_KEY, JDK_ORB_SINGLETON_CLASS);
            System.setProperty(UTIL_DELEGATE_CLASS_KEY, JDK_ORB_DELEGATE_CLASS);
        }

        @Override
        public void defineWcharSets(Properties props, String wcharSets) {
            // The value is stored as given, for example SPACE_OPTIMIZED_CHARSETS from
            // ClientORBHelper.
            props.put(JDK_CHARSETS_PROPERTY, wcharSets);
        }

        @Override
        public void defineCustomSocketFactory(
                Properties props, String className)
        {
            // Expects a fully qualified class name, such as
            // weblogic.corba.client.jdkorb.JdkDefaultORBSocketFactory.
            props.put(JDK_CUSTOM_SOCKET_FACTORY_PROPERTY,
                    className);
        }

        @Override
        public void configureBufferManagement(
                Properties props, String setting)
        {
            props.put(JDK_BUFFER_MANAGEMENT_PROPERTY, setting);
        }

        @Override
        public void setTimeout(Properties props, Object timeout) {
            // Only the second field comes from the caller: a timeout of 5000 gives
            // 100:5000:300:20, and the other three numbers are fixed.
            props.put(JDK_TCP_READ_TIMEOUTS_PROPERTY,
                       "100:" + timeout + ":300:20");
        }
    },

    /**
     * Uses the Glassfish ORB; its socket factory names point into a glassfish package beside
     * jdkorb.
     */
    GLASSFISH_ORB {

        @Override
        public String getBiDirSocketFactoryName() {
            return "glassfish.GlassfishBiDirORBSocketFactory";
        }

        @Override
        public String getDefaultSocketFactoryName() {
            return "glassfish.GlassfishDefaultORBSocketFactory";
        }

        @Override
        public String getBiDirSslSocketFactoryName() {
            return "glassfish.GlassfishBiDirSSLORBSocketFactory";
        }

        @Override
        public String getTunnelSocketFactoryName() {
            return "glassfish.GlassfishTunneledORBSocketFactory";
        }

        @Override
        public String getTunnelSslSocketFactoryName() {
            return "glassfish.GlassfishTunneledSSLORBSocketFactory";
        }

        @Override
        public String getOrbClass() {
            return GLASSFISH_ORB_CLASS;
        }

        @Override
        public void configureSystemProperties() {
            // Writes the same two JVM-wide keys as the JDK constant, but they point at the
            // Glassfish singleton and util classes.
            System.setProperty(ORB_SINGLETON_CLASS_KEY, GLASSFISH_ORB_SINGLETON_CLASS);
            System.setProperty(UTIL_DELEGATE_CLASS_KEY, GLASSFISH_ORB_DELEGATE_CLASS);
        }

        @Override
        public void defineWcharSets(Properties props, String wcharSets) {
            props.put(GLASSFISH_WCHARSET_PROPERTY, wcharSets);
        }

        @Override
        public void defineCustomSocketFactory(
                Properties props, String className)
        {
            props.put(GLASSFISH_CUSTOM_SOCKET_FACTORY_PROPERTY,
                    className);
        }

        @Override
        public void configureBufferManagement(
                Properties props, String setting)
        {
            props.put(GLASSFISH_BUFFER_MANAGEMENT_PROPERTY, setting);
        }

        @Override
        public void setTimeout(Properties props, Object timeout) {
            // Uses the same fixed layout as the JDK constant under the Glassfish key, so a timeout
            // of 30000 gives 100:30000:300:20.
            props.put(GLASSFISH_TCP_READ_TIMEOUTS_PROPERTY,
                    "100:" + timeout + ":300:20");
        }
    };

    /**
     * Standard keys read when creating the singleton ORB and the javax.rmi.CORBA.Util delegate;
     * both constants write them.
     */
    private static final String ORB_SINGLETON_CLASS_KEY
            = "org.omg.CORBA.ORBSingletonClass";
    private static final String UTIL_DELEGATE_CLASS_KEY
            = "javax.rmi.CORBA.UtilClass";

    /**
     * JDK ORB class names and com.sun.CORBA property keys, used only by JDK_ORB.
     */
    private static final String JDK_ORB_CLASS = "com.sun.corba.se.impl.orb.ORBImpl";
    private static final String JDK_ORB_SINGLETON_CLASS = "com.sun.corba.se.impl.orb.ORBSingleton";
    private static final String JDK_ORB_DELEGATE_CLASS = "com.sun.corba.se.impl.javax.rmi.CORBA.Util";
    private static final String JDK_CHARSETS_PROPERTY = "com.sun.CORBA.codeset.wcharsets";
    private static final String JDK_CUSTOM_SOCKET_FACTORY_PROPERTY = "com.sun.CORBA.legacy.connection.ORBSocketFactoryClass";
    private static final String JDK_BUFFER_MANAGEMENT_PROPERTY = "com.sun.CORBA.giop.ORBGIOP12BuffMgr";
    private static final String JDK_TCP_READ_TIMEOUTS_PROPERTY = "com.sun.CORBA.transport.ORBTCPReadTimeouts";

    /**
     * Glassfish counterparts of the JDK names above, used only by GLASSFISH_ORB.
     */
    private static final String GLASSFISH_ORB_CLASS = "com.sun.corba.ee.impl.orb.ORBImpl";
    private static final String GLASSFISH_ORB_SINGLETON_CLASS = "com.sun.corba.ee.impl.orb.ORBSingleton";
    private static final String GLASSFISH_ORB_DELEGATE_CLASS = "com.sun.corba.ee.impl.javax.rmi.CORBA.Util";
    private static final String GLASSFISH_WCHARSET_PROPERTY = "com.sun.corba.ee.codeset.wcharsets";
    private static final String GLASSFISH_CUSTOM_SOCKET_FACTORY_PROPERTY = "com.sun.corba.ee.legacy.connection.ORBSocketFactoryClass";
    private static final String GLASSFISH_BUFFER_MANAGEMENT_PROPERTY = "com.sun.corba.ee.giop.ORBGIOP12BuffMgr";
    private static final String GLASSFISH_TCP_READ_TIMEOUTS_PROPERTY = "com.sun.corba.ee.transport.ORBTCPReadTimeouts";

    /**
     * The five factory getters return names relative to weblogic.corba.client; ClientORBHelper
     * picks one per protocol.
     */
    public abstract String getDefaultSocketFactoryName();

    public abstract String getBiDirSocketFactoryName();

    public abstract String getTunnelSslSocketFactoryName();

    public abstract String getTunnelSocketFactoryName();

    public abstract String getBiDirSslSocketFactoryName();

    /**
     * Fully qualified ORB implementation class, returned through ClientORBHelper.getORBClass.
     */
    public abstract String getOrbClass();

    /**
     * Writes JVM-wide system properties rather than ORB properties; it is called from
     * ClientORBHelper.setCreationType and ClientORBHelper.configureSystemProperties.
     */
    public abstract void configureSystemProperties();

    public abstract void defineWcharSets(Properties props, String wcharSets);

    /**
     * Receives the class name after ClientORBHelper has already added the package prefix.
     */
    public abstract void defineCustomSocketFactory(Properties props, String className);

    public abstract void configureBufferManagement(Properties props, String setting);

    /**
     * A null timeout would produce "100:null:300:20". ClientORBHelper calls this only with a
     * non-null value.
     */
    public abstract void setTimeout(Properties props, Object timeout);
}

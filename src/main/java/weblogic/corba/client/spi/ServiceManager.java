package weblogic.corba.client.spi;

import weblogic.jndi.security.internal.client.ClientSubjectPusher;

/**
 * Holds the services the client installs once per JVM; ClientORBInitializer sets the subject
 * pusher, and ORBHelper pushes the environment's credentials through it.
 */
public final class ServiceManager {

    /**
     * Volatile so a pusher installed by one thread is seen by every other thread without locking.
     */
    private static volatile ClientSubjectPusher securityManager;

    private ServiceManager() {
    }

    /**
     * A later call replaces the earlier pusher.
     */
    public static void setSecurityManager(ClientSubjectPusher pusher) {
        securityManager = pusher;
    }

    /**
     * The installed subject pusher, or null before ClientORBInitializer has run.
     */
    public static ClientSubjectPusher getSecurityManager() {
        return securityManager;
    }
}

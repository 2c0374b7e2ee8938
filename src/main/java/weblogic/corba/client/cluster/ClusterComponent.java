package weblogic.corba.client.cluster;

import org.omg.CORBA.portable.IDLEntity;

/**
 * Cluster tagged component of a clustered reference: how to pick among the replicas, whether
 * calls may be retried, and the replica list with its version.
 */
public final class ClusterComponent implements IDLEntity {
    /**
     * Fields are public and start as null, false or 0. Neither constructor checks them.
     */
    public String algorithm = null;
    public boolean idempotent = false;
    public boolean stickToFirstServer = false;
    public String jndiName = null;
    public org.omg.CORBA.Object[] replicas = null;
    public long version = 0L;

    public ClusterComponent() {
    }

    /**
     * Keeps the replicas array reference as given, without copying it.
     */
    public ClusterComponent(String algorithm, boolean idempotent, boolean stickToFirstServer,
                            String jndiName, org.omg.CORBA.Object[] replicas, long version) {
        this.algorithm = algorithm;
        this.idempotent = idempotent;
        this.stickToFirstServer = stickToFirstServer;
        this.jndiName = jndiName;
        this.replicas = replicas;
        this.version = version;
    }

}

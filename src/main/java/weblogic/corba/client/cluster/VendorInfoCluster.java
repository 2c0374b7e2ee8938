package weblogic.corba.client.cluster;

import org.omg.CORBA.portable.IDLEntity;

/**
 * Cluster service context: the replica list version, and (in replies) the current replicas.
 */
public final class VendorInfoCluster implements IDLEntity {
    public long version = 0L;
    public org.omg.CORBA.Object[] replicas = null;

    public VendorInfoCluster() {
    }

    /**
     * Keeps the replicas array reference as given, without copying it.
     */
    public VendorInfoCluster(long version, org.omg.CORBA.Object[] replicas) {
        this.version = version;
        this.replicas = replicas;
    }

}

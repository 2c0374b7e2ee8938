package weblogic.corba.iiop.cluster;

/**
 * Picks the replica a clustered call goes to next.
 */
public interface Selector {

    /**
     * @param current the index of the replica used so far
     * @param length the number of replicas, at least 1
     * @return the index of the next replica, from 0 to length - 1
     */
    int select(int current, int length);
}

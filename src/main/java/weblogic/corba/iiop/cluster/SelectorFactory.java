package weblogic.corba.iiop.cluster;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Maps a cluster component's load balancing algorithm name to a Selector. "random" (and
 * "random-affinity") pick any replica at random; every other name, null included, gets
 * round-robin.
 */
public final class SelectorFactory {

    public static final String ROUND_ROBIN = "round-robin";
    public static final String RANDOM = "random";

    private static final Selector ROUND_ROBIN_SELECTOR = new Selector() {
        public int select(int current, int length) {
            // Also covers length 0, so there is no modulo by zero. Past this check a negative
            // current starts at 0, and current 2 of 3 and current 5 of 3 both go to 0.
            if (length <= 1)
                return 0;
            // current may be past the end after a replica was removed; the modulo wraps it.
            return (current < 0 ? 0 : current + 1) % length;
        }
    };

    private static final Selector RANDOM_SELECTOR = new Selector() {
        public int select(int current, int length) {
            if (length <= 1)
                return 0;
            // ThreadLocalRandom avoids contention on a shared generator between calling threads.
            return ThreadLocalRandom.current().nextInt(length);
        }
    };

    private SelectorFactory() {
    }

    public static Selector getSelector(String algorithm) {
        // Prefix match after trim and lowercasing, so " Random-Affinity" selects random too.
        if (algorithm != null && algorithm.trim().toLowerCase().startsWith(RANDOM))
            return RANDOM_SELECTOR;
        return ROUND_ROBIN_SELECTOR;
    }
}

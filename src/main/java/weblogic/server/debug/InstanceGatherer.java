/*
 * Counts how many instances an HK2 ServiceLocator has produced for each service descriptor and
 * reports the totals. Each gatherer adds itself to a static registry when constructed. The locator
 * then sends instance lifecycle events to lifecycleEvent, which bumps a per-descriptor count while
 * holding the instance lock. toString copies those counts into a set ranked by count and appends
 * statistics from the runtime bean. allInstanceSummary dumps every registered gatherer under the
 * class lock, then drops those whose locator is no longer running.
 */
package weblogic.server.debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.glassfish.hk2.api.ActiveDescriptor;
import org.glassfish.hk2.api.DescriptorType;
import org.glassfish.hk2.api.Filter;
import org.glassfish.hk2.api.InstanceLifecycleEvent;
import org.glassfish.hk2.api.InstanceLifecycleEventType;
import org.glassfish.hk2.api.InstanceLifecycleListener;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.ServiceLocatorState;
import org.glassfish.hk2.utilities.BuilderHelper;
import org.jvnet.hk2.external.runtime.ServiceLocatorRuntimeBean;

/**
 * Use the information from a ServiceLocatorRuntimeBean to determine the allocation
 * of objects
 */
@Singleton
public class InstanceGatherer implements InstanceLifecycleListener {
    /**
     * Registry of constructed gatherers, guarded by the class monitor in addInstance, clear and
     * allInstanceSummary.
     */
    private static List<InstanceGatherer> INSTANCES = new ArrayList<InstanceGatherer>(10);
    
    private static void addInstance(InstanceGatherer add) {
        synchronized (InstanceGatherer.class) {
            INSTANCES.add(add);
        }
    }
    
    /**
     * Creation count per descriptor, guarded by this instance's monitor; lifecycleEvent writes it
     * and toString reads it.
     */
    private final Map<ActiveDescriptor<?>, Long> counter = new HashMap<ActiveDescriptor<?>, Long>();
    
    /**
     * Registration happens here, so every gatherer the locator constructs becomes reachable from
     * allInstanceSummary.
     */
    private InstanceGatherer() {
        addInstance(this);
    }
    
    @Inject
    private ServiceLocator locator;
    
    @Inject
    private ServiceLocatorRuntimeBean runtime;
    
    @Override
    public Filter getFilter() {
        // Matches every descriptor, so events for all services reach lifecycleEvent.
        return BuilderHelper.allFilter();
    }

    @Override
    public void lifecycleEvent(InstanceLifecycleEvent lifecycleEvent) {
        // Only POST_PRODUCTION events are counted, so each produced instance adds exactly one and
        // other event types are ignored.
        if (!InstanceLifecycleEventType.POST_PRODUCTION.equals(lifecycleEvent.getEventType())) return;
        
        ActiveDescriptor<?> ad = lifecycleEvent.getActiveDescriptor();
        if (ad == null) return;
        
        synchronized (this) {
            // A descriptor seen for the first time stores 1; later events replace the stored value
            // with the incremented one, e.g. 3 becomes 4.
            Long currentCount = counter.get(ad);
            if (currentCount == null) {
                currentCount = Long.valueOf(1);
                counter.put(ad, currentCount);
                
                return;
            }
            
            currentCount = Long.valueOf(currentCount.longValue() + 1);
            counter.put(ad, currentCount);
            
            return;
        }
        
    }
    
    /**
     * Sort key for the report: higher counts come first, and ties are broken by locator id and
     * then service id, both ascending.
     */
    private static final class OutputKey implements Comparable<OutputKey> {
        private final long numIterations;
        private final ActiveDescriptor<?> secondaryKey;
        
        private OutputKey(long numIterations, ActiveDescriptor<?> secondaryKey) {
            this.numIterations = numIterations;
            this.secondaryKey = secondaryKey;
        }

        @Override
        public int compareTo(OutputKey o) {
            // The comparison is reversed so larger counts sort first; counts 5 and 2 come out in
            // the order 5, 2.
            if (numIterations > o.numIterations) return -1;
            if (numIterations < o.numIterations) return 1;
            // When the counts and both ids are equal, compareTo returns 0, and TreeSet keeps only
            // one of the two keys.
            if (secondaryKey.getLocatorId() < o.secondaryKey.getLocatorId()) return -1;
            if (secondaryKey.getLocatorId() > o.secondaryKey.getLocatorId()) return 1;
            
            if (secondaryKey.getServiceId() < o.secondaryKey.getServiceId()) return -1;
            if (secondaryKey.getServiceId() > o.secondaryKey.getServiceId()) return 1;
            
            return 0;
        }
        
        @Override
        public int hashCode() {
            return (new Long(numIterations)).hashCode() ^ secondaryKey.hashCode();
        }
        
        @Override
        public boolean equals(Object o) {
            if ( o == null ) return false;
            if (!(o instanceof OutputKey)) return false;
            
            OutputKey other = (OutputKey) o;
            
            return (numIterations == other.numIterations) && secondaryKey.equals(other.secondaryKey);
        }
        
    }
    
    @Override
    public String toString() {
        // The entries are copied under the lock, so ranking and formatting run without holding the
        // monitor.
        TreeSet<OutputKey> sorted = new TreeSet<OutputKey>();
        synchronized (this) {
            for (Map.Entry<ActiveDescriptor<?>, Long> entry : counter.entrySet()) {
                sorted.add(new OutputKey(entry.getValue(), entry.getKey()));
            }
        }
        
        boolean first = true;
        StringBuffer sb = new StringBuffer();
        
        int lcv = 1;
        for (OutputKey ok : sorted) {
            if (first) {
                first = false;
            }
            else {
                sb.append("\n");
            }
            
            // Each line reads like "1. Impl(serviceId,locatorId) created N times". Provide-method
            // descriptors get ",provide" after the locator id.
            sb.append(lcv++ + ". " +
                ok.secondaryKey.getImplementation() + "(" +
                ok.secondaryKey.getServiceId() + "," +
                ok.secondaryKey.getLocatorId() + (((ok.secondaryKey.getDescriptorType().equals(DescriptorType.PROVIDE_METHOD)) ? ",provide" : "")) + ")"
                + " created " + ok.numIterations + " times");
        }
        
        // These statistics are appended after the ranked list even when nothing has been counted
        // yet.
        sb.append("\nNumber of Descriptors: " + runtime.getNumberOfDescriptors());
        sb.append("\nNumber of Children: " + runtime.getNumberOfChildren());
        sb.append("\nService Cache Size: " + runtime.getServiceCacheSize());
        sb.append("\nService Cache Maximum Size: " + runtime.getServiceCacheMaximumSize());
        sb.append("\nReflection Cache Size: " + runtime.getReflectionCacheSize());
        
        return sb.toString();
    }
    
    public static void clear() {
        synchronized (InstanceGatherer.class) {
            INSTANCES.clear();
        }
    }
    
    public static String allInstanceSummary() {
        synchronized (InstanceGatherer.class) {
            StringBuffer sb = new StringBuffer();
            // With no registered gatherers, a fixed message is returned instead of an empty dump.
            if (INSTANCES.isEmpty()) return "No InstanceGatherer instances to report";
            
            // Store shutdown instances
            HashSet<InstanceGatherer> shutdown = new HashSet<InstanceGatherer>();
            
            for (InstanceGatherer instance : INSTANCES) {
                sb.append("\n#### Instances for ServiceLocator " + instance.locator + " ####\n");
                
                // A locator that is not RUNNING is still reported in full, then marked for
                // removal.
                if (!instance.locator.getState().equals(ServiceLocatorState.RUNNING)) {
                    sb.append("Locator " + instance.locator + " has shut down\n");
                    
                    shutdown.add(instance);
                }
                
                sb.append(instance.toString());
                sb.append("\n#### Finshed information dump for locator " + instance.locator + " ####\n");
            }
            
            // Removal waits until iteration over INSTANCES is done, because removing inside that
            // loop would throw ConcurrentModificationException.
            for (InstanceGatherer removeMe : shutdown) {
                INSTANCES.remove(removeMe);
            }
            
            return sb.toString();
        }
    }
}

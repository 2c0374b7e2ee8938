/*
 * Tests InstanceGatherer, an HK2 service that counts creations of services in its locator and its
 * child locators, plus a static registry of gatherers. Its toString lists numbered lines "n.
 * class(serviceId,locatorId) created k times" followed by descriptor and reflection cache figures.
 * allInstanceSummary joins the summaries of every registered locator.
 */
package weblogic.server.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.inject.Singleton;

import org.glassfish.hk2.api.PerLookup;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.ServiceLocatorFactory;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;
import org.junit.Test;

public class InstanceGathererTest {

    /**
     * PerLookup makes each getService build a new instance, so every lookup counts; the Singleton
     * S is built once.
     */
    @PerLookup public static class A {}
    @PerLookup public static class B {}
    @PerLookup public static class C {}
    @Singleton public static class S {}

    @Test
    public void summaryOfEveryLocator() {
        // Empties the static registry, which other tests may have filled.
        InstanceGatherer.clear();
        ServiceLocator one = ServiceLocatorUtilities.createAndPopulateServiceLocator();
        ServiceLocatorUtilities.addClasses(one, InstanceGatherer.class, A.class);
        ServiceLocator two = ServiceLocatorUtilities.createAndPopulateServiceLocator();
        ServiceLocatorUtilities.addClasses(two, InstanceGatherer.class);
        for (int i = 0; i < 3; i++) {
            one.getService(A.class);
        }
        String own = one.getService(InstanceGatherer.class).toString();
        assertTrue(own, own.startsWith("1. " + A.class.getName() + "("));
        assertTrue(own, own.contains(" created 3 times\nNumber of Descriptors: "));
        assertTrue(own, own.contains("\nReflection Cache Size: "));

        // A shut-down locator is reported once as shut down and is gone from the next summary.
        two.shutdown();
        String all = InstanceGatherer.allInstanceSummary();
        assertTrue(all, all.contains("Instances for ServiceLocator " + one + " ####\n1. " + A.class.getName()));
        assertFalse(all, all.contains("Locator " + one + " has shut down"));
        assertTrue(all, all.contains("Locator " + two + " has shut down"));
        all = InstanceGatherer.allInstanceSummary();
        assertTrue(all, all.contains("Instances for ServiceLocator " + one));
        assertFalse(all, all.contains(two.toString()));

        InstanceGatherer.clear();
        // With no gatherers registered the summary is this fixed message.
        assertEquals("No InstanceGatherer instances to report", InstanceGatherer.allInstanceSummary());
        one.shutdown();
    }

    @Test
    public void mostCreatedFirstThenLocatorAndServiceId() {
        ServiceLocator parent = ServiceLocatorFactory.getInstance().create(null);
        ServiceLocatorUtilities.addClasses(parent, InstanceGatherer.class, A.class, S.class, C.class);
        ServiceLocator child = ServiceLocatorFactory.getInstance().create(null, parent);
        ServiceLocatorUtilities.addClasses(child, B.class);
        for (int i = 0; i < 3; i++) {
            parent.getService(C.class);
            parent.getService(S.class); // a singleton is created once
        }
        child.getService(B.class);
        child.getService(B.class);
        child.getService(A.class); // the parent's gatherer sees creations through the child too
        parent.getService(A.class);

        // Order is count descending, then locator id, then service id: C has 3, A and B have 2
        // each, S has 1.
        String[] lines = parent.getService(InstanceGatherer.class).toString().split("\n");
        long p = parent.getLocatorId(), c = child.getLocatorId();
        assertTrue(lines[0], lines[0].matches("1\\. .*\\$C\\(\\d+," + p + "\\) created 3 times"));
        // equal counts: the lower locator id first, although A's service id is the higher one
        assertTrue(lines[1], lines[1].matches("2\\. .*\\$A\\(\\d+," + p + "\\) created 2 times"));
        assertTrue(lines[2], lines[2].matches("3\\. .*\\$B\\(\\d+," + c + "\\) created 2 times"));
        assertTrue(lines[3], lines[3].matches("4\\. .*\\$S\\(\\d+," + p + "\\) created 1 times"));
        // then the child's own services, by service id
        long last = -1;
        // The child's remaining services follow, each created once and in rising service id; the
        // loop ends at the first line not starting with a number, the descriptor count.
        for (int i = 4; lines[i].matches("\\d+\\. .*"); i++) {
            assertTrue(lines[i], lines[i].endsWith("," + c + ") created 1 times"));
            // Takes the service id, the digits between '(' and the first ','.
            long id = Long.parseLong(lines[i].replaceAll(".*\\((\\d+),.*", "$1"));
            assertTrue(lines[i], id > last);
            last = id;
        }
        parent.shutdown();
    }
}

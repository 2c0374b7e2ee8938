/*
 * Finds the ORB behind a RequestInfo or a PICurrent and falls back to ORB.init() when the object
 * is not a LocalObject or its _orb() throws NO_IMPLEMENT. Each of the two kinds is probed once,
 * and the answer is cached in its own static flag.
 */
package weblogic.corba.client;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORB;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.RequestInfo;

public class GetORBUtil {
   private static Boolean requestInfoHasOrb;
   private static Boolean piCurrentHasOrb;

   public static ORB getOrb(RequestInfo requestInfo) {
      // Only the first call probes; its answer then applies to every later RequestInfo, whatever
      // object is passed.
      if (requestInfoHasOrb == null) {
         requestInfoHasOrb = canObtainOrbFrom(requestInfo);
      }

      return requestInfoHasOrb ? ((LocalObject)requestInfo)._orb() : ORB.init();
   }

   private static Boolean canObtainOrbFrom(org.omg.CORBA.Object corbaObject) {
      return corbaObject instanceof LocalObject && hasOrb((LocalObject)corbaObject) ? Boolean.TRUE : Boolean.FALSE;
   }

   private static Boolean hasOrb(LocalObject localObject) {
      try {
         // Called only to see whether it throws NO_IMPLEMENT; the ORB it returns is discarded.
         localObject._orb();
         return Boolean.TRUE;
      } catch (NO_IMPLEMENT e) {
         return Boolean.FALSE;
      }
   }

   public static ORB getOrb(Current piCurrent) {
      if (piCurrentHasOrb == null) {
         piCurrentHasOrb = canObtainOrbFrom(piCurrent);
      }

      return piCurrentHasOrb ? ((LocalObject)piCurrent)._orb() : ORB.init();
   }
}

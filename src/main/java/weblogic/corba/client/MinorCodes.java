/*
 * Checks CORBA minor codes against known values by comparing only their low 12 bits.
 */
package weblogic.corba.client;

import org.omg.CORBA.BAD_PARAM;

public class MinorCodes {
   /**
    * 4095 is 0xFFF. For example, a minor code of 0x12345008 masks to 8, so isBadAddressConversion
    * returns true for it.
    */
   private static final int MINOR_CODE_MASK = 4095;
   public static final int BAD_PARAM_BAD_ADDRESS_CONVERSION = 8;
   public static final int BAD_PARAM_INVALID_SERVICE_CONTEXT_ID = 26;
   public static final int BAD_PARAM_INVALID_COMPONENT_ID = 28;

   public static boolean hasInvalidComponentId(BAD_PARAM bpe) {
      return hasMinorCode(bpe.minor, BAD_PARAM_INVALID_COMPONENT_ID);
   }

   private static boolean hasMinorCode(int exceptionCode, int minorCode) {
      return (exceptionCode & MINOR_CODE_MASK) == minorCode;
   }

   public static boolean hasInvalidServiceContextId(BAD_PARAM bpe) {
      return hasMinorCode(bpe.minor, BAD_PARAM_INVALID_SERVICE_CONTEXT_ID);
   }

   public static boolean isBadAddressConversion(int exceptionCode) {
      return hasMinorCode(exceptionCode, BAD_PARAM_BAD_ADDRESS_CONVERSION);
   }
}

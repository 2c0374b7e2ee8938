/*
 * Fixed release numbers; VERSION_STRING joins the five byte fields with dots.
 */
package weblogic.corba.client;

public interface Version {
   byte MAJOR = 12;
   byte MINOR = 2;
   byte SERVICEPACK = 1;
   byte ROLLINGPATCH = 4;
   byte PATCHUPDATE = 0;
   String VERSION_STRING = "12.2.1.4.0";
}

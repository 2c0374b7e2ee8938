package org.omg.IIOP;

/**
 * IIOP::BiDirIIOPServiceContext: the listen points a client offers for calls back over its own
 * connection (service context id BI_DIR_IIOP, 5).
 */
public final class BiDirIIOPServiceContext implements org.omg.CORBA.portable.IDLEntity
{
  /**
   * Null until set by the constructor or by read.
   */
  public org.omg.IIOP.ListenPoint listen_points[] = null;

  public BiDirIIOPServiceContext ()
  {
  }

  public BiDirIIOPServiceContext (org.omg.IIOP.ListenPoint[] _listen_points)
  {
    listen_points = _listen_points;
  }

}

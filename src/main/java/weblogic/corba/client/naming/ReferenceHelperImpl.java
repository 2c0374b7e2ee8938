package weblogic.corba.client.naming;

import weblogic.rmi.extensions.server.ReferenceHelper;

/**
 * The thin client's ReferenceHelper, installed by ClientORBInitializer.
 */
public class ReferenceHelperImpl extends ReferenceHelper {
}

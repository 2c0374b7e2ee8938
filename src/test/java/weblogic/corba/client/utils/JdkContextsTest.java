package weblogic.corba.client.utils;

/** ContextsTestBase with the JDK ORB (the default). */
public class JdkContextsTest extends ContextsTestBase {
}

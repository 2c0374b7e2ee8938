/*
 * Serves "java:" URL lookups for a client from one in-memory naming tree, built once in the static
 * initializer, whose java:comp subcontext holds a user transaction object, a handle delegate,
 * work-context and disconnect-monitor entries, and an ORB reference. Each getObjectInstance call
 * wraps that shared tree in a new JavaURLContext that carries the caller's environment. The
 * wrapper forwards most naming operations to the shared tree. Names starting with "java:global" go
 * instead to an initial context that NamingManager builds from the same environment on first use,
 * and that context is kept until close.
 */
package weblogic.corba.client.naming.java;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ObjectFactory;

import org.omg.CORBA.ORB;

import weblogic.corba.j2ee.transaction.TransactionManagerWrapper;
import weblogic.ejb20.portable.HandleDelegateImpl;
import weblogic.jndi.SimpleContext;
import weblogic.rmi.extensions.DisconnectMonitorListImpl;
import weblogic.workarea.WorkContextHelper;

public final class javaURLContextFactory implements ObjectFactory {

	/**
	 * One tree for the whole class, so for names outside java:global a bind or unbind through any
	 * returned context is seen by every other one.
	 */
	static Context javaContext = new SimpleContext();
	static {
		// A NamingException from any step ends setup at that point and is not rethrown, so the
		// entries after the failing step are never bound.
		try {
			Context c = javaContext.createSubcontext("java:comp");
			c.bind("UserTransaction", TransactionManagerWrapper.getTransactionManager());
			c.bind("HandleDelegate", new HandleDelegateImpl());
			WorkContextHelper.bind(c);
			DisconnectMonitorListImpl.bindToJNDI(c);
			// ORB.init runs inside get(), so building the tree creates no ORB.
			c.bind("ORB", new SimpleContext.SimpleReference() {
				public Object get() throws NamingException {
					return ORB.init(new String[0], null);
				}
			});
		} catch (NamingException e) {
		}
	}


	/**
	 * The object, name and naming-context arguments are not used; every call returns a fresh
	 * wrapper around the same shared tree, passing the environment through unchanged.
	 */
	public Object getObjectInstance(Object obj, Name name, javax.naming.Context nameCtx, Hashtable environment) throws Exception {
		return new JavaURLContext(javaContext, environment);
	}

	private static class JavaURLContext implements javax.naming.Context {
		protected Context actualCtx;
		protected Hashtable<Object, Object> actualEnv;

		/**
		 * Null until the first java:global name is used; closed by close().
		 */
		protected Context rootCtx = null;

		private static final String JAVA_GLOBAL = "java:global";

		JavaURLContext(Context ctx, Hashtable<?, ?> env) {
			this.actualCtx = ctx;
			this.actualEnv = (Hashtable<Object, Object>) env;
		}

		/**
		 * Routing is a plain prefix test: "java:global/app/Bean" goes to the root initial context
		 * and "java:comp/ORB" to the shared tree. "java:globalX" also starts with the prefix, so
		 * it goes to the root context too.
		 */
		protected Context getContext(String name) throws NamingException {
			if (name.startsWith(JAVA_GLOBAL)) {
				return getRootContext();
			}
			else {
				return this.actualCtx;
			}
		}

		/**
		 * The first call creates the initial context from actualEnv and later calls return the
		 * same one.
		 */
		private Context getRootContext() throws NamingException {
			if (rootCtx == null) {
				rootCtx = NamingManager.getInitialContext(this.actualEnv);
			}

			return rootCtx;
		}
		
		/**
		 * The Name overloads route on the whole name's string form and pass the original Name
		 * object on.
		 */
		public Object lookup(Name name) throws NamingException {
			return getContext(name.toString()).lookup(name);
		}

		public Object lookup(String name) throws NamingException {
			return getContext(name).lookup(name);
		}
		
		public void bind(Name name, Object obj) throws NamingException {
			getContext(name.toString()).bind(name, obj);
		}

		public void bind(String name, Object obj) throws NamingException {
			getContext(name).bind(name, obj);
		}
		
		public void rebind(Name name, Object obj) throws NamingException {
			getContext(name.toString()).rebind(name, obj);
		}

		public void rebind(String name, Object obj) throws NamingException {
			getContext(name).rebind(name, obj);
		}
		
		public void unbind(Name name) throws NamingException {
			getContext(name.toString()).unbind(name);
		}

		public void unbind(String name) throws NamingException {
			getContext(name).unbind(name);
		}
		
		/**
		 * Routing uses only the old name, and both names go to that one context.
		 */
		public void rename(Name oldName, Name newName) throws NamingException {
			getContext(oldName.toString()).rename(oldName, newName);
		}

		public void rename(String oldName, String newName) throws NamingException {
			getContext(oldName).rename(oldName, newName);
		}
		
		public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
			return getContext(name.toString()).list(name);
		}

		public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
			return getContext(name).list(name);
		}
		
		public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
			return getContext(name.toString()).listBindings(name);
		}

		public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
			return getContext(name).listBindings(name);
		}
		
		public void destroySubcontext(Name name) throws NamingException {
			getContext(name.toString()).destroySubcontext(name);
		}

		public void destroySubcontext(String name) throws NamingException {
			getContext(name).destroySubcontext(name);
		}
		
		public Context createSubcontext(Name name) throws NamingException {
			return getContext(name.toString()).createSubcontext(name);
		}
		
		public Context createSubcontext(String name) throws NamingException {
			return getContext(name).createSubcontext(name);
		}
			
		public Object lookupLink(Name name) throws NamingException {
			return getContext(name.toString()).lookupLink(name);
		}
		
		public Object lookupLink(String name) throws NamingException {
			return getContext(name).lookupLink(name);
		}

		public NameParser getNameParser(Name name) throws NamingException {
			return getContext(name.toString()).getNameParser(name);
		}
		
		public NameParser getNameParser(String name) throws NamingException {
			return getContext(name).getNameParser(name);
		}

		public Name composeName(Name name, Name prefix) throws NamingException {
			return getContext(name.toString()).composeName(name, prefix);
		}

		public String composeName(String name, String prefix) throws NamingException {
			return getContext(name).composeName(name, prefix);
		}

		public Object addToEnvironment(String propName, Object propVal) throws NamingException {
			return getContext(propName).addToEnvironment(propName, propVal);
		}

		public Object removeFromEnvironment(String propName) throws NamingException {
			return getContext(propName).removeFromEnvironment(propName);
		}
		
		/**
		 * Always throws, so callers cannot read back the environment through this wrapper.
		 */
		public Hashtable<?, ?> getEnvironment() throws NamingException {
			throw new OperationNotSupportedException();
		}
		
		/**
		 * Only the java:global context, if one was created, is closed; the shared tree stays open.
		 */
		public void close() throws NamingException {
			if(rootCtx!=null) {
				rootCtx.close();
			}
		}

		public String getNameInNamespace() throws NamingException {
			throw new OperationNotSupportedException();
		}
	}
}

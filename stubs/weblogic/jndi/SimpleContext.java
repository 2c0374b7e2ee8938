// A small stand-in for the platform class of the same name, written for this project.
package weblogic.jndi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * An in-memory naming context. String names are composite names ("java:comp/UserTransaction" is
 * the two components "java:comp" and "UserTransaction"); a name of several components is passed
 * down through the subcontexts its leading components name. A bound {@link SimpleReference} is
 * replaced on lookup by what its get() returns.
 */
public class SimpleContext implements Context {

    /**
     * An object bound in a SimpleContext that stands for the result of get(): lookup returns that
     * result instead of the reference, and get() runs on every lookup.
     */
    public interface SimpleReference {
        Object get() throws NamingException;
    }

    private static final NameParser PARSER = new NameParser() {
        public Name parse(String name) throws NamingException {
            return new CompositeName(name);
        }
    };

    /** Atomic name to bound object; null values are allowed, so lookups test containsKey. */
    private final Map<String, Object> bindings;
    private final Hashtable<Object, Object> env;
    /** This context's full name from the root it was created in. */
    private final Name fullName;

    public SimpleContext() {
        this(Collections.synchronizedMap(new LinkedHashMap<String, Object>()),
             new Hashtable<Object, Object>(), new CompositeName());
    }

    private SimpleContext(Map<String, Object> bindings, Hashtable<Object, Object> env, Name fullName) {
        this.bindings = bindings;
        this.env = env;
        this.fullName = fullName;
    }

    //------------------------------[ helpers ]------------------------------

    private static Name toName(String name) throws InvalidNameException {
        return new CompositeName(name);
    }

    private static Object resolve(Object o) throws NamingException {
        return o instanceof SimpleReference ? ((SimpleReference) o).get() : o;
    }

    private static NameNotFoundException notFound(Name name) {
        NameNotFoundException e = new NameNotFoundException(name + " not found");
        e.setRemainingName(name);
        return e;
    }

    private static void checkNotEmpty(Name name) throws InvalidNameException {
        if (name.isEmpty()) {
            throw new InvalidNameException("Empty name");
        }
    }

    /**
     * The context that the first component of name is bound to; the rest of the name is
     * resolved there.
     */
    private Context nextContext(Name name) throws NamingException {
        String first = name.get(0);
        Object o;
        synchronized (bindings) {
            if (!bindings.containsKey(first)) {
                throw notFound(name);
            }
            o = bindings.get(first);
        }
        o = resolve(o);
        if (o instanceof Context) {
            return (Context) o;
        }
        throw new NotContextException(first + " is not a context");
    }

    /** The object bound to name, without resolving a SimpleReference. */
    private Object binding(Name name) throws NamingException {
        checkNotEmpty(name);
        if (name.size() > 1) {
            Context next = nextContext(name);
            return next instanceof SimpleContext
                ? ((SimpleContext) next).binding(name.getSuffix(1))
                : next.lookupLink(name.getSuffix(1));
        }
        synchronized (bindings) {
            if (!bindings.containsKey(name.get(0))) {
                throw notFound(name);
            }
            return bindings.get(name.get(0));
        }
    }

    /** The context name names: this one for the empty name. */
    private Context context(Name name) throws NamingException {
        if (name.isEmpty()) {
            return this;
        }
        Object o = lookup(name);
        if (o instanceof Context) {
            return (Context) o;
        }
        throw new NotContextException(name + " is not a context");
    }

    private List<Map.Entry<String, Object>> entries() {
        synchronized (bindings) {
            return new ArrayList<Map.Entry<String, Object>>(new LinkedHashMap<String, Object>(bindings).entrySet());
        }
    }

    //------------------------------[ Context ]------------------------------

    public Object lookup(Name name) throws NamingException {
        if (name.isEmpty()) {
            return new SimpleContext(bindings, new Hashtable<Object, Object>(env), fullName);
        }
        if (name.size() > 1) {
            return nextContext(name).lookup(name.getSuffix(1));
        }
        return resolve(binding(name));
    }

    public Object lookup(String name) throws NamingException {
        return lookup(toName(name));
    }

    public void bind(Name name, Object obj) throws NamingException {
        checkNotEmpty(name);
        if (name.size() > 1) {
            nextContext(name).bind(name.getSuffix(1), obj);
            return;
        }
        synchronized (bindings) {
            if (bindings.containsKey(name.get(0))) {
                throw new NameAlreadyBoundException(name.get(0) + " is already bound");
            }
            bindings.put(name.get(0), obj);
        }
    }

    public void bind(String name, Object obj) throws NamingException {
        bind(toName(name), obj);
    }

    public void rebind(Name name, Object obj) throws NamingException {
        checkNotEmpty(name);
        if (name.size() > 1) {
            nextContext(name).rebind(name.getSuffix(1), obj);
            return;
        }
        bindings.put(name.get(0), obj);
    }

    public void rebind(String name, Object obj) throws NamingException {
        rebind(toName(name), obj);
    }

    /**
     * Succeeds when the last component is not bound; a missing intermediate context is a
     * NameNotFoundException.
     */
    public void unbind(Name name) throws NamingException {
        checkNotEmpty(name);
        if (name.size() > 1) {
            nextContext(name).unbind(name.getSuffix(1));
            return;
        }
        bindings.remove(name.get(0));
    }

    public void unbind(String name) throws NamingException {
        unbind(toName(name));
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        checkNotEmpty(newName);
        Object o = binding(oldName);
        bind(newName, o);
        unbind(oldName);
    }

    public void rename(String oldName, String newName) throws NamingException {
        rename(toName(oldName), toName(newName));
    }

    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        Context c = context(name);
        if (c != this) {
            return c.list(new CompositeName());
        }
        List<NameClassPair> pairs = new ArrayList<NameClassPair>();
        for (Map.Entry<String, Object> e : entries()) {
            Object o = e.getValue();
            pairs.add(new NameClassPair(e.getKey(), o == null ? null : o.getClass().getName()));
        }
        return new ListEnumeration<NameClassPair>(pairs);
    }

    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        return list(toName(name));
    }

    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        Context c = context(name);
        if (c != this) {
            return c.listBindings(new CompositeName());
        }
        List<Binding> list = new ArrayList<Binding>();
        for (Map.Entry<String, Object> e : entries()) {
            list.add(new Binding(e.getKey(), resolve(e.getValue())));
        }
        return new ListEnumeration<Binding>(list);
    }

    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        return listBindings(toName(name));
    }

    /**
     * Succeeds when the last component is not bound; a bound context must be empty.
     */
    public void destroySubcontext(Name name) throws NamingException {
        checkNotEmpty(name);
        if (name.size() > 1) {
            nextContext(name).destroySubcontext(name.getSuffix(1));
            return;
        }
        synchronized (bindings) {
            if (!bindings.containsKey(name.get(0))) {
                return;
            }
            Object o = bindings.get(name.get(0));
            if (!(o instanceof Context)) {
                throw new NotContextException(name + " is not a context");
            }
            if (o instanceof SimpleContext && !((SimpleContext) o).bindings.isEmpty()) {
                throw new ContextNotEmptyException(name + " is not empty");
            }
            bindings.remove(name.get(0));
        }
    }

    public void destroySubcontext(String name) throws NamingException {
        destroySubcontext(toName(name));
    }

    public Context createSubcontext(Name name) throws NamingException {
        checkNotEmpty(name);
        if (name.size() > 1) {
            return nextContext(name).createSubcontext(name.getSuffix(1));
        }
        synchronized (bindings) {
            if (bindings.containsKey(name.get(0))) {
                throw new NameAlreadyBoundException(name.get(0) + " is already bound");
            }
            Name subName = ((Name) fullName.clone()).add(name.get(0));
            SimpleContext sub = new SimpleContext(
                Collections.synchronizedMap(new LinkedHashMap<String, Object>()),
                new Hashtable<Object, Object>(env), subName);
            bindings.put(name.get(0), sub);
            return sub;
        }
    }

    public Context createSubcontext(String name) throws NamingException {
        return createSubcontext(toName(name));
    }

    /** There are no links here, so this is lookup. */
    public Object lookupLink(Name name) throws NamingException {
        return lookup(name);
    }

    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    public NameParser getNameParser(Name name) throws NamingException {
        return PARSER;
    }

    public NameParser getNameParser(String name) throws NamingException {
        return PARSER;
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        Name result = (Name) prefix.clone();
        result.addAll(name);
        return result;
    }

    public String composeName(String name, String prefix) throws NamingException {
        return composeName(toName(name), toName(prefix)).toString();
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        return env.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        return env.remove(propName);
    }

    public Hashtable<?, ?> getEnvironment() throws NamingException {
        return new Hashtable<Object, Object>(env);
    }

    /** Nothing to release: the bindings stay for other users of this name space. */
    public void close() throws NamingException {
    }

    public String getNameInNamespace() throws NamingException {
        return fullName.toString();
    }

    public String toString() {
        return "SimpleContext[" + fullName + "]";
    }

    private static final class ListEnumeration<T> implements NamingEnumeration<T> {
        private final Iterator<T> it;

        ListEnumeration(List<T> list) {
            it = list.iterator();
        }

        public T next() {
            return it.next();
        }

        public boolean hasMore() {
            return it.hasNext();
        }

        public boolean hasMoreElements() {
            return it.hasNext();
        }

        public T nextElement() {
            return it.next();
        }

        public void close() {
        }
    }
}

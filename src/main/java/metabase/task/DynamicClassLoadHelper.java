/*
 * Provides a class loader, also usable as a Quartz ClassLoadHelper, in which nearly every public
 * method is routed to a Clojure function when one is bound, and otherwise falls back to the
 * inherited DynamicClassLoader behaviour. The static initializer loads the Clojure code under
 * /metabase/task/DynamicClassLoadHelper first, so the Vars interned in the fields can be bound
 * before any call arrives. Each call reads its Var at call time, passes this followed by the Java
 * arguments, and casts the result back to the Java return type. Overloaded methods try a Var named
 * after their parameter types, then a shared Var, then the superclass. initialize, getClassLoader
 * and loadClass(String, Class) throw instead when no function is bound.
 */
package metabase.task;

import clojure.lang.DynamicClassLoader;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.jar.Manifest;

import org.quartz.spi.ClassLoadHelper;

public class DynamicClassLoadHelper extends DynamicClassLoader implements ClassLoadHelper {
    /**
     * Each Var lives in the metabase.task.DynamicClassLoadHelper namespace under the method name
     * prefixed with a dash. Interning creates it unbound if the Clojure code has not defined it,
     * which is why every method below checks isBound before reading it. This one backs the static
     * main entry point.
     */
    private static final Var mainVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-main");

    private static final Var getResourcesVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-getResources");

    private static final Var clearAssertionStatusVar =
            Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-clearAssertionStatus");

    private static final Var setClassAssertionStatusVar =
            Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-setClassAssertionStatus");

    private static final Var addURLVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-addURL");

    private static final Var getResourceVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-getResource");

    private static final Var findResourceVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-findResource");

    private static final Var getResourceAsStreamVar =
            Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-getResourceAsStream");

    private static final Var getPackagesVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-getPackages");

    private static final Var setDefaultAssertionStatusVar =
            Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-setDefaultAssertionStatus");

    private static final Var defineClassVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-defineClass");

    private static final Var toStringVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-toString");

    private static final Var getConstantsVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-getConstants");

    private static final Var findResourcesVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-findResources");

    private static final Var getURLsVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-getURLs");

    /**
     * Shared fallback for both definePackage overloads, consulted only when the overload-specific
     * Var is unbound or holds nil.
     */
    private static final Var definePackageVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-definePackage");

    private static final Var getClassLoaderVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-getClassLoader");

    /**
     * Shared fallback for all three loadClass overloads; each overload first tries its own
     * type-suffixed Var, and the (String, Class) overload throws if this one is unbound as well.
     */
    private static final Var loadClassVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-loadClass");

    private static final Var setPackageAssertionStatusVar =
            Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-setPackageAssertionStatus");

    private static final Var getClassLoadingLockVar =
            Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-getClassLoadingLock");

    private static final Var getPermissionsVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-getPermissions");

    private static final Var registerConstantsVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-registerConstants");

    private static final Var closeVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-close");

    private static final Var initializeVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-initialize");

    private static final Var getPackageVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-getPackage");

    private static final Var cloneVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-clone");

    private static final Var findLibraryVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-findLibrary");

    private static final Var hashCodeVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-hashCode");

    private static final Var findClassVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-findClass");

    private static final Var equalsVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-equals");

    /**
     * Overload-specific names append the parameter types, so one Clojure function can serve just
     * the eight-argument definePackage while another serves the three-argument form.
     */
    private static final Var definePackageStringStringStringStringStringStringStringUrlVar =
            Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-definePackage-String-String-String-String-String-String-String-URL");

    private static final Var definePackageStringManifestUrlVar =
            Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-definePackage-String-Manifest-URL");

    private static final Var loadClassStringBooleanVar =
            Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-loadClass-String-boolean");

    private static final Var loadClassStringVar = Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-loadClass-String");

    private static final Var loadClassStringClassVar =
            Var.internPrivate("metabase.task.DynamicClassLoadHelper", "-loadClass-String-Class");

    static {
        try {
            // Loads the Clojure code at this resource path with this class as the loading context,
            // so the namespace can bind the Vars above before any instance method runs; if loading
            // throws, the throwable propagates unchanged and class initialization fails.
            Util.loadWithClass("/metabase/task/DynamicClassLoadHelper", DynamicClassLoadHelper.class);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Both constructors only pass through to DynamicClassLoader; no Clojure function is consulted
     * while an instance is being created.
     */
    public DynamicClassLoadHelper() {
        super();
    }

    public DynamicClassLoadHelper(final ClassLoader parent) {
        super(parent);
    }

    /**
     * Pattern shared by the routed methods: read the Var once into a local, treat an unbound Var
     * and a nil value alike, and fall back to the superclass. The boolean is passed as the
     * canonical Boolean.TRUE or Boolean.FALSE, so the Clojure side receives an ordinary boolean.
     */
    public void setDefaultAssertionStatus(final boolean status) {
        final Var f = setDefaultAssertionStatusVar;
        final Object fn = f.isBound() ? f.get() : null;

        if (fn != null) {
            ((IFn) fn).invoke(this, status ? Boolean.TRUE : Boolean.FALSE);
        } else {
            super.setDefaultAssertionStatus(status);
        }
    }

    /**
     * The bound function's result is cast to Boolean, so it must return a java.lang.Boolean;
     * another type raises ClassCastException, and nil raises NullPointerException at booleanValue.
     */
    public boolean equals(final Object o) {
        final Var f = equalsVar;
        final Object fn = f.isBound() ? f.get() : null;

        return (fn != null) ? ((Boolean) ((IFn) fn).invoke(this, o)).booleanValue() : super.equals(o);
    }

    /**
     * Any Number result is accepted and narrowed with intValue, so a Clojure long such as
     * 4294967297 (2^32 + 1) becomes 1.
     */
    public int hashCode() {
        final Var f = hashCodeVar;
        final Object fn = f.isBound() ? f.get() : null;

        return (fn != null) ? ((Number) ((IFn) fn).invoke(this)).intValue() : super.hashCode();
    }

    /**
     * The Class the function produces is returned without further checks; pd is handed unchanged
     * to whichever path runs.
     */
    public Class defineClass(final String name, final byte[] b, final Object pd) {
        final Var f = defineClassVar;
        final Object fn = f.isBound() ? f.get() : null;

        return (fn != null) ? (Class) ((IFn) fn).invoke(this, name, b, pd) : super.defineClass(name, b, pd);
    }

    public void addURL(final URL url) {
        final Var f = addURLVar;
        final Object fn = f.isBound() ? f.get() : null;

        if (fn != null) {
            ((IFn) fn).invoke(this, url);
        } else {
            super.addURL(url);
        }
    }

    /**
     * Lookup order is the Var for this exact eight-parameter signature, then the shared
     * definePackageVar, then the superclass. For example, with only -definePackage bound, the
     * first lookup yields null, the second finds the shared function, and that function receives
     * this plus all eight arguments.
     */
    public Package definePackage(
            final String name,
            final String specTitle,
            final String specVersion,
            final String specVendor,
            final String implTitle,
            final String implVersion,
            final String implVendor,
            final URL sealBase) {

        Var f = definePackageStringStringStringStringStringStringStringUrlVar;
        Object fn = f.isBound() ? f.get() : null;

        if (fn != null) {
            return (Package) ((IFn) fn).invoke(this, name, specTitle, specVersion, specVendor, implTitle, implVersion, implVendor, sealBase);
        } else {
            fn = (f = definePackageVar).isBound() ? f.get() : null;

            if (fn == null) {
                return super.definePackage(name, specTitle, specVersion, specVendor, implTitle, implVersion, implVendor, sealBase);
            } else {
                return (Package) ((IFn) fn).invoke(this, name, specTitle, specVersion, specVendor, implTitle, implVersion, implVendor, sealBase);
            }
        }
    }

    /**
     * Same three-step lookup as the eight-argument form, so a shared -definePackage function must
     * accept both arities: this plus three arguments here, and this plus eight there.
     */
    public Package definePackage(final String name, final Manifest m, final URL url) {
        Var f = definePackageStringManifestUrlVar;
        Object fn = f.isBound() ? f.get() : null;

        if (fn != null) {
            return (Package) ((IFn) fn).invoke(this, name, m, url);
        } else {
            fn = (f = definePackageVar).isBound() ? f.get() : null;

            if (fn == null) {
                return super.definePackage(name, m, url);
            } else {
                return (Package) ((IFn) fn).invoke(this, name, m, url);
            }
        }
    }

    /**
     * The function's PermissionCollection is returned as is; without a function, the inherited
     * permissions for the code source apply.
     */
    public PermissionCollection getPermissions(final CodeSource codesource) {
        final Var f = getPermissionsVar;
        final Object fn = f.isBound() ? f.get() : null;

        return (fn != null) ? (PermissionCollection) ((IFn) fn).invoke(this, codesource) : super.getPermissions(codesource);
    }

    /**
     * When getResource falls back to the superclass, the JDK lookup calls findResource on this
     * object, so a function bound here can shape getResource results even while -getResource is
     * unbound.
     */
    public URL findResource(final String name) {
        final Var f = findResourceVar;
        final Object fn = f.isBound() ? f.get() : null;

        return (fn != null) ? (URL) ((IFn) fn).invoke(this, name) : super.findResource(name);
    }

    public void clearAssertionStatus() {
        final Var f = clearAssertionStatusVar;
        final Object fn = f.isBound() ? f.get() : null;

        if (fn != null) {
            ((IFn) fn).invoke(this);
        } else {
            super.clearAssertionStatus();
        }
    }

    /**
     * A null from either path means that no native library of that name is located by this loader,
     * per the ClassLoader contract.
     */
    public String findLibrary(final String name) {
        final Var f = findLibraryVar;
        final Object fn = f.isBound() ? f.get() : null;

        return (fn != null) ? (String) ((IFn) fn).invoke(this, name) : super.findLibrary(name);
    }

    /**
     * Lookup order is the (String, boolean) Var, then shared -loadClass, then the superclass. The
     * try block exists because super.loadClass declares ClassNotFoundException, which this
     * signature does not; rethrow lets that exception, and anything the function throws, propagate
     * unchanged.
     */
    public Class loadClass(final String name, final boolean resolve) {
        try {
            Var f = loadClassStringBooleanVar;
            Object fn = f.isBound() ? f.get() : null;

            if (fn != null) {
                return (Class) ((IFn) fn).invoke(this, name, resolve ? Boolean.TRUE : Boolean.FALSE);
            } else {
                // A shared -loadClass function reached from here receives three arguments (this,
                // name, Boolean), while the one-argument overload passes two, so that function
                // must handle both arities.
                fn = (f = loadClassVar).isBound() ? f.get() : null;

                if (fn == null) {
                    return super.loadClass(name, resolve);
                } else {
                    return (Class) ((IFn) fn).invoke(this, name, resolve ? Boolean.TRUE : Boolean.FALSE);
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Wrapped in try because the inherited findResources declares IOException; the checked
     * exception escapes unchanged through rethrow.
     */
    public Enumeration findResources(final String name) {
        try {
            final Var f = findResourcesVar;
            final Object fn = f.isBound() ? f.get() : null;

            return (fn != null) ? (Enumeration) ((IFn) fn).invoke(this, name) : super.findResources(name);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public URL getResource(final String name) {
        final Var f = getResourceVar;
        final Object fn = f.isBound() ? f.get() : null;

        return (fn != null) ? (URL) ((IFn) fn).invoke(this, name) : super.getResource(name);
    }

    /**
     * A checked ClassNotFoundException from the superclass passes out through rethrow, so callers
     * can still receive it even though this method declares no throws clause.
     */
    public Class findClass(final String name) {
        try {
            final Var f = findClassVar;
            final Object fn = f.isBound() ? f.get() : null;

            return (fn != null) ? (Class) ((IFn) fn).invoke(this, name) : super.findClass(name);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public InputStream getResourceAsStream(final String name) {
        final Var f = getResourceAsStreamVar;
        final Object fn = f.isBound() ? f.get() : null;

        return (fn != null) ? (InputStream) ((IFn) fn).invoke(this, name) : super.getResourceAsStream(name);
    }

    public void setClassAssertionStatus(final String classname, final boolean enabled) {
        final Var f = setClassAssertionStatusVar;
        final Object fn = f.isBound() ? f.get() : null;

        if (fn != null) {
            ((IFn) fn).invoke(this, classname, enabled ? Boolean.TRUE : Boolean.FALSE);
        } else {
            super.setClassAssertionStatus(classname, enabled);
        }
    }

    /**
     * Closing the inherited loader can throw IOException; it is rethrown as is rather than
     * wrapped.
     */
    public void close() {
        try {
            final Var f = closeVar;
            final Object fn = f.isBound() ? f.get() : null;

            if (fn != null) {
                ((IFn) fn).invoke(this);
            } else {
                super.close();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public Package[] getPackages() {
        final Var f = getPackagesVar;
        final Object fn = f.isBound() ? f.get() : null;

        return (fn != null) ? (Package[]) ((IFn) fn).invoke(this) : super.getPackages();
    }

    /**
     * The id is boxed with Integer.valueOf, so the function receives an Integer rather than a
     * Clojure long.
     */
    public Object[] getConstants(final int id) {
        final Var f = getConstantsVar;
        final Object fn = f.isBound() ? f.get() : null;

        return (fn != null) ? (Object[]) ((IFn) fn).invoke(this, Integer.valueOf(id)) : super.getConstants(id);
    }

    public URL[] getURLs() {
        final Var f = getURLsVar;
        final Object fn = f.isBound() ? f.get() : null;

        return (fn != null) ? (URL[]) ((IFn) fn).invoke(this) : super.getURLs();
    }

    /**
     * The inherited getResources consults findResources on this object, so a bound -findResources
     * function affects the result even when this Var is unbound.
     */
    public Enumeration getResources(final String name) {
        try {
            final Var f = getResourcesVar;
            final Object fn = f.isBound() ? f.get() : null;

            return (fn != null) ? (Enumeration) ((IFn) fn).invoke(this, name) : super.getResources(name);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public Package getPackage(final String name) {
        final Var f = getPackageVar;
        final Object fn = f.isBound() ? f.get() : null;

        return (fn != null) ? (Package) ((IFn) fn).invoke(this, name) : super.getPackage(name);
    }

    public void setPackageAssertionStatus(final String packagename, final boolean enabled) {
        final Var f = setPackageAssertionStatusVar;
        final Object fn = f.isBound() ? f.get() : null;

        if (fn != null) {
            ((IFn) fn).invoke(this, packagename, enabled ? Boolean.TRUE : Boolean.FALSE);
        } else {
            super.setPackageAssertionStatus(packagename, enabled);
        }
    }

    /**
     * The function must return a String or nil; any other type fails the cast with
     * ClassCastException.
     */
    public String toString() {
        final Var f = toStringVar;
        final Object fn = f.isBound() ? f.get() : null;

        return (fn != null) ? (String) ((IFn) fn).invoke(this) : super.toString();
    }

    /**
     * The function's result is returned uncast as an Object. Without a function, the inherited
     * clone runs, and any CloneNotSupportedException it throws escapes through rethrow.
     */
    public Object clone() {
        try {
            final Var f = cloneVar;
            final Object fn = f.isBound() ? f.get() : null;

            return (fn != null) ? ((IFn) fn).invoke(this) : super.clone();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Lookup order is the one-argument Var, then shared -loadClass, then the superclass; checked
     * exceptions leave through rethrow.
     */
    public Class loadClass(final String name) {
        try {
            Var f = loadClassStringVar;
            Object fn = f.isBound() ? f.get() : null;

            if (fn != null) {
                return (Class) ((IFn) fn).invoke(this, name);
            } else {
                fn = (f = loadClassVar).isBound() ? f.get() : null;

                if (fn == null) {
                    return super.loadClass(name);
                } else {
                    return (Class) ((IFn) fn).invoke(this, name);
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Whatever object the function returns is used as the lock, unchecked; without a function, the
     * superclass picks the lock for the class name.
     */
    public Object getClassLoadingLock(final String className) {
        final Var f = getClassLoadingLockVar;
        final Object fn = f.isBound() ? f.get() : null;

        return (fn != null) ? ((IFn) fn).invoke(this, className) : super.getClassLoadingLock(className);
    }

    /**
     * The id is boxed to Integer and the constants array is passed through unchanged, mirroring
     * getConstants so that both functions see the same key type.
     */
    public void registerConstants(final int id, final Object[] constants) {
        final Var f = registerConstantsVar;
        final Object fn = f.isBound() ? f.get() : null;

        if (fn != null) {
            ((IFn) fn).invoke(this, Integer.valueOf(id), constants);
        } else {
            super.registerConstants(id, constants);
        }
    }

    /**
     * Unlike the other loadClass overloads, this one has no superclass method to fall back on, so
     * when neither Var is bound it throws UnsupportedOperationException.
     */
    public Class loadClass(final String name, final Class startingClassLoader) {
        Var f = loadClassStringClassVar;
        Object fn = f.isBound() ? f.get() : null;

        if (fn != null) {
            return (Class) ((IFn) fn).invoke(this, name, startingClassLoader);
        } else {
            fn = (f = loadClassVar).isBound() ? f.get() : null;

            if (fn == null) {
                throw new UnsupportedOperationException("loadClass (metabase.task.DynamicClassLoadHelper/-loadClass not defined?)");
            } else {
                return (Class) ((IFn) fn).invoke(this, name, startingClassLoader);
            }
        }
    }

    /**
     * There is no inherited fallback here: the Clojure code must bind -getClassLoader, or every
     * call throws UnsupportedOperationException.
     */
    public ClassLoader getClassLoader() {
        final Var f = getClassLoaderVar;
        final Object fn = f.isBound() ? f.get() : null;

        if (fn != null) {
            return (ClassLoader) ((IFn) fn).invoke(this);
        } else {
            throw new UnsupportedOperationException("getClassLoader (metabase.task.DynamicClassLoadHelper/-getClassLoader not defined?)");
        }
    }

    /**
     * As with getClassLoader, an unbound or nil -initialize makes every call throw
     * UnsupportedOperationException.
     */
    public void initialize() {
        final Var f = initializeVar;
        final Object fn = f.isBound() ? f.get() : null;

        if (fn != null) {
            ((IFn) fn).invoke(this);
        } else {
            throw new UnsupportedOperationException("initialize (metabase.task.DynamicClassLoadHelper/-initialize not defined?)");
        }
    }

    /**
     * Calls ClassLoader's loadClass directly, skipping the Var dispatch in this class, so a
     * Clojure -loadClass function can delegate to the standard lookup without calling back into
     * itself and recursing.
     */
    public Class superLoadClass(final String name, final boolean resolve) {
        try {
            return super.loadClass(name, resolve);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The inherited one-argument loadClass in turn calls loadClass(String, boolean) on this
     * object, and that call still goes through the Var lookup in the two-argument override.
     */
    public Class superLoadClass(final String name) {
        try {
            return super.loadClass(name);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * applyTo spreads argv as separate arguments. An empty array yields a nil seq, so the function
     * is then called with no arguments.
     */
    public static void main(final String[] argv) {
        final Var f = mainVar;
        final Object fn = f.isBound() ? f.get() : null;

        if (fn != null) {
            ((IFn) fn).applyTo(RT.seq(argv));
        } else {
            throw new UnsupportedOperationException("metabase.task.DynamicClassLoadHelper/-main not defined");
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to the type parameter is unchecked, so the throwable leaves with its own type
        // and without wrapping. The declared RuntimeException is never actually returned; it
        // exists so that callers can write throw rethrow(t).
        throw (T) thrown;
    }
}

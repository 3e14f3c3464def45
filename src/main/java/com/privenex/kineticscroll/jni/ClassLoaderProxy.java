/*
 * Lazily created singleton, built through the holder-class idiom, that exposes the class loader
 * which loaded this class.
 */
package com.privenex.kineticscroll.jni;

public class ClassLoaderProxy {
    static String TAG = ClassLoaderProxy.class.getSimpleName();

    private static class Loader {
        private static final ClassLoaderProxy INSTANCE = new ClassLoaderProxy();
    }

    public static ClassLoaderProxy getInstance() {
        return Loader.INSTANCE;
    }

    public ClassLoaderProxy() {
    }

    /**
     * Returns the loader of ClassLoaderProxy itself, not the current thread's context loader.
     */
    public ClassLoader getClassLoader() {
        return getClass().getClassLoader();
    }
}

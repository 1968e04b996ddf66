package com.privenex.tafEventControl.jni;

/**
 * Provides the ClassLoader that loaded this class.
 */

public class ClassLoaderProxy {

    static String TAG = ClassLoaderProxy.class.getSimpleName();


    /**
     * Singleton
     * @return The singleton instance
     */
    public static ClassLoaderProxy getInstance() {
        return Loader.INSTANCE;
    }

    /**
     * Used to obtain the ClassLoader object
     * @return ClassLoader
     */
    public ClassLoader getClassLoader () {
        return this.getClass().getClassLoader();
    }



    /**
     * Holder class: INSTANCE is built on the first getInstance() call, and class initialization
     * makes that thread-safe without locking.
     */
    private static class Loader {
        private static final ClassLoaderProxy INSTANCE = new ClassLoaderProxy();
    }
}

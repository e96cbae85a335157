// Stand-in for the host platform: loads classes by name for plug-ins (with the caller's class loader first).
package com.inet.classloader;

import javax.annotation.Nonnull;

/**
 * Class loading helpers.
 */
public final class LoaderUtils
{
    private LoaderUtils()
    {
    }

    /**
     * Loads a class by name: first with the class loader of the caller object, then with the context class loader.
     * @param className the fully qualified name
     * @param caller the calling object (its class loader is tried first), can be null
     * @return the class
     * @throws ClassNotFoundException if no loader finds it
     */
    @Nonnull
    public static Class<?> classForName( @Nonnull String className, Object caller ) throws ClassNotFoundException
    {
        if( caller != null )
        {
            ClassLoader loader = (caller instanceof Class ? (Class<?>)caller : caller.getClass()).getClassLoader();
            if( loader != null )
            {
                try
                {
                    return Class.forName( className, true, loader );
                }
                catch( ClassNotFoundException e )
                {
                    // try the next loader
                }
            }
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return Class.forName( className, true, context != null ? context : LoaderUtils.class.getClassLoader() );
    }
}

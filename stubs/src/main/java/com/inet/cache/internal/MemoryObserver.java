// Stand-in for the host platform: checks before memory-hungry work that enough heap is free.
package com.inet.cache.internal;

/**
 * Memory checks.
 */
public final class MemoryObserver
{
    private MemoryObserver()
    {
    }

    /**
     * Throws an OutOfMemoryError if less than 5% of the maximum heap is left after a garbage collection.
     */
    public static void checkMemory()
    {
        Runtime runtime = Runtime.getRuntime();
        long free = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
        if( free < runtime.maxMemory() / 20 )
        {
            System.gc();
            free = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
            if( free < runtime.maxMemory() / 20 )
            {
                throw new OutOfMemoryError( "Low memory: " + free + " bytes free" );
            }
        }
    }
}

// Stand-in for the host platform: a supplier that may throw an IOException.
package com.inet.lib.io;

import java.io.IOException;

/**
 * A supplier that may throw an IOException.
 * @param <T> the type of the result
 */
@FunctionalInterface
public interface SupplierWithIOException<T>
{
    /**
     * @return the result
     * @throws IOException on I/O errors
     */
    T get() throws IOException;
}

// Stand-in for the host platform: a supplier that may throw (used to compute report cache keys lazily).
package com.inet.report.util;

/**
 * A supplier that may throw.
 * @param <T> the result type
 */
@FunctionalInterface
public interface SupplierWithException<T>
{
    /**
     * @return the value
     * @throws Exception if it can not be computed
     */
    T get() throws Exception;
}

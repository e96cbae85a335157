// Stand-in for the host platform: a value per user session; the stand-in host keeps it per thread (one request at a time).
package com.inet.thread;

/**
 * A value per session.
 * @param <T> the type of the value
 */
public class SessionLocal<T>
{
    private final ThreadLocal<T> value = new ThreadLocal<>();

    /** @return the value of the current session or null */
    public T get()
    {
        return value.get();
    }

    /** @param newValue the value of the current session */
    public void set( T newValue )
    {
        value.set( newValue );
    }
}

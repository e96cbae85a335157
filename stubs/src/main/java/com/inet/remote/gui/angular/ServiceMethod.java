// Stand-in for the host platform: a method of a web GUI servlet, called as <servlet path>/?method=<name>. Type 1: the host reads T
// from the JSON request data and writes the result R as JSON; type 2: the method reads the request and writes the response itself.
package com.inet.remote.gui.angular;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A service method of the web GUI.
 * @param <T> the type of the request data
 * @param <R> the type of the result
 */
public abstract class ServiceMethod<T, R>
{
    /** Method type: JSON data in, JSON result out. */
    public static final short TYPE_JSON = 1;

    /** Method type: the method writes the response itself. */
    public static final short TYPE_RAW = 2;

    /**
     * @return the name of the method
     */
    public abstract String getMethodName();

    /**
     * @return the method type, 1 (JSON) or 2 (the method writes the response)
     */
    public abstract short getMethodType();

    /**
     * Runs the method.
     * @param request the request
     * @param response the response
     * @param data the request data
     * @return the result
     * @throws IOException if reading or writing fails
     */
    public abstract R invoke( HttpServletRequest request, HttpServletResponse response, T data ) throws IOException;
}

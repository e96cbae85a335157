// Stand-in for the host platform: creates the report engine for a request (the cache's engine source).
package com.inet.report.cache;

import java.util.Properties;

import com.inet.report.Engine;
import com.inet.report.ReportException;

/**
 * Creates report engines for request properties.
 */
@FunctionalInterface
public interface EngineFactory
{
    /**
     * @param props the request properties
     * @return the engine
     * @throws ReportException if the report can not be loaded
     */
    Engine createEngine( Properties props ) throws ReportException;
}

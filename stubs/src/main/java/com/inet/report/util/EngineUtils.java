// Stand-in for the host platform: engine helpers (designer mode flag, starting a report into the cache).
package com.inet.report.util;

import java.util.Properties;

import jakarta.servlet.http.HttpServletRequest;

import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.EngineFactory;
import com.inet.report.cache.ReportCacheKey;

/**
 * Engine helpers.
 */
public class EngineUtils
{
    /** @return whether the engine runs inside the designer (never in the server stand-in) */
    public static boolean isDesigner()
    {
        return false;
    }

    /**
     * Puts the report of the request into the cache if it is not there.
     * @param props the request properties
     * @param checker the checker or null
     * @param factory the engine factory
     * @param req the request
     * @return the key
     * @throws ReportException if the report can not be loaded
     */
    public static ReportCacheKey createReportGenerator( Properties props, PropertiesChecker checker, EngineFactory factory, HttpServletRequest req ) throws ReportException
    {
        Cache cache = Cache.getCache();
        ReportCacheKey key = cache.createKey( props, checker, req );
        if( !cache.exists( key ) )
        {
            cache.addEngine( factory.createEngine( props ), key );
        }
        return key;
    }
}

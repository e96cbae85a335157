// Stand-in for the host platform: the in-memory cache of rendered reports. Each key holds its engine and a
// MemoryOutput for its pages; readers wait until the page exists or the output is finished.
// The stand-in engine does not lay out reports: a report that is added to the cache fails at once with that message.
// A key holds the relevant request parameters and the current user: a report is reused only for the user it was loaded for.
package com.inet.report.cache;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import jakarta.servlet.http.HttpServletRequest;

import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.output.MemoryOutput;
import com.inet.report.util.ReportKeyUtils;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The page cache of rendered reports.
 */
public class Cache
{
    private static final Cache INSTANCE = new Cache();

    private final Map<ReportCacheKey, Entry> entries = new ConcurrentHashMap<>();

    /**
     * One cached report.
     */
    private static class Entry
    {
        private final Engine         engine;

        private final MemoryOutput   output = new MemoryOutput();

        private final ReentrantLock  lock   = new ReentrantLock();

        private Entry( Engine engine )
        {
            this.engine = engine;
        }
    }

    /** @return the cache */
    public static Cache getCache()
    {
        return INSTANCE;
    }

    /** @return the checker of request properties; the stand-in checks nothing */
    public static PropertiesChecker getPropertiesChecker()
    {
        return null;
    }

    /** @return the factory that loads reports for request properties */
    public static EngineFactory getEngineFactory()
    {
        return RDC::loadEngine;
    }

    /**
     * Computes the key for the request properties.
     * @param props the properties
     * @param checker the checker or null
     * @param req the request or null
     * @return the key
     * @throws ReportException if the properties are invalid
     */
    public ReportCacheKey createKey( Properties props, PropertiesChecker checker, HttpServletRequest req ) throws ReportException
    {
        return new ReportCacheKey( ReportKeyUtils.getRelevantParams( props, true, false ) + "&user=" + UserManager.getInstance().getCurrentUserAccountID() );
    }

    /**
     * Computes the key and loads the report into the cache if it is not there.
     * @param props the properties
     * @param checker the checker or null
     * @param req the request or null
     * @return the key
     * @throws ReportException if the report can not be loaded
     */
    public ReportCacheKey getKey( Properties props, PropertiesChecker checker, HttpServletRequest req ) throws ReportException
    {
        ReportCacheKey key = createKey( props, checker, req );
        if( !exists( key ) )
        {
            addEngine( getEngineFactory().createEngine( props ), key );
        }
        return key;
    }

    /**
     * @param key the key
     * @return whether the key is in the cache
     */
    public boolean exists( ReportCacheKey key )
    {
        return entries.containsKey( key );
    }

    /**
     * Adds a report to the cache; the stand-in engine does not lay out reports into pages, so its output fails at once.
     * @param engine the report
     * @param key the key
     */
    public void addEngine( Engine engine, ReportCacheKey key )
    {
        entries.computeIfAbsent( key, k -> new Entry( engine ) ).output.fail( new ReportException( "Rendering reports into pages is not part of this program.", 0 ) );
    }

    /**
     * @param key the key
     * @return the engine of the key
     * @throws KeyNotFoundException if the key is not in the cache
     */
    public Engine getEngine( ReportCacheKey key ) throws KeyNotFoundException
    {
        return entry( key ).engine;
    }

    /**
     * @param key the key
     * @return the output that the document writer of the key fills
     * @throws KeyNotFoundException if the key is not in the cache
     */
    public MemoryOutput getOutput( ReportCacheKey key ) throws KeyNotFoundException
    {
        return entry( key ).output;
    }

    /**
     * Removes a key.
     * @param key the key
     */
    public void remove( ReportCacheKey key )
    {
        entries.remove( key );
    }

    /**
     * The stand-in has no timeout.
     * @param key the key
     */
    public void resetCacheTimeout( ReportCacheKey key )
    {
        // nothing expires in the stand-in
    }

    /**
     * @param key the key
     * @return the failure of the rendering or null
     * @throws KeyNotFoundException if the key is not in the cache
     */
    public Throwable getFailureCause( ReportCacheKey key ) throws KeyNotFoundException
    {
        return entry( key ).output.getFailure();
    }

    /**
     * @param key the key
     * @param page the page, 1 based; 0 is the document data (group tree)
     * @param millis the longest wait
     * @return the page data
     * @throws ReportException if the key is unknown, the rendering failed or the page does not come in time
     */
    public byte[] getPageAndWait( ReportCacheKey key, int page, int millis ) throws ReportException
    {
        MemoryOutput output = entry( key ).output;
        if( page == 0 )
        {
            output.waitFinished( millis );
            byte[] data = output.getGroupTree();
            return data == null ? new byte[0] : data;
        }
        return output.waitForPage( page, millis );
    }

    /**
     * @param key the key
     * @return the page count after the rendering has finished
     * @throws ReportException if the key is unknown or the rendering failed
     */
    public int getPageCountAndWait( ReportCacheKey key ) throws ReportException
    {
        return getPageCountAndWait( key, 600000 );
    }

    /**
     * @param key the key
     * @param millis the longest wait
     * @return the page count after the rendering has finished
     * @throws ReportException if the key is unknown, the rendering failed or did not finish in time
     */
    public int getPageCountAndWait( ReportCacheKey key, int millis ) throws ReportException
    {
        MemoryOutput output = entry( key ).output;
        output.waitFinished( millis );
        return output.getPageCount();
    }

    /**
     * @param key the key
     * @param millis the longest wait
     * @return the summed size of all pages
     * @throws ReportException if the key is unknown, the rendering failed or did not finish in time
     */
    public int getTotalPageSizeAndWait( ReportCacheKey key, int millis ) throws ReportException
    {
        MemoryOutput output = entry( key ).output;
        output.waitFinished( millis );
        int size = 0;
        for( int i = 1; i <= output.getPageCount(); i++ )
        {
            size += output.getPageData( i - 1 ).length;
        }
        return size;
    }

    /**
     * @param key the key
     * @param instance the group tree instance (the stand-in has one tree)
     * @param type the tree type
     * @param millis the longest wait
     * @return the group tree data or null
     * @throws ReportException if the key is unknown, the rendering failed or did not finish in time
     */
    public byte[] getGroupTreeAndWait( ReportCacheKey key, int instance, int type, int millis ) throws ReportException
    {
        MemoryOutput output = entry( key ).output;
        output.waitFinished( millis );
        return output.getGroupTree();
    }

    /**
     * @param key the key
     * @return whether the rendering stopped at the page limit
     * @throws KeyNotFoundException if the key is not in the cache
     */
    public boolean isPageLimitExceeded( ReportCacheKey key ) throws KeyNotFoundException
    {
        return entry( key ).output.isPageLimitExceeded();
    }

    /**
     * Locks the key against concurrent readers.
     * @param key the key
     * @throws KeyNotFoundException if the key is not in the cache
     */
    public void lock( ReportCacheKey key ) throws KeyNotFoundException
    {
        entry( key ).lock.lock();
    }

    /**
     * @param key the key
     */
    public void unlock( ReportCacheKey key )
    {
        Entry entry = entries.get( key );
        if( entry != null && entry.lock.isHeldByCurrentThread() )
        {
            entry.lock.unlock();
        }
    }

    private Entry entry( ReportCacheKey key ) throws KeyNotFoundException
    {
        Entry entry = entries.get( key );
        if( entry == null )
        {
            throw new KeyNotFoundException( key );
        }
        return entry;
    }
}

// Stand-in for the host platform: a DocumentOutput in memory; readers can wait for pages and for the end of the rendering.
package com.inet.report.output;

import java.util.ArrayList;
import java.util.List;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;

/**
 * Holds the pages in memory.
 */
public class MemoryOutput implements DocumentOutput
{
    private final List<byte[]> pages = new ArrayList<>();

    private final List<byte[]> fonts = new ArrayList<>();

    private byte[]             groupTree;

    private boolean            finished;

    private boolean            pageLimitExceeded;

    private Throwable          failure;

    @Override
    public synchronized void addPage( byte[] data )
    {
        pages.add( data );
        notifyAll();
    }

    @Override
    public synchronized void setPageData( byte[] data, int page )
    {
        while( pages.size() < page )
        {
            pages.add( null );
        }
        pages.set( page - 1, data );
        notifyAll();
    }

    @Override
    public synchronized void setGroupTree( byte[] data )
    {
        groupTree = data;
    }

    /** @return the group tree data or null */
    public synchronized byte[] getGroupTree()
    {
        return groupTree;
    }

    /** @param exceeded whether the page limit was reached */
    public synchronized void setPageLimitExceeded( boolean exceeded )
    {
        pageLimitExceeded = exceeded;
    }

    @Override
    public synchronized boolean isPageLimitExceeded()
    {
        return pageLimitExceeded;
    }

    @Override
    public synchronized byte[] getPageData( int index )
    {
        return pages.get( index );
    }

    /**
     * @param data the font data
     */
    public synchronized void addFont( byte[] data )
    {
        fonts.add( data );
    }

    @Override
    public synchronized byte[] getFontData( int index )
    {
        return index >= 0 && index < fonts.size() ? fonts.get( index ) : null;
    }

    /** @return the number of pages */
    public synchronized int getPageCount()
    {
        return pages.size();
    }

    /**
     * Marks the rendering as finished.
     */
    public synchronized void finish()
    {
        finished = true;
        notifyAll();
    }

    /**
     * Marks the rendering as failed.
     * @param th the cause
     */
    public synchronized void fail( Throwable th )
    {
        failure = th;
        finish();
    }

    /** @return the failure or null */
    public synchronized Throwable getFailure()
    {
        return failure;
    }

    /**
     * Waits until the rendering is finished.
     * @param millis the longest wait
     * @throws ReportException if the rendering failed or did not finish in time
     */
    public synchronized void waitFinished( int millis ) throws ReportException
    {
        long end = System.currentTimeMillis() + millis;
        while( !finished )
        {
            waitUntil( end );
        }
        checkFailure();
    }

    /**
     * Waits for a page.
     * @param page the 1 based page number
     * @param millis the longest wait
     * @return the page data
     * @throws ReportException if the rendering failed, the page does not exist or does not come in time
     */
    public synchronized byte[] waitForPage( int page, int millis ) throws ReportException
    {
        long end = System.currentTimeMillis() + millis;
        while( ( page > pages.size() || pages.get( page - 1 ) == null ) && !finished )
        {
            waitUntil( end );
        }
        checkFailure();
        if( page < 1 || page > pages.size() || pages.get( page - 1 ) == null )
        {
            throw new ReportException( "Page " + page + " does not exist, page count is " + pages.size(), 0 );
        }
        return pages.get( page - 1 );
    }

    private void waitUntil( long end ) throws ReportException
    {
        long rest = end - System.currentTimeMillis();
        if( rest <= 0 )
        {
            throw new ReportException( "Timeout while waiting for the rendering", 0 );
        }
        try
        {
            wait( rest );
        }
        catch( InterruptedException e )
        {
            Thread.currentThread().interrupt();
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    private void checkFailure() throws ReportException
    {
        if( failure != null )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( failure );
        }
    }
}

// Stand-in for the host platform: the key of a rendered report in the page cache (report location, format and relevant parameters).
package com.inet.report.cache;

/**
 * Key of a rendered report in the {@link Cache}.
 */
public class ReportCacheKey
{
    private final String key;

    /**
     * @param key the text of the key
     */
    public ReportCacheKey( String key )
    {
        this.key = key;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof ReportCacheKey && ( (ReportCacheKey)obj ).key.equals( key );
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public String toString()
    {
        return key;
    }
}

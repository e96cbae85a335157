// Stand-in for the host platform: the report's summary information (title, author, keywords, dates, thumbnail) as read by RDC.loadEngine.
package com.inet.report;

import java.util.Date;
import java.util.Properties;

/**
 * The summary information of a report, backed by the properties that {@link RDC#loadEngine} read from the report file.
 */
public class SummaryInfo
{
    private final Properties props;

    private byte[] thumbnail;

    SummaryInfo( Properties props )
    {
        this.props = props;
    }

    void setThumbnailData( byte[] thumbnail )
    {
        this.thumbnail = thumbnail;
    }

    private Date date( String key )
    {
        String value = props.getProperty( key );
        return value == null || value.isEmpty() ? new Date( 0 ) : new Date( Long.parseLong( value.trim() ) );
    }

    /** @return the title */
    public String getReportTitle()
    {
        return props.getProperty( "title", "" );
    }

    /** @return the author */
    public String getAuthor()
    {
        return props.getProperty( "author", "" );
    }

    /** @return the keywords */
    public String getKeywords()
    {
        return props.getProperty( "keywords", "" );
    }

    /** @return the comments */
    public String getComments()
    {
        return props.getProperty( "comments", "" );
    }

    /** @return the subject */
    public String getSubject()
    {
        return props.getProperty( "subject", "" );
    }

    /** @return the template */
    public String getTemplate()
    {
        return props.getProperty( "template", "" );
    }

    /** @return the creation date (property "created", milliseconds) */
    public Date getCreated()
    {
        return date( "created" );
    }

    /** @return the last saved date (property "lastSaved", milliseconds) */
    public Date getLastSaved()
    {
        return date( "lastSaved" );
    }

    /** @return the thumbnail PNG or null */
    public byte[] getThumbnailData()
    {
        return thumbnail;
    }
}

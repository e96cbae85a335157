package com.inet.drive.webgui.server.model.fields;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.webgui.server.model.CachedDriveEntry;
import com.inet.drive.webgui.server.model.EntryField;

import java.util.Comparator;
import java.util.Date;

/**
 * Field handler for the Created column.
 */
public class CreatedField extends EntryField<Long, String> implements Comparator
{

    /**
     * Creates a new CreatedField with field ID "created" and message key "entry.field.created".
     */
    public CreatedField()
    {
        super( "created", "entry.field.created" );
    }

    /**
     * Returns the creation time for the given drive entry. Falls back to the last
     * modified time if no creation metadata is available.
     *
     * @param entry the drive entry
     * @return the creation timestamp in milliseconds since the epoch
     */
    public Long getCreatedTime( DriveEntry entry )
    {
        // Creation metadata is used only when it is a Number. Any other value, or a missing one,
        // falls back to the last modified time.
        if( entry.hasFeature( MetaData.class ) )
        {
            Object createRaw = entry.getMetaData( MetaData.CREATE );
            if( createRaw instanceof Number )
            {
                return ((Number)createRaw).longValue();
            }
        }
        // fall back to last modified when no creation date is available
        return entry.getLastModified();
    }

    /**
     * Formats the given creation timestamp as a human-readable date string.
     *
     * @param value the creation timestamp in milliseconds since the epoch
     * @return the formatted date string
     */
    public String formatCreated( Long value )
    {
        return getDateFormat().format( new Date( value ) );
    }

    @Override
    protected Comparator<CachedDriveEntry> getComparator()
    {
        // This instance is its own comparator, so sorting goes through compare and compareEntries.
        return this;
    }

    /**
     * Compares two entries by their creation time, falling back to name and
     * last-modified time if creation times are equal.
     *
     * @param o1 first entry to compare
     * @param o2 second entry to compare
     * @return negative if o1 is less than o2, positive if greater, zero if equal
     */
    public int compareEntries( CachedDriveEntry o1, CachedDriveEntry o2 )
    {
        // Two entries with no creation time compare as equal here and are ordered by the later
        // steps.
        Long time1 = o1.getRawValue( this );
        Long time2 = o2.getRawValue( this );
        int compare = time1 != null ? time1.compareTo( time2 ) : time2 == null ? 0 : 1;
        if( compare != 0 )
        {
            return compare;
        }
        // The name tie-break compares strings directly, so it is case-sensitive and not
        // locale-aware.
        compare = o1.getName().compareTo( o2.getName() );
        if( compare != 0 )
        {
            return compare;
        }
        compare = Long.compare( o1.getLastModified(), o2.getLastModified() );
        if( compare != 0 )
        {
            return compare;
        }
        // The ID comparison comes last, so entries with equal time, name and modification time
        // still get a fixed order.
        return o1.getID().compareTo( o2.getID() );
    }

    @Override
    public Object formatRaw( Object raw )
    {
        return formatCreated( (Long)raw );
    }

    @Override
    public Object extractRaw( DriveEntry entry )
    {
        return getCreatedTime( entry );
    }

   /**
    * {@inheritDoc}
    */
    @Override
    public int compare( Object o1, Object o2 )
    {
        return compareEntries( (CachedDriveEntry)o1, (CachedDriveEntry)o2 );
    }
}

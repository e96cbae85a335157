package com.inet.drive.webgui.server.model.fields;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.webgui.server.model.CachedDriveEntry;
import com.inet.drive.webgui.server.model.EntryField;

import java.util.Comparator;
import java.util.Date;

/**
 * Field handler for the LastModified column.
 */
public class LastModifiedField extends EntryField<Long, String> implements Comparator
{

    /**
     * Creates a new LastModifiedField with field ID "lastmodified" and message key "entry.field.lastmodified".
     */
    public LastModifiedField()
    {
        super( "lastmodified", "entry.field.lastmodified" );
    }

    /**
     * Returns the last modified time for the given drive entry.
     *
     * @param entry the drive entry
     * @return the last modified timestamp in milliseconds since the epoch
     */
    public Long getModifiedTime( DriveEntry entry )
    {
        return entry.getLastModified();
    }

    /**
     * Formats the given last modified timestamp as a human-readable date string.
     *
     * @param value the last modified timestamp in milliseconds since the epoch
     * @return the formatted date string, or empty string if the timestamp is not available
     */
    public String formatLastModified( Long value )
    {
        // A timestamp of 0 or below stands for "not available" and is shown as an empty string.
        return value > 0 ? getDateFormat().format( new Date( value ) ) : "";
    }

    @Override
    protected Comparator<CachedDriveEntry> getComparator()
    {
        // This instance is its own comparator, so sorting goes through compare and compareEntries.
        return this;
    }

    /**
     * Compares two entries by their last modified time, falling back to name and
     * ID comparison if modified times are equal.
     *
     * @param o1 first entry to compare
     * @param o2 second entry to compare
     * @return negative if o1 is less than o2, positive if greater, zero if equal
     */
    public int compareEntries( CachedDriveEntry o1, CachedDriveEntry o2 )
    {
        // The raw value is the last modified time, so the later modification-time step only
        // matters when the raw values tie.
        int compare = compareLongs( o1.getRawValue( this ), o2.getRawValue( this ) );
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
        // The ID comparison comes last, so the order is total even for entries with equal fields.
        return o1.getID().compareTo( o2.getID() );
    }

    @Override
    public Object formatRaw( Object raw )
    {
        return formatLastModified( (Long)raw );
    }

    @Override
    public Object extractRaw( DriveEntry entry )
    {
        return getModifiedTime( entry );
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

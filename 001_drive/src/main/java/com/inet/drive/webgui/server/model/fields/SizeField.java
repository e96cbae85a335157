package com.inet.drive.webgui.server.model.fields;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.DriveEntryInfo;
import com.inet.drive.api.feature.EntryInfoFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.webgui.server.model.CachedDriveEntry;
import com.inet.drive.webgui.server.model.EntryField;
import com.inet.permissions.SystemPermissionChecker;

import java.util.Comparator;

import javax.annotation.Nullable;

/**
 * Field handler for the Size column.
 */
public class SizeField extends EntryField<Long, Long> implements Comparator
{

    /**
     * Creates a new SizeField with field ID "size" and message key "entry.field.size".
     */
    public SizeField()
    {
        super( "size", "entry.field.size" );
    }

    /**
     * Returns the size of the given drive entry. For entries with a Content feature,
     * returns the content size directly. For non-read-only folder entries accessed
     * by administrators, returns the folder size.
     *
     * @param entry the drive entry
     * @return the size in bytes, or null if the size is not available
     */
    public Long getSize( DriveEntry entry )
    {
        // Entries with Content always report their content size, whatever the user's role. A
        // missing Content feature object gives null.
        if( entry.hasFeature( Content.class ) )
        {
            @Nullable
            Content content = entry.getFeature( Content.class );
            return content != null ? Long.valueOf( content.getSize() ) : null;
        }
        // Folder sizes are only computed for administrators. Other users see null for folders.
        if( SystemPermissionChecker.isAdministrator() && entry.hasFeature( Folder.class ) )
        {
            @Nullable
            EntryInfoFeature entryInfoFeature = entry.getFeature( EntryInfoFeature.class );
            if( entryInfoFeature == null )
            {
                return null;
            }
            DriveEntryInfo entryInfo = entryInfoFeature.getEntryInfo();
            // Only writable entries whose info type is FOLDER report a size. Read-only folders
            // give null.
            return !entryInfo.isReadOnly() && entryInfo.getType() == DriveEntryInfo.EntryType.FOLDER ? Long.valueOf( entryInfo.getSize() ) : null;
        }
        return null;
    }

    /**
     * Converts a raw size value to a Long. By default this is a no-op,
     * but subclasses may override to apply transformations.
     *
     * @param value the raw size value
     * @return the size value
     */
    public Long toSizeValue( Long value )
    {
        return value;
    }

    @Override
    protected Comparator<CachedDriveEntry> getComparator()
    {
        // This instance is its own comparator, so sorting goes through compare and compareEntries.
        return this;
    }

    /**
     * Compares two entries by their size, falling back to name and
     * last-modified time if sizes are equal.
     *
     * @param o1 first entry to compare
     * @param o2 second entry to compare
     * @return negative if o1 is less than o2, positive if greater, zero if equal
     */
    public int compareEntries( CachedDriveEntry o1, CachedDriveEntry o2 )
    {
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
        // The ID comparison comes last, so entries with equal size, name and modification time
        // still get a fixed order.
        return o1.getID().compareTo( o2.getID() );
    }

    @Override
    public Object formatRaw( Object raw )
    {
        return toSizeValue( (Long)raw );
    }

    @Override
    public Object extractRaw( DriveEntry entry )
    {
        return getSize( entry );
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

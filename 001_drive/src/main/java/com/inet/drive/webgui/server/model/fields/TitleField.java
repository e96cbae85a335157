package com.inet.drive.webgui.server.model.fields;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.webgui.server.model.CachedDriveEntry;
import com.inet.drive.webgui.server.model.EntryField;
import com.inet.http.servlet.ClientLocale;

import java.text.Collator;
import java.util.Comparator;

/**
 * Field handler for the Title column.
 */
public class TitleField extends EntryField<String, String>
{

    /**
     * Creates a new TitleField with field ID "title" and message key "entry.field.title".
     */
    public TitleField()
    {
        super( "title", "entry.field.title" );
    }

    /**
     * Returns the title for the given drive entry.
     *
     * @param entry the drive entry
     * @return the title, or null if not available
     */
    public String getTitle( DriveEntry entry )
    {
        // Any failure reading or formatting the title metadata gives null instead of an exception.
        try
        {
            return MetaData.TITLE.formatValue( entry.getMetaData( MetaData.TITLE ) );
        }
        catch( Exception e )
        {
            return null;
        }
    }

    /**
     * Converts a title string to a title value. By default this is a no-op,
     * but subclasses may override to apply transformations.
     *
     * @param title the raw title string
     * @return the title value
     */
    public String asTitleValue( String title )
    {
        return title;
    }

    @Override
    protected Comparator<CachedDriveEntry> getComparator()
    {
        // A new comparator per call, so its collator uses the locale of the thread that asks for
        // it.
        return new TitleComparator();
    }

    @Override
    public Object formatRaw( Object raw )
    {
        return asTitleValue( (String)raw );
    }

    @Override
    public Object extractRaw( DriveEntry entry )
    {
        return getTitle( entry );
    }

    /**
     * Comparator for sorting entries by title, with fallback to name, last modified time, and ID.
     */
    private static class TitleComparator implements Comparator
    {

        private Collator collator = Collator.getInstance( ClientLocale.getThreadLocale() );

        TitleComparator()
        {
            // PRIMARY strength ignores case and accent differences between titles.
            this.collator.setStrength( Collator.PRIMARY );
        }

        @Override
        public int compare( Object o1, Object o2 )
        {
            return compareEntries( (CachedDriveEntry)o1, (CachedDriveEntry)o2 );
        }

        int compareEntries( CachedDriveEntry o1, CachedDriveEntry o2 )
        {
            // Entries are grouped by type action priority before titles are compared.
            int compare = Integer.compare( o1.getType().getActionPriority(), o2.getType().getActionPriority() );
            if( compare != 0 )
            {
                return compare;
            }
            String title1 = o1.getRawValue( TitleField.class );
            String title2 = o2.getRawValue( TitleField.class );
            // A missing or blank title is replaced by the entry name. Untitled entries are then
            // sorted by name among the titled ones, not grouped at one end.
            if( title1 == null || title1.isBlank() )
            {
                title1 = o1.getName();
            }
            if( title2 == null || title2.isBlank() )
            {
                title2 = o2.getName();
            }
            compare = this.collator.compare( title1, title2 );
            if( compare != 0 )
            {
                return compare;
            }
            compare = Long.compare( o1.getLastModified(), o2.getLastModified() );
            if( compare != 0 )
            {
                return compare;
            }
            // The ID comparison makes the order total when type, title and modification time are
            // equal.
            return o1.getID().compareTo( o2.getID() );
        }
    }
}

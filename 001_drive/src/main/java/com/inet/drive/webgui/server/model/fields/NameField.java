package com.inet.drive.webgui.server.model.fields;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.webgui.server.model.CachedDriveEntry;
import com.inet.drive.webgui.server.model.EntryField;
import com.inet.http.servlet.ClientLocale;

import java.text.Collator;
import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * Field handler for the Name column.
 */
public class NameField extends EntryField<String, String>
{

    /**
     * Creates a new NameField with field ID "name" and message key "entry.field.name".
     */
    public NameField()
    {
        super( "name", "entry.field.name" );
    }

    /**
     * Returns the display name for the given drive entry.
     *
     * @param entry the drive entry
     * @return the display name of the entry
     */
    @Nonnull
    public String getDisplayName2( DriveEntry entry )
    {
        try
        {
            if( "Drive".equals( entry.getID() ) )
            {
                return DrivePlugin.MSG_SERVER.getMsg( "drive.entry.root" );
            }
            String displayName = entry.getDislayName();
            // A blank display name falls through to the root label, then to the mount description
            // name.
            if( !displayName.isBlank() )
            {
                return displayName;
            }
            // The entry with ID "Drive" is shown with the localized root label.
            if( "Drive".equals( entry.getID() ) )
            {
                return DrivePlugin.MSG_SERVER.getMsg( "drive.entry.root" );
            }
            // A mount without a description, or an entry without the Mount feature, gets the
            // "nameerror" message with its ID.
            return entry.executeFeatureNN( Mount.class, m -> {
                return m.getDescription() != null ? m.getDescription().getName() : DrivePlugin.MSG_SERVER.getMsg( "drive.entry.nameerror", entry.getID() );
            }, () -> DrivePlugin.MSG_SERVER.getMsg( "drive.entry.nameerror", entry.getID() ) );
        }
        catch( Exception e )
        {
            return DrivePlugin.MSG_SERVER.getMsg( "drive.entry.nameerror", entry.getID() );
        }
    }

    /**
     * Converts a name string to a name value. By default this is a no-op,
     * but subclasses may override to apply transformations.
     *
     * @param name the raw name string
     * @return the name value
     */
    public String asNameValue( String name )
    {
        return name;
    }

    @Override
    protected Comparator<CachedDriveEntry> getComparator()
    {
        // A new comparator per call, so its collator uses the locale of the thread that asks for
        // it.
        return new NameComparator();
    }

    @Override
    public Object formatRaw( Object raw )
    {
        return asNameValue( (String)raw );
    }

    @Override
    public Object extractRaw( DriveEntry entry )
    {
        return getDisplayName2( entry );
    }

    /**
     * Comparator for sorting entries by name, with fallback to last modified time and ID.
     */
    private static class NameComparator implements Comparator
    {

        private Collator collator = Collator.getInstance( ClientLocale.getThreadLocale() );

        NameComparator()
        {
            // PRIMARY strength ignores case and accent differences, so "a" and "A" fall through to
            // the next step.
            this.collator.setStrength( Collator.PRIMARY );
        }

        @Override
        public int compare( Object o1, Object o2 )
        {
            return compareEntries( (CachedDriveEntry)o1, (CachedDriveEntry)o2 );
        }

        int compareEntries( CachedDriveEntry o1, CachedDriveEntry o2 )
        {
            // Entries are grouped by type action priority before any name comparison.
            int compare = Integer.compare( o1.getType().getActionPriority(), o2.getType().getActionPriority() );
            if( compare != 0 )
            {
                return compare;
            }
            compare = this.collator.compare( o1.getName(), o2.getName() );
            if( compare != 0 )
            {
                return compare;
            }
            compare = Long.compare( o1.getLastModified(), o2.getLastModified() );
            if( compare != 0 )
            {
                return compare;
            }
            // The ID comparison makes the order total when type, name and modification time are
            // equal.
            return o1.getID().compareTo( o2.getID() );
        }
    }

}

package com.inet.drive.webgui.server.model.fields;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.webgui.server.model.CachedDriveEntry;
import com.inet.drive.webgui.server.model.EntryField;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Comparator;

/**
 * Field handler for the Owner column.
 */
public class OwnerField extends EntryField<String, String> implements Comparator
{

    /**
     * Creates a new OwnerField with field ID "owner" and message key "entry.field.owner".
     */
    public OwnerField()
    {
        super( "owner", "entry.field.owner" );
    }

    /**
     * Returns the name of the owner for the given drive entry.
     *
     * @param entry the drive entry
     * @return the owner's display name, or null if no metadata is available
     */
    public String getOwnerName( DriveEntry entry )
    {
        // Without the MetaData feature there is no owner, and the column value is null.
        if( entry.hasFeature( MetaData.class ) )
        {
            GUID creatorID = entry.getMetaData( MetaData.CREATOR_ID );
            // Without a creator ID, the stored creator name is used as is, and it may be null.
            if( creatorID == null )
            {
                return entry.getMetaData( MetaData.CREATOR );
            }

            UserAccount account = UserManager.getInstance().getUserAccount( creatorID );
            // The creator account no longer exists. The stored creator name is preferred,
            // otherwise the "deleted" label is shown.
            if( account == null )
            {
                String creatorName = entry.getMetaData( MetaData.CREATOR );
                return creatorName != null ? creatorName : DrivePlugin.MSG.getMsg( "entry.field.owner.deleted" );
            }
            return account.getDisplayName();
        }
        return null;
    }

    /**
     * Converts an owner name string to a value. By default this is a no-op,
     * but subclasses may override to apply transformations.
     *
     * @param owner the raw owner name
     * @return the owner value
     */
    public String asOwnerValue( String owner )
    {
        return owner;
    }

    @Override
    protected Comparator<CachedDriveEntry> getComparator()
    {
        // This instance is its own comparator, so sorting goes through compare and compareEntries.
        return this;
    }

    /**
     * Compares two entries by their owner name, falling back to name and
     * last-modified time if owner names are equal.
     *
     * @param o1 first entry to compare
     * @param o2 second entry to compare
     * @return negative if o1 is less than o2, positive if greater, zero if equal
     */
    public int compareEntries( CachedDriveEntry o1, CachedDriveEntry o2 )
    {
        String owner1 = o1.getRawValue( this );
        String owner2 = o2.getRawValue( this );
        // Entries without an owner sort after entries with one, and two missing owners count as
        // equal. For example "Ann" against null gives -1, and null against "Ann" gives 1.
        int compare = owner1 != null ? owner2 != null ? owner1.compareTo( owner2 ) : -1 : owner2 == null ? 0 : 1;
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
        // The ID comparison comes last, so entries with equal owner, name and modification time
        // still get a fixed order.
        return o1.getID().compareTo( o2.getID() );
    }

    @Override
    public Object formatRaw( Object raw )
    {
        return asOwnerValue( (String)raw );
    }

    @Override
    public Object extractRaw( DriveEntry entry )
    {
        return getOwnerName( entry );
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

/*
 * Provides the details panel for the entry with ID "SharedWithMe": appliesTo accepts only that ID,
 * and getEntryData hands off to collectShares. collectShares takes the share IDs that ShareManager
 * reports as hidden for the current user and resolves each one to a drive entry. It derives each
 * entry's type, mime key and label, and returns the rows sorted by ShareEntryComparator. Shares
 * that no longer resolve are skipped, and a different entry or no current user yields an empty
 * list.
 */
package com.inet.drive.webgui.server.details;

import com.inet.annotations.JsonData;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.drive.webgui.server.data.DriveGuiEntry.EntryType;
import com.inet.drive.webgui.server.utils.EntryLabels;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Details panel extension that lists the shares of the current user for the shared-with-me root.
 */
public class MyShareDetailsExtension implements DetailsPanelExtension
{

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getExtensionName()
    {
        return "detailspanel.myshare";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.myshare.displayname" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.myshare.description" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getTemplateURL()
    {
        return getClass().getResource( "/com/inet/drive/webgui/client/details/myshareextension.html" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean appliesTo( @Nonnull DriveEntry entry )
    {
        return "SharedWithMe".equals( entry.getID() );
    }

    public List<ShareListEntry> collectShares( @Nonnull DriveEntry dataEntry, @Nonnull List<String> errorList, @Nonnull SelectionMode selectionMode )
    {
        List<ShareListEntry> list = new ArrayList<>();
        if( !"SharedWithMe".equals( dataEntry.getID() ) )
        {
            // Any other entry gets an empty list rather than null.
            return list; // should not happen, because appliesTo checks for Shared_With_Me root
        }

        // Without a current user account there is nothing to look up, so the result stays empty.
        GUID myUserID = UserManager.getInstance().getCurrentUserAccountID();
        if( myUserID == null )
        {
            return list; // no current user
        }

        // Only IDs from getHiddenShareIds are listed, and an ID whose entry cannot be resolved is
        // dropped.
        Iterable<String> hiddenShareIds = ShareManager.getInstance().getHiddenShareIds( myUserID );
        for( String shareID : hiddenShareIds )
        {
            DriveEntry sharedEntry = ShareManager.getInstance().resolveShareEntry( shareID );
            if( sharedEntry != null )
            {
                // Determine EntryType
                EntryType entryType = EntryType.fromEntry( sharedEntry );
                // A root entry is shown as a folder.
                if( entryType == EntryType.ROOT )
                {
                    entryType = EntryType.FOLDER;
                }

                // Determine MimeType
                String mimeKey = null;
                // Content entries use their file suffix as the mime key. Other types, and content
                // without a suffix, fall back to the lowercase type name; for example, FOLDER
                // becomes "folder".
                if( entryType == EntryType.CONTENT )
                {
                    mimeKey = DriveFileTypeHandler.getSuffix( sharedEntry );
                }
                if( mimeKey == null || mimeKey.isBlank() )
                {
                    mimeKey = entryType.name().toLowerCase();
                }

                // Determine name
                String name = EntryLabels.getEntryLabel( sharedEntry );

                // Create entry
                list.add( new ShareListEntry( shareID, name, entryType, mimeKey ) );
            }
        }
        // Sorting happens once all rows are built, and the comparator takes the locale of the
        // current thread.
        Collections.sort( list, new ShareEntryComparator() );
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getEntryData( @Nonnull DriveEntry entry, @Nonnull List errorList, @Nonnull SelectionMode selectionMode )
    {
        return collectShares( entry, errorList, selectionMode );
    }

    /**
     * Comparator for ShareEntries.
     * Orders by the action priority of the entry type, then by name, then by id.
     */
    private static class ShareEntryComparator implements Comparator
    {
        private Collator collator;

        public ShareEntryComparator()
        {
            // The collator uses the client locale of the thread creating the comparator. PRIMARY
            // strength treats names that differ only in case or accents as equal, so the ID
            // tiebreak decides their order.
            collator = Collator.getInstance( ClientLocale.getThreadLocale() );
            collator.setStrength( Collator.PRIMARY ); // Ignore case differences
        }

        /**
         * Orders by lower action priority first, then by collator order of names, then by plain
         * String order of IDs. For example, two folders named "a" and "A" with IDs "2" and "1" tie
         * on type and name, so the one with ID "1" comes first.
         */
        public int compareEntries( ShareListEntry e1, ShareListEntry e2 )
        {
            // Compare by action priority
            int typeOrder = Integer.compare( e1.type.getActionPriority(), e2.type.getActionPriority() );
            if( typeOrder != 0 )
            {
                return typeOrder;
            }

            // Compare by name (case-insensitive)
            int nameOrder = collator.compare( e1.name, e2.name );
            if( nameOrder != 0 )
            {
                return nameOrder;
            }

            // Action priority and names are identical
            // compare IDs as a tiebreaker, to make the comparison stable
            return e1.id.compareTo( e2.id );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare( Object o1, Object o2 )
        {
            // Raw Comparator: both arguments are cast to ShareListEntry, so any other element type
            // throws ClassCastException.
            return compareEntries( (ShareListEntry)o1, (ShareListEntry)o2 );
        }
    }

    /**
     * Row sent to the client with share ID, label, entry type and mime key. Only name and ID have
     * getters, and the comparator reads type directly from the field.
     */
    @JsonData
    public static class ShareListEntry
    {
        private String id;

        private String name;

        private EntryType type;

        private String mimeKey;

        public ShareListEntry( @Nonnull String id, @Nonnull String name,
                               @Nonnull EntryType type, @Nonnull String mimeKey )
        {
            this.id = id;
            this.name = name;
            this.type = type;
            this.mimeKey = mimeKey;
        }

        public @Nonnull String getName()
        {
            return name;
        }

        public @Nonnull String getId()
        {
            return id;
        }

    }

}

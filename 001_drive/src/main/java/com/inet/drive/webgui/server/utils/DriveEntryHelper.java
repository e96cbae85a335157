package com.inet.drive.webgui.server.utils;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveEntry.UnmodifiableEntryException;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.RESOLUTION;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.webgui.pluginapi.ResolveRenameHandler;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.events.ConflictEvent;
import com.inet.drive.webgui.server.model.CachedDriveEntry;
import com.inet.id.GUID;
import com.inet.lib.io.SupplierWithIOException;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * some helper methods for {@link DriveEntry}
 */
public class DriveEntryHelper
{

    /**
     * Get the parent id from entry.
     * 
     * @param entry the entry
     * @return the parent id or "" if the entry is null. "ROOT" is returned if no parent id is found
     */
    public static @Nonnull String getParentId( @Nullable DriveEntry entry )
    {
        if( entry == null )
        {
            return "";
        }
        // An entry without the MetaData feature gets "ROOT", the same as one whose PARENT_ID is
        // unset.
        String parent = "ROOT";
        if( entry.hasFeature( MetaData.class ) )
        {
            parent = entry.getMetaData( MetaData.PARENT_ID );
        }
        if( parent == null )
        {
            return "ROOT";
        }
        return parent;
    }

    /**
     * organize all providers in groups folder
     * 
     * @param entry The entry to find the mount information
     * @return the mount key
     */
    public static @Nullable String getMountKey( @Nonnull DriveEntry entry )
    {
        if( "Drive".equals( entry.getID() ) )
        {
            // Drive root is not mounted
            return null;
        }
        
        if( "SharedWithMe".equals( entry.getID() ) )
        {
            return "mountr_link";
        }
        
        Mount mount = entry.getFeature( Mount.class );
        if(mount == null)
        {
            // no provider
            return "mountr_link";
        }
        // Nested mounts are followed to the innermost one, so the key names the provider that
        // serves the entry, not an outer link.
        while( mount.getChild() != null )
        {
            mount = mount.getChild();
        }
        String key = mount.getProviderKey();
        try
        {
            // A link root that has a parent gets "mountf_"; everything else gets "mountr_", e.g.
            // provider key "X" gives "mountr_X". Any exception from these calls yields
            // "mount_error".
            if( mount.isLinkRoot() && entry.getParent() != null )
            {
                // Link roots of the persistence provider get no mount key.
                if( "PERSISTENCE_PROVIDER".equals( key ) )
                {
                    return null;
                }
                // link users
                return "mountf_" + key;
            }
            // link provider
            return "mountr_" + key;
        }
        catch( Exception ex )
        {
            // link errors
            return "mount_error";
        }
    }

    /**
     * Resolve the entry with name inside the folder.
     *
     * @param folder the folder
     * @param name the name
     * @return the entry or null
     */
    public static DriveEntry findChildByName( @Nonnull Folder folder, @Nonnull String name )
    {
        // If several children share the name, findAny returns any one of them. Null when none
        // matches.
        return folder.getChildren().stream()
                .filter( entry -> name.equals( entry.getName() ) )
                .findAny()
                .orElse( null );
    }

    /**
     * Check if the entry is owned by the current user
     *
     * @param entry the DriveEntry
     * @return true if the current user is the owner of the entry.
     */
    public static Boolean isOwnedByCurrentUser( DriveEntry entry )
    {
        // Tri-state result. FALSE for a null or missing entry or when there is no current user.
        // Null when ownership cannot be decided because MetaData or the creator id is absent. TRUE
        // only when the creator id equals the current account id.
        if( entry == null || !entry.exists() )
        {
            return Boolean.FALSE;
        }
        if( !entry.hasFeature( MetaData.class ) )
        {
            return null;
        }
        GUID creatorID = entry.getMetaData( MetaData.CREATOR_ID );
        if( creatorID == null )
        {
            return null;
        }
        GUID guid = UserManager.getInstance().getCurrentUserAccountID();
        if( guid == null )
        {
            return Boolean.FALSE;
        }
        return Objects.equals( creatorID, guid ) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Check if the parents of the provided entry are accessible, up to the entry with id "Drive".
     *
     * @param entry the entry to test. The entry can have a parent relation and a mount relation.
     * @return false if the entry or any parent is not accessible, else true
     */
    public static boolean isInDrive( DriveEntry entry )
    {
        try
        {
            // An AccessDeniedException on any step up the chain means some parent is not
            // accessible.
            while( entry != null )
            {
                if( "Drive".equals( entry.getID() ) )
                {
                    return true;
                }
                entry = entry.getParent();
            }
        }
        catch( AccessDeniedException ex )
        {
            // not accessible
            return false;
        }
        // Reached when the parent chain ends without meeting "Drive"; this also counts as
        // accessible.
        return true;
    }
    
    /**
     * Check if the entry with the provided name already exists.
     * 
     * @param parent the {@link DriveEntry} folder, the name should be resolved in
     * @param name the new name, which must be unique
     * @param stream an inputstream to create the upload
     * @param timeStamp of the new entry. This timestamp will only be used when a new entry will be created.
     * @param resolver resolve a conflict
     * @param conflictEvent event for conflict resolve for the current operation. Generate a confirm dialog with all conflicts, if any.
     * @return the entry id, when no resolver result is known and an overwrite should be done.
     * @throws IOException on generic I/O error
     * @throws UnmodifiableEntryException when the parent is not modifiable
     */
    public static @Nullable String resolveConflict( @Nonnull DriveEntry parent, @Nonnull String name, 
            @Nullable SupplierWithIOException<InputStream> stream, 
            long timeStamp,
            @Nonnull Function<String, RESOLUTION> resolver,
            @Nonnull ConflictEvent conflictEvent ) throws UnmodifiableEntryException, IOException
    {
        Drive drive = DriveHolder.getDrive();
        // Without the Folder feature nothing can be resolved or created, so null is returned and
        // the stream is never read.
        if( !parent.hasFeature( Folder.class ) )
        {
            return null;
        }
        @Nullable
        Folder parentFolder = parent.getFeature( Folder.class );
        @Nullable
        DriveEntry existingEntry = findChildByName( parentFolder, name );
        // The first lookup sees only what the current user can see. The privileged second lookup
        // also finds entries hidden by missing permissions, so those still count as a conflict.
        if( existingEntry == null )
        {
            try(UserAccountScope scope = UserAccountScope.createPrivileged())
            {
                existingEntry = findChildByName( parentFolder, name );
            }
        }
        if( existingEntry != null )
        {
            // Both permissions are read before the resolver is asked. An undecided conflict is
            // reported as write-protected (with the read flag) when EDITOR is missing, and as an
            // overwrite otherwise.
            boolean writeAccess = drive.getPermissionChecker().hasPermission( existingEntry.getID(), false, "EDITOR" );
            boolean readAccess = drive.getPermissionChecker().hasPermission( existingEntry.getID(), false, "VIEWER" );

            // A null resolution means no decision exists yet. The conflict is collected in the
            // event and the existing id is returned, so the caller can gather all conflicts for
            // one confirm dialog before anything is written.
            RESOLUTION resolution = resolver.apply( existingEntry.getID() );
            if( resolution == null )
            {
                // resolve conflict later -> collect info about conflict first
                CachedDriveEntry cachedDriveEntry = new CachedDriveEntry( existingEntry, false );
                if( !writeAccess )
                {
                    conflictEvent.addWriteProtectionConflict( cachedDriveEntry, readAccess );
                }
                else
                {
                    conflictEvent.addOverwriteConflict( cachedDriveEntry, timeStamp, new Date().getTime() );
                }
                // keep resolution information existing entry conflict (later conflict should one conflict)
                return existingEntry.getID();
            }
            if( resolution == RESOLUTION.skip )
            {
                // skip this entry -> do not create the new entry
                return null;
            }

            // A null stream stands for a folder. After skip has been handled, rename and overwrite
            // both end here: nothing is created and the existing entry stays in place.
            if( stream == null )
            {
                // folder -> skip or overwrite ( do not rename and do not delete existing entry)
                return null;
            }

            // resolve conflict
            if( resolution == RESOLUTION.rename )
            {
                // create a new unique name
                name = ResolveRenameHandler.getRenameName( name, parent );
            }
            else if( existingEntry.hasFeature( Folder.class ) || !existingEntry.hasFeature( Content.class ) )
            {
                // can not overwrite something different than file with content
                // overwrite is not possible, try to delete
                // the existing entry and create a new entry
                try
                {
                    // Deleting frees the name, so execution falls through to the creation below
                    // with the original name. On a delete conflict the conflict goes into the
                    // event, the existing id is returned and nothing is created.
                    existingEntry.delete( null );
                }
                catch( DriveOperationConflictException ex )
                {
                    conflictEvent.addConflicts( ex );
                    // keep resolution information existing entry conflict (later conflict should one conflict)
                    return existingEntry.getID();
                }
            }
            else
            {
                // overwrite an existing file, by changing his byte data
                final UserAccount current = UserManager.getInstance().getCurrentUserAccount();

                // The content is replaced in place, so the entry keeps its id and no new child is
                // created.
                try( InputStream in = stream.get() )
                {
                    existingEntry.getFeature( Content.class ).setInputStream( in, null );
                }

                // set also the metadata for user and current date
                try(UserAccountScope scope = UserAccountScope.createPrivileged())
                {
                    Mount mount = existingEntry.getFeature( DriveEntry.MOUNT );
                    MetaData md = existingEntry.getFeature( MetaData.class );
                    // Creator and create time are changed only for unmounted entries, link roots
                    // and persistence provider entries. The acting user was read before the
                    // privileged scope opened. CREATE becomes the current time, not timeStamp.
                    if( md != null && current != null && (mount == null || mount.isLinkRoot() ||  "PERSISTENCE_PROVIDER".equals( mount.getProviderKey() )) )
                    {
                        md.setMetaData( MetaData.CREATOR_ID, current.getID() );
                        md.setMetaData( MetaData.CREATOR, current.getDisplayName() );
                        md.setMetaData( MetaData.CREATE, new Date().getTime() );
                    }
                }
                catch( Throwable th )
                {// a drive provider can fail
                    // A provider may reject metadata changes. The content is already replaced at
                    // this point, so the failure is only logged and the overwrite still counts as
                    // done.
                    DrivePlugin.LOGGER.debug( "For " + existingEntry.getExtensionName() + " is an overwrite the meta data not allowed.", th );
                }
                // overwrite done, because the existing entry is changed to the new one
                return null;
            }
        }
        // Reached when there was no conflict, after a rename with the new name, or after the
        // existing entry was deleted. Without a stream nothing is created.
        if( stream != null )
        {
            try( InputStream in = stream.get() )
            {
                parentFolder.createChild( new DataEntry( name, in ) );
            }
        }
        
        return null;
    }
}

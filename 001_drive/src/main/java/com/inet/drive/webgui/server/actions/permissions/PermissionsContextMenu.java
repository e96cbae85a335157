/*
 * Decides whether the "permissions" context menu item is offered for one drive entry or for a
 * multi-selection. The decision uses the entry's features, the ID prefix of mount entries, the
 * creator metadata and the current user's drive permissions. addForMultiSelection first requires
 * VIEWER on the containing folder and then defers to addForEntry. isInOwnHome runs a drive search
 * for the current user's home folder. PermissionsMethod also uses isInOwnHome and
 * isUserManagerAvailable, so both rules apply to the menu and to the permission dialog data.
 */
package com.inet.drive.webgui.server.actions.permissions;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Context menu extension for drive that adds "permissions".
 */
public class PermissionsContextMenu extends AbstractContextMenuExtension
{

    /**
     * Create new extension
     */
    public PermissionsContextMenu()
    {
        super( "permissions", "drive.permissions", 300 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContextMenuExtension.AddType addForEntry( @Nonnull DriveEntry entry )
    {
        // Entries without the Permissions feature can never get the item, whatever their type.
        if( !entry.hasFeature( Permissions.class ) ){
            return ContextMenuExtension.AddType.none;
        }
        //don't add permissions to entries of other users
        if( entry.hasFeature( DriveEntry.MOUNT ) && !entry.getID().startsWith( "s_" ) ){
            if( entry.getID().startsWith( "m_" ) ){
                return ContextMenuExtension.AddType.none;
            }
            if( entry.hasFeature( MetaData.class ) ){
                GUID metaData = entry.getMetaData( MetaData.CREATOR_ID );
                // A missing creator ID counts as a foreign entry, so the item is hidden as well.
                if( metaData == null || !metaData.equals( UserManager.getInstance().getCurrentUserAccountID() ) ){
                    return ContextMenuExtension.AddType.none;
                }
            }
        }
        // Only folders can show the item, and the own home folder is excluded. For any other
        // folder the EDITOR check decides the AddType; non-folders always get none.
        if( entry.hasFeature( DriveEntry.FOLDER ) ){
            if( isInOwnHome( entry ) ){
                return ContextMenuExtension.AddType.none;
            }
            return ContextMenuExtension.AddType.from( DriveHolder.getDrive().getPermissionChecker().hasPermission( entry.getID(), false, "EDITOR" ) );
        }
        return ContextMenuExtension.AddType.none;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addForMultiSelection( @Nullable DriveEntry folder )
    {
        if( folder == null ){
            return false;
        }
        // A multi-selection needs VIEWER on the folder. addForEntry then also needs EDITOR for
        // folders, so a viewer alone gets false.
        if( !Drive.getInstance().getPermissionChecker().hasPermission( folder.getID(), false, "VIEWER" ) ){
            return false;
        }
        return addForEntry( folder ) != ContextMenuExtension.AddType.none;
    }

    /**
     * Check if an entry is the home folder of the current user
     * 
     * @param entry the entry to check, may be null
     * @return true if the entry is the home folder of the current user
     */
    public static boolean isInOwnHome( DriveEntry entry )
    {
        try
        {
            GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
            if( entry == null || currentUserAccountID == null ){
                return false;
            }

            // Only paths under "/Home/" can be a home folder. This cheap prefix test skips the
            // search for every other entry.
            if( !entry.getPath().startsWith( "/Home/" ) ){
                return false;
            }
            // The home-folder condition matches entries whose HOMEFOLDER metadata equals the
            // current user's account ID. Together with the ID condition, a non-empty search result
            // marks this entry as the user's own home.
            SearchCondition homeFolderCond = new SearchCondition( MetaData.HOMEFOLDER.getKey(),
                                                                  SearchCondition.SearchTermOperator.Equals,
                                                                  currentUserAccountID.toString() );
            SearchCondition idCond = new SearchCondition( MetaData.ID.getKey(),
                                                      SearchCondition.SearchTermOperator.Equals,
                                                      entry.getID().toString() );
            if( DriveHolder.getDrive()
                            .search( new SearchCommand( new SearchExpression[] { homeFolderCond,
                                                                idCond } ) ).getEntries().isEmpty() ){
                return false;
            }
            return true;
        }
        catch( Exception e )
        {
            // Any failure while searching is logged and reported as "not own home", so the entry
            // is then treated like any other folder.
            DrivePlugin.LOGGER.warn( e );
            return false;
        }
    }

    /**
     * Returns true only when the users-and-groups manager plugin is loaded and the current user
     * holds the manager system permission. Callers use it to decide between resolved display names
     * and raw IDs, and between full lists and a condensed summary.
     */
    static boolean isUserManagerAvailable() {
        return ServerPluginManager.getInstance().isPluginLoaded( "usersandgroupsmanager" )
            && SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }

}

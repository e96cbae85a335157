package com.inet.drive.server.userandgroup;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.server.search.DriveSearchIndex;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.groups.UserGroupEventAdapter;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Removes drive data on group deletion. Groups are removed from all ShareData where they are listed in the
 * permissions.
 */
public class GroupDeletionListener extends UserGroupEventAdapter
{

    @Override
    public void groupDeleted( @Nonnull UserGroupInfo groupInfo )
    {
        // Without a valid license the group stays listed in every share permission.
        if( !DriveUtils.hasValidLicense() )
        {
            return;
        }
        ServerDrive drive = (ServerDrive)DriveHolder.getDrive();
        GUID groupID = groupInfo.getID();

        // The search index only supplies candidate entries. It is queried before the privileged
        // scope is opened.
        List<SearchResultEntry<String>> searchResults = searchEntriesByGroup( groupInfo.getID() );

        // Entries are resolved and updated inside a privileged scope, which is closed after the
        // last candidate.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            for( SearchResultEntry<String> searchResult : searchResults )
            {
                DriveEntry entry = drive.resolveEntry( searchResult.getId() );
                // An index hit whose entry no longer resolves is skipped.
                if( entry == null )
                {
                    continue;
                }
                // Any Throwable from a single entry, including an Error, is logged and not rethrown so
                // that the remaining entries are still processed.
                try
                {
                    // Only the deleted group's key is removed from the permissions map read with
                    // true. The rest of the map is written back unchanged, and entries without
                    // share data are left untouched.
                    entry.runFeature( DriveEntry.SHARE, f -> {
                        ShareData shareData = f.getShareData();
                        if( shareData != null )
                        {
                            Map permissions = shareData.getPermissions( true );
                            permissions.remove( groupID );
                            shareData.setPermissions( true, permissions );
                            f.setShareData( shareData );
                        }
                    } );
                }
                catch( Throwable t )
                {
                    // entries that cannot be updated are skipped
                    Logger.getLogger( GroupDeletionListener.class.getName() ).log( Level.WARNING, "Could not remove group " + groupID + " from share data of entry " + searchResult.getId(), t );
                }
            }
        }
    }

    /**
     * Searches for all DriveEntries that are shared with this group.
     *
     * @param groupID the ID of the group
     * @return a list of SearchResultEntries
     */
    private List<SearchResultEntry<String>> searchEntriesByGroup( GUID groupID )
    {
        IndexSearchEngine indexSearchEngine =
            ((ServerDrive)DriveHolder.getDrive()).getSearchObserver().getSearchEngine();

        // Matches entries whose share group ID tag contains the group ID.
        SearchCondition groupCond = new SearchCondition( DriveSearchIndex.shareGroupIdsTag.getTag(),
                                                         SearchCondition.SearchTermOperator.Contains, groupID );
        SearchCommand query = new SearchCommand( new SearchExpression[] { groupCond } );

        return indexSearchEngine.search( query ).getEntries();
    }

}

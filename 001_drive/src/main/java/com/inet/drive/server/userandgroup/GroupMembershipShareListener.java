/*
 * Keeps drive shares in step with a group's membership and removes deleted groups from share
 * permissions. For both events, it finds the entries whose shared-with field contains the group id
 * through the search index. It then resolves each entry under a privileged account scope and edits
 * its share data through the SHARE feature. When members change, users who leave are hidden from
 * the share unless they are still recipients, and users who join are unhidden. When a group is
 * deleted, its key is dropped from the permission map and the data is stored again. Without a
 * valid license both handlers return at once, and a failure on one entry is logged without
 * stopping the others.
 */
package com.inet.drive.server.userandgroup;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.server.DriveServer;
import com.inet.drive.server.search.SearchFields;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.drive.webgui.server.DriveWebServer;
import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupEventAdapter;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Updates the shares that were shared with a group if the members of the group change or the group is deleted.
 */
public class GroupMembershipShareListener extends UserGroupEventAdapter
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void groupMembersUpdated( @Nonnull UserGroupInfo group,
                                     @Nonnull Map<GUID, Set<MembershipType>> added,
                                     @Nonnull Map<GUID, Set<MembershipType>> removed )
    {

        // Without a valid license, membership changes leave every share untouched.
        if( !DriveUtils.hasValidLicense() )
        {
            return;
        }

        //register users that left the group, but do not reenter it
        HashSet<GUID> membersRemoved = new HashSet<>();
        HashSet<GUID> membersAdded = new HashSet<>();
        // A member found in both maps was removed and re-added in the same event, so it is not
        // hidden. For example, removed {A, B} and added {B} give membersRemoved {A} and
        // membersAdded {B}.
        for( GUID member : removed.keySet() )
        {
            if( !added.containsKey( member ) )
            {
                membersRemoved.add( member );
            }
        }
        // Every added member is collected, including those that also appear in removed.
        for( GUID member : added.keySet() )
        {
            membersAdded.add( member );
        }

        DriveServer server = (DriveServer)DriveWebServer.getDrive();

        GUID groupId = group.getID();
        // The index lookup returns entry ids only, and the loop below resolves each one to a live
        // entry.
        List<SearchResultEntry<String>> shares = searchSharesForGroup( groupId );
        // Resolving and updating happen in a privileged account scope, which try-with-resources
        // closes after the last entry.
        try (UserAccountScope scope = UserAccountScope.createPrivileged())
        {
            for( SearchResultEntry<String> se : shares )
            {
                DriveEntry entry = server.resolveEntry( se.getId() );

                // Ids the index still returns but the server no longer resolves are skipped.
                if( entry == null )
                {
                    continue;
                }

                try
                {
                    entry.runFeature( DriveEntry.SHARE, shareFeature -> {
                        ShareData data = shareFeature.getShareData();

                        // Entries without share data are left unchanged.
                        if( data != null )
                        {
                            //manage the hidden state of the share
                            Set<GUID> recipients = ShareManager.getRecipients( data );

                            for( GUID removedUser : membersRemoved )
                            {
                                // A leaving member who is still a recipient of the share keeps it
                                // visible.
                                if( !recipients.contains( removedUser ) )
                                {
                                    ShareManager.getInstance().hideShare( data.getId(), removedUser );
                                }
                            }

                            for( GUID addedUser : membersAdded )
                            {
                                // unhideShare is called for each joining member without checking
                                // whether the share was hidden for that user.
                                ShareManager.getInstance().unhideShare( data.getId(), addedUser );
                            }
                        }
                    } );
                }

                catch (Throwable e)
                {
                    // Catching Throwable confines a failure to this entry, and the loop goes on
                    // with the next share.
                    DrivePlugin.LOGGER.warn( "The update for the group change '" + groupId + "' failed.", e );
                }
            }
        }
    }


    /**
     * Removes the deleted group from the permissions of each share found for it. The license
     * check, privileged scope and per-entry error handling follow the same pattern as
     * groupMembersUpdated.
     */
    @Override
    public void groupDeleted( @Nonnull UserGroupInfo group )
    {

        if( !DriveUtils.hasValidLicense() )
        {
            return;
        }

        DriveServer server = (DriveServer)DriveWebServer.getDrive();

        GUID groupId = group.getID();
        List<SearchResultEntry<String>> shares = searchSharesForGroup( group.getID() );
        try (UserAccountScope scope = UserAccountScope.createPrivileged())
        {
            for( SearchResultEntry<String> se : shares )
            {
                DriveEntry entry = server.resolveEntry( se.getId() );

                if( entry == null )
                {
                    continue;
                }

                try
                {
                    entry.runFeature( DriveEntry.SHARE, shareFeature -> {
                        ShareData data = shareFeature.getShareData();

                        if( data != null )
                        {
                            //clean up the share data and save them
                            Map perms = data.getPermissions( true );
                            // The raw Map is keyed by principal GUID here, so removing the group
                            // id drops only that group's permission and leaves the others in
                            // place.
                            perms.remove( groupId );
                            data.setPermissions( true, perms );
                            // The edited data is set back through the feature rather than only
                            // changed in place.
                            shareFeature.setShareData( data );
                        }
                    } );
                }
                catch( Throwable e )
                {
                    DrivePlugin.LOGGER.warn( "The update for the deleted group '" + groupId + "' failed.", e );
                }
            }
        }
    }


    /**
     * Builds one Contains condition on the SHARED_WITH tag with the group id, runs it on the
     * drive's index engine and returns the matches, whose ids are what resolveEntry expects.
     */
    private List<SearchResultEntry<String>> searchSharesForGroup( GUID groupId )
    {
        IndexSearchEngine searchEngine = ((DriveServer)DriveWebServer.getDrive()).getSearch().getSearchEngine();
        SearchCondition condition = new SearchCondition( SearchFields.SHARED_WITH.getTag(), SearchCondition.SearchTermOperator.Contains, groupId );
        return searchEngine.search( new SearchCommand( new SearchExpression[] { condition } ) ).getEntries();
    }
}

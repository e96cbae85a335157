/*
 * Maintenance handler that builds one page of the home folder cleanup preview. Inside a privileged
 * user account scope it finds home folder paths through the drive search index, either all of them
 * or only those whose owner account cannot be found. It sorts them in natural string order, cuts
 * out the requested block and resolves each path into a DriveHomeFolderInfo with owner id and
 * total size. Sizes come from a second index search over entries tagged with the owner's id.
 */
package com.inet.drive.server.maintenance.handler;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.server.maintenance.data.DriveCleanupPreviewRequest;
import com.inet.drive.server.maintenance.data.DriveCleanupPreviewResponse;
import com.inet.drive.server.maintenance.data.DriveHomeFolderInfo;
import com.inet.drive.server.search.DriveSearchIndex;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Lists the home folders in blocks for the cleanup preview.
 */
public class DriveCleanupPreviewHandler extends MaintenanceHandler<DriveCleanupPreviewRequest, DriveCleanupPreviewResponse>
{

    @Override
    public String getMethodName()
    {
        return "maintenance_drivecleanup_preview";
    }

    @Override
    public DriveCleanupPreviewResponse invoke( DriveCleanupPreviewRequest request ) throws ClientMessageException
    {
        // Try-with-resources closes the privileged scope once the response is built, and every
        // index and user lookup below runs inside it.
        try (UserAccountScope scope = UserAccountScope.createPrivileged())
        {
            // The full list is searched and sorted on every call. Only the slice is resolved
            // afterwards, so the cost of the size lookups grows with the block size.
            List<String> paths = request.isAbandonedOnly() ? findAbandonedHomeFolderPaths() : findAllHomeFolderPaths();

            int size = paths.size();

            // Both bounds are clamped to size. With size 120, offset 100 and block 50 this gives
            // subList(100, 120). Offset 200 gives subList(120, 120), an empty page. Offset and
            // block size must not be negative, or subList throws.
            paths = paths.subList( Math.min( request.getOffset(), size ), Math.min( size, request.getOffset() + request.getBlockSize() ) );
            List<DriveHomeFolderInfo> list = toHomeFolderInfos( paths );

            // displayedCount is the count before slicing, so the client receives the total number
            // of matches for paging.
            return new DriveCleanupPreviewResponse(list, request.isReset(), request.getPreviewCounter(), size);
        }
    }

    /**
     * Paths that no longer resolve are skipped, so the result can be shorter than the slice. An
     * entry without metadata or a home folder tag gets a null owner and size -1.
     */
    private List<DriveHomeFolderInfo> toHomeFolderInfos( List<String> paths )
    {
        Drive drive = Drive.getInstance();
        List<DriveHomeFolderInfo> folders = new ArrayList<>();

        for (String path : paths) {
            DriveEntry entry = drive.resolve( path );
            if(entry == null)
            {
                continue;
            }

            GUID guid = null;
            MetaData metaData = entry.getFeature( DriveEntry.META_DATA );
            if (metaData != null) {
                guid = metaData.getMetaData( MetaData.HOMEFOLDER );
            }

            long size  = getHomeFolderSize( guid );

            folders.add( new DriveHomeFolderInfo( path, guid, size ) );
        }

        return folders;
    }

    /**
     * Sums the sizes of all entries in the home folder of the given owner, -1 if there is no owner.
     */
    private long getHomeFolderSize( @Nullable GUID guid )
    {
        // Without an owner no size search can be built, so -1 marks the size as unknown.
        if(guid == null)
        {
            return -1;
        }

        Drive drive = Drive.getInstance();
        IndexSearchEngine searchEngine = DriveSearchIndex.getInstance().getSearchEngine();

        SearchExpression search = createHomeFolderSizeSearch( guid );
        // The search returns entry paths, and each one is resolved again to read its stored size.
        Set<String> entries = searchEngine.simpleSearch( new SearchCommand( search ) );

        AtomicLong size = new AtomicLong( 0 );

        for(String entry : entries)
        {
            // Entries that don't resolve, or that lack metadata or a size, are skipped instead of
            // breaking the sum. AtomicLong is used because the lambda cannot assign a local long.
            Optional.ofNullable( drive.resolve( entry ) ).map( e -> e.<MetaData>getFeature( DriveEntry.META_DATA ) )
                    .map( d -> d.<Number>getMetaData( MetaData.SIZE ) ).ifPresent( s -> size.addAndGet( s.longValue() ) );
        }

        return size.get();
    }

    private List<String> findAllHomeFolderPaths()
    {
        IndexSearchEngine searchEngine = DriveSearchIndex.getInstance().getSearchEngine();

        // The result set is copied into a list so that it can be sorted, which gives the same
        // order on every call for offset paging.
        List<String> list = new ArrayList<>(searchEngine.simpleSearch( new SearchCommand( createHomeFolderSearch() ) ));
        list.sort( Comparator.naturalOrder() );

        return list;
    }

    /**
     * Finds the home folders whose owner no longer exists.
     */
    private List<String> findAbandonedHomeFolderPaths()
    {
        Drive drive = Drive.getInstance();

        IndexSearchEngine searchEngine = DriveSearchIndex.getInstance().getSearchEngine();

        UserManager userManager = UserManager.getRecoveryEnabledInstance();

        IndexSearchEngine userSearchEngine = userManager.getSearchEngine();

        List<String> homeFolderEntries = new ArrayList<>( searchEngine.simpleSearch( new SearchCommand( createHomeFolderSearch() ) ) );
        List<String> abandonedList = new ArrayList<>();

        for (String entry : homeFolderEntries) {
            Optional.ofNullable( drive.resolve( entry ) )
                    .map( e -> e.<MetaData>getFeature( DriveEntry.META_DATA ) )
                    .map( m -> m.<GUID>getMetaData( MetaData.HOMEFOLDER ) )
                    .ifPresent( g -> {
                        // An owner counts as missing only if the user index has no account with
                        // this id and the user manager also returns no account, so both lookups
                        // must miss.
                        if (userSearchEngine.simpleSearch(new SearchCommand("useraccountid", SearchCondition.SearchTermOperator.Equals, g.toString())).isEmpty()) {
                            if (userManager.getUserAccount( g )  == null) {
                                abandonedList.add( entry );
                            }
                        }
                    } );

        }
        // Sorted the same way as findAllHomeFolderPaths, so offsets page consistently.
        abandonedList.sort( Comparator.naturalOrder() );

        return abandonedList;
    }

    private SearchExpression createHomeFolderSearch()
    {
        AndSearchExpression result = new AndSearchExpression();

        // The home folder tag condition and the path condition equal to "Home/" are joined by
        // AndSearchExpression, so an entry must match both.
        result.add( new SearchCondition( MetaData.HOMEFOLDER.getSearchTag().getTag(), SearchCondition.SearchTermOperator.StartsWith, "" ) );
        result.add( new SearchCondition( MetaData.PATH.getSearchTag().getTag(),
                                         SearchCondition.SearchTermOperator.Equals,
                                         "Home/" ) );
        return result;
    }

    private SearchExpression createHomeFolderSizeSearch( @Nonnull GUID guid )
    {
        AndSearchExpression result = new AndSearchExpression();

        // Matches entries tagged with this owner's GUID string and a size above 0, so entries with
        // zero size are never resolved for the sum.
        result.add( new SearchCondition( MetaData.HOMEFOLDER.getSearchTag().getTag(), SearchCondition.SearchTermOperator.Equals, guid.toString() ) );
        result.add( new SearchCondition( MetaData.SIZE.getSearchTag().getTag(), SearchCondition.SearchTermOperator.GT, 0 ) );

        return result;
    }

}

/*
 * Maintains the search index of drive entries. The constructor builds an IndexSearchEngine keyed
 * by entry ID strings, registers the tags of every registered meta key plus the private-folder and
 * share tags, makes the ID tag primary and hands the engine the nested data cache. The veto
 * records whether that setup is starting, finished or failed. The cache walks the drive tree
 * breadth-first from the "Drive" root for full indexing and builds a tag map per entry. Drive
 * events reaching changed are passed to the cache, which turns creations, removals, metadata,
 * permission and share changes into listener calls for incremental updates.
 */
package com.inet.drive.server.search;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.ShareAnonymLink;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.api.feature.ReindexFeature;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.server.persistence.DrivePersistenceUtils;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.i18n.DisplayableKey;
import com.inet.lib.i18n.DisplayableMapCache;
import com.inet.plugin.veto.VetoType;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.GuidTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.search.veto.UserSearchIndexVetoPower;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The search index of the drive entries.
 */
public class DriveSearchIndex implements DriveObserver
{

    /**
     * Created in the constructor and used for all index operations; callers reach it through
     * getSearchEngine.
     */
    private IndexSearchEngine<String> searchEngine;

    /**
     * Serves as the engine's data source, and receives every drive event that reaches this
     * observer.
     */
    private final DriveSearchDataCache dataCache = new DriveSearchDataCache();

    /**
     * Filled on the first getInstance call; the veto power's supplier resolves the index through
     * that method as well.
     */
    private static DriveSearchIndex instance;

    /**
     * VetoType for the drive search index
     */
    public static final VetoType searchVetoType = new VetoType("searchindex", 401);

    /**
     * Shared by all instances; each constructor moves it through the starting, finished or failed
     * init states.
     */
    private static SearchIndexVeto indexVeto = new SearchIndexVeto("Drive Search Index");

    /**
     * Turns a collection value into one token per element, using the element's toString, so a list
     * of IDs is matched element by element; any other value goes to the GUID tokenizer. Because
     * the result is a set, equal elements give a single token.
     */
    private static class CollectionTokenizer extends GuidTokenizer {

        /**
         * {@inheritDoc}
         */
        @Override
        public Set<String> tokens( Object value, int type )
        {
            if( value instanceof Collection ) {
                Set<String> result = new HashSet<>();
                for( Object col : (Collection<?>)value ) {
                    result.add( col.toString() );
                }
                return result;
            } else {
                return super.tokens( value, type );
            }
        }

    }

    /**
     * SearchTag with the creator ID of entries that are only visible for their creator
     */
    public final static SearchTag privateFolderTag = new SearchTag(  "PRIVATEFOLDER", SearchDataType.ID, false, new GuidTokenizer(), 0  );

    /**
     * Display key for value 1 of the shared tag, shown with the localized "yes" text.
     */
    private static DisplayableKey<Integer> yesKey = new DisplayableKey<Integer>()
    {

        public Integer getIntKey()
        {
            return 1;
        }

        @Override
        public String getDisplayName()
        {
            return DrivePlugin.MSG_SERVER.getMsg( "drive.sharing.tag.yes" );
        }

        @Override
        public Comparable<?> getKey()
        {
            return getIntKey();
        }
    };

    /**
     * Display key for value 0 of the shared tag, shown with the localized "no" text.
     */
    private static DisplayableKey<Integer> noKey = new DisplayableKey<Integer>()
    {

        public Integer getIntKey()
        {
            return 0;
        }

        @Override
        public String getDisplayName()
        {
            return DrivePlugin.MSG_SERVER.getMsg( "drive.sharing.tag.no" );
        }

        @Override
        public Comparable<?> getKey()
        {
            return getIntKey();
        }
    };

    /**
     * Lists both values of the shared tag, so the tag's map data can turn the stored 0 or 1 into a
     * display name.
     */
    private static DisplayableKey<Integer>[] sharedKeys = new DisplayableKey[]{
                                                                                         DriveSearchIndex.noKey,
                                                                                         DriveSearchIndex.yesKey};

    /**
     * SearchTag to search if the folder have a share
     */
    public final static SearchTag sharedTag = new SearchTag( "SHARED", SearchDataType.IntegerMap, false, 0, () -> {
        // The tag's display name is read from the message bundle each time the supplier is called.
        return DrivePlugin.MSG_SERVER.getMsg( "drive.sharing.tag" );
    } )
    {

        @Override
        public Map<Integer, String> getMapData()
        {
            // Builds the 0/1 to display-name map from sharedKeys, for example 1 to the localized
            // "yes".
            return DisplayableMapCache.getMap( sharedKeys, sharedKeys, sharedKeys.length );
        }

    };

    /**
     * SearchTag with the sorted ids of the share and the anonymous links
     */
    public final static SearchTag shareIdsTag = new SearchTag( "SHARE_IDS", SearchDataType.String, false, TextSearchTokenizer.DEFAULT, 0 );

    /**
     * SearchTag to search if for a shared folder a user is assigned
     */
    public final static SearchTag shareUserIdsTag = new SearchTag( "SHARE_USER_IDS", SearchDataType.ID, false, new CollectionTokenizer(), 0 )
    {

        // The stored value is a collection, so the phrase matches when any single element matches
        // under the normal ID rule; an empty collection never matches.
        @Override
        public boolean isPhraseContainsIn( String normalizePhrase, Object val )
        {
            Collection<String> col = (Collection<String>)val;
            for( String str : col ) {
                if( super.isPhraseContainsIn( normalizePhrase, str ) ) {
                    return true;
                }
            }
            return false;
        }

    };

    /**
     * SearchTag to search if for a shared folder a group is assigned
     */
    public final static SearchTag shareGroupIdsTag = new SearchTag( "SHARE_GROUP_IDS", SearchDataType.ID, false, new CollectionTokenizer(), 0 )
    {

        // Same element-wise matching as the user tag: true as soon as one element of the stored
        // collection matches.
        @Override
        public boolean isPhraseContainsIn( String normalizePhrase, Object val )
        {
            Collection<String> col = (Collection<String>)val;
            for( String str : col ) {
                if( super.isPhraseContainsIn( normalizePhrase, str ) ) {
                    return true;
                }
            }
            return false;
        }

    };

    /**
     * Binds the veto to the shared indexVeto; the index itself is fetched through getInstance only
     * when the supplier is called.
     */
    private static UserSearchIndexVetoPower searchVetoPower = new UserSearchIndexVetoPower( indexVeto, () -> DriveSearchIndex.getInstance() )
    {

        @Override
        public @Nonnull VetoType getType()
        {
            return searchVetoType;
        }
    };

    /**
     * Get the singleton for this index.
     *
     * @return the search index.
     */
    public static DriveSearchIndex getInstance()
    {
        // Created on the first call; every later call returns the same object.
        if( instance == null ) {
            instance = new DriveSearchIndex();
        }
        return instance;
    }

    /**
     * Standard constructor
     */
    public DriveSearchIndex()
    {
        // Uses the fixed index name "drive".
        this( "drive" );
    }

    /**
     * Constructor with a special named index
     *
     * @param indexName to use
     */
    public DriveSearchIndex( String indexName )
    {
        try {
            // The extension key is passed along so the engine can tell whether a stored index was
            // built with the same set of file type handlers.
            searchEngine = new IndexSearchEngine<>( indexName, buildExtensionKey(), true, String.class, false );
            // Only meta keys already registered in MetaKeyRegistry at this point contribute tags;
            // keys without a search tag are skipped.
            for( MetaKey<?> key : MetaKeyRegistry.getAllMetaKeys() ) {
                if( key.getSearchTag() != null ) {
                    searchEngine.addTag( key.getSearchTag() );
                }
            }
            searchEngine.addTag( privateFolderTag );
            searchEngine.addTag( shareGroupIdsTag );
            searchEngine.addTag( shareUserIdsTag );
            searchEngine.addTag( shareIdsTag );
            searchEngine.addTag( sharedTag );
            // The ID meta key must have a search tag; if it has none, requireNonNull makes the
            // constructor fail.
            searchEngine.setPrimaryTag( Objects.requireNonNull( MetaData.ID.getSearchTag() ) );
            // The status calls surround setData, so the veto reports initialization for as long as
            // the cache is being handed to the engine.
            indexVeto.setStatusToStartingInitOfIndex( searchEngine );
            searchEngine.setData( dataCache );
            indexVeto.setStatusToFinishedInitOfIndex();
        } catch( IOException e ) {
            // Marks initialization as failed before the IOException is handed to
            // ErrorCode.throwAny.
            indexVeto.setStatusToFailedInitOfIndex();
            ErrorCode.throwAny( e );
        }
    }

    /**
     * Create extension key with currently available Extensions to check if the corresponding SearchIndex is up-to-date
     *
     * @return current extensionKey
     */
    public String buildExtensionKey()
    {
        // Joins the extension names of all handlers in name order with no separator, so handlers
        // "pdf" and "image" give "imagepdf" whatever order they were registered in.
        StringBuilder result = new StringBuilder();
        List<DriveFileTypeHandler> types = DriveUtils.getDriveTypeHandler();
        types.sort( Comparator.comparing( DriveFileTypeHandler::getExtensionName ) );
        for( DriveFileTypeHandler typ : types ) {
            result.append( typ.getExtensionName() );
        }
        return result.toString();
    }

    /**
     * Get the search engine
     * 
     * @return the search engine
     */
    public IndexSearchEngine<String> getSearchEngine()
    {
        return searchEngine;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValid()
    {
        // Delegates to the cache, whose isValid always returns true.
        return dataCache.isValid();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public <T> void changed( @Nonnull EventType<T> eventType, @Nonnull T entry )
    {
        // Every drive event is forwarded unchanged; the cache decides which event types affect the
        // index.
        dataCache.changed( eventType, entry );
    }

    /**
     * Build the sorted ids of the share and the anonymous links of the given feature.
     *
     * @param shareFeature feature which share ids will be index
     * @return the ids as string or null if there are none
     */
    private static @Nullable String buildShareIds( @Nonnull ShareFeature shareFeature )
    {
        // Collects the share ID and all anonymous link IDs and sorts them, so the string does not
        // depend on link order: IDs "b" and "a" give "[a, b]". Returns null when there is neither
        // a share nor a link.
        List<String> ids = new ArrayList<>();
        ShareData share = shareFeature.getShareData();
        if( share != null ) {
            ids.add( share.getId() );
        }
        for( ShareAnonymLink link : shareFeature.getAnonymLinks() ) {
            ids.add( link.getId() );
        }
        Collections.sort( ids );
        if( ids.isEmpty() ) {
            return null;
        }
        return Arrays.toString( ids.toArray( new String[ids.size()] ) );
    }

    /**
     * The data cache.
     */
    static class DriveSearchDataCache extends AbstractSearchDataCache<String> implements DriveObserver
    {
        /**
         * The "Drive" root, resolved on the first iterator call and reused by later traversals.
         */
        private DriveEntry rootEntry;

        @Override
        public @Nullable Map getCacheEntry( Object id )
        {
            // IDs are strings because the engine was created with String keys.
            return loadEntryData( (String)id );
        }

        /**
         * Build Map with MetaData which would be added in the SearchIndex
         * 
         * @param id of the entry
         * @return MetaData Map or null if no entry exists
         */
        public @Nullable Map<String, Object> loadEntryData( String id )
        {
            // The privileged scope lets every entry be resolved whatever the current user's rights
            // are; it is closed when the try block ends. An ID that cannot be resolved gives null.
            try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                DriveEntry ent = ((ServerDrive)DriveHolder.getDrive()).resolveEntry( id );
                if( ent == null ) {
                    return null;
                }
                return buildSearchData( ent );
            }
        }

        /**
         * Returns meta values keyed by meta key name, plus share tags when the entry has a share
         * feature. Any Throwable is logged at debug level and the map is returned with whatever
         * was added before the failure.
         */
        private Map<String, Object> buildSearchData(@Nonnull DriveEntry ent )
        {
            Map<String, Object> data = new HashMap<>();
            try {
                MetaData metaData = ent.getFeature( MetaData.class );
                if( metaData != null ) {
                    Collection<MetaKey<?>> metaKeys = MetaKeyRegistry.getAllMetaKeys();

                    // mounted entries use the meta keys of the persistence
                    if( ent.hasFeature( DriveEntry.MOUNT ) ) {
                        metaKeys = DrivePersistenceUtils.metaDataKeys;
                    }

                    // Only keys marked for search are stored, and null values are stored as null.
                    // A value whose text equals "privilegedaccount", ignoring case, is left out
                    // for that key.
                    for( MetaKey key : metaKeys ) {
                        if( key.isUseInSearch() ) {
                            final Object value = metaData.getMetaData( key );
                            if( "privilegedaccount".equalsIgnoreCase( value == null ? "" : value.toString() ) ) {
                                continue;
                            }
                            data.put( key.getKey(), value );
                        }
                    }
                }
                ShareFeature share = ent.getFeature( DriveEntry.SHARE );
                if( share != null ) {
                    List<String> ids = new ArrayList<>();
                    ShareData shareData = share.getShareData();
                    if( shareData != null ) {
                        ids.add( shareData.getId() );
                        ids.add( shareData.getId() );
                        // Permission keys of the share go into the index as lists, one list per
                        // tag; an empty set leaves its tag out of the map.
                        Set<GUID> groups = shareData.getPermissions( true ).keySet();
                        if( !groups.isEmpty() ) {
                            data.put( shareGroupIdsTag.getTag(), new ArrayList<>( groups ) );
                        }
                        Set<GUID> users = shareData.getPermissions( false ).keySet();
                        if( !users.isEmpty() ) {
                            data.put( shareUserIdsTag.getTag(), new ArrayList<>( users ) );
                        }
                    }
                    for( ShareAnonymLink link : share.getAnonymLinks() ) {
                        ids.add( link.getId() );
                    }
                    Collections.sort( ids );
                    // The share IDs tag and the shared flag 1 are set only when a share or
                    // anonymous link exists; otherwise the flag is 0. Entries without a share
                    // feature get neither tag.
                    String shareIds = buildShareIds( share );
                    if( shareIds != null ) {
                        data.put( shareIdsTag.getTag(), shareIds );

                        data.put( sharedTag.getTag(), 1 );
                    } else {
                        data.put( sharedTag.getTag(), 0 );
                    }
                }
            } catch( Throwable e ) {
                DrivePlugin.LOGGER.debug( "Search Index couldn't updated for " + ent, e );
            }
            return data;
        }

        @Override
        public Iterator<String> iterator()
        {
            // Breadth-first traversal: the deque is read from the head while children are added at
            // the tail.
            return new Iterator<String>()
            {

                private final ArrayDeque<DriveEntry> pendingFolders = new ArrayDeque<>();

                private DriveEntry nextEntry;

                {
                    // Resolved once under a privileged scope and kept in rootEntry for later
                    // iterators.
                    if( rootEntry == null ) {
                        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                            rootEntry = DriveHolder.getDrive().resolve( "Drive" );
                        }
                    }
                    pendingFolders.add( rootEntry );
                }

                @Override
                public boolean hasNext()
                {
                    // hasNext can be called repeatedly; a prepared entry stays until next consumes
                    // it.
                    if( nextEntry != null ) {
                        return true;
                    }

                    if( pendingFolders.isEmpty() ) {
                        return false;
                    }

                    // Refreshes the entry's metadata through its reindex feature, then queues a
                    // folder's children, except below mounted entries, whose content is not
                    // walked. If either step throws, the error is logged, the entry is dropped and
                    // the next queued entry is tried; poll returns null on an empty queue, which
                    // ends the walk.
                    DriveEntry next = pendingFolders.pop();
                    while( next != null ) {
                        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                            ReindexFeature reindex = next.getFeature( DriveEntry.INDEX );
                            if( reindex != null ) {
                                reindex.refreshMetaData();
                            }
                            Folder feature = next.getFeature( Folder.class );
                            if( feature != null && !next.hasFeature( DriveEntry.MOUNT ) ) {
                                pendingFolders.addAll( feature.getChildren() );
                            }
                        } catch( Throwable t ) {
                            DrivePlugin.LOGGER.error( t );
                            next = pendingFolders.poll();
                            continue;
                        }
                        break;
                    }
                    nextEntry = next;
                    return next != null;
                }

                public String nextEntryId()
                {
                    // The finally block clears nextEntry even if getID throws, so the following
                    // hasNext moves on to a new entry.
                    if( hasNext() ) {
                        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                            return nextEntry.getID();
                        } finally {
                            nextEntry = null;
                        }
                    } else {
                        throw new NoSuchElementException();
                    }
                }

                @Override
                public String next()
                {
                    return nextEntryId();
                }
            };
        }

        @Override
        public boolean isValid()
        {
            // The cache always reports itself as valid.
            return true;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> void changed( @Nonnull EventType<T> type, @Nonnull T entry )
        {
            IndexSearchEngine.LOGGER.debug( "Drive Index Receive " + type.getKey() + " Event" );
            // A created entry is added only when DriveIDUtils.hasMoreIDs is false for its ID; its
            // search data is built again for each listener.
            if( type == EventType.CREATED ) {
                final DriveEntry driveEntry = (DriveEntry)entry;
                if (!DriveIDUtils.hasMoreIDs( driveEntry.getID() ) ) {
                    for( SearchDataCacheChangeListener listener : getListeners() ) {
                        Map<String, Object> data = buildSearchData( driveEntry );
                        listener.entryAdded( driveEntry.getID(), data );
                    }
                }
            } else if( type == EventType.REMOVED ) {
                // Removal needs only the ID carried by the remove event, and drops the entry
                // completely from every listener.
                final String id = ((EventType.RemoveEvent)entry).getId();
                for( SearchDataCacheChangeListener listener : getListeners() ) {
                    listener.entryRemovedCompletely( id );
                }
            } else if( type == EventType.MODIFIED ) {
                final EventType.MetaDataChange change = (EventType.MetaDataChange)entry;
                // A null new value sends the old value as removed data with an empty new map.
                // Otherwise the old map is empty when there was no old value. For example, a name
                // changed from "a" to "b" sends {name=a} and {name=b}.
                if( DrivePersistenceUtils.isValidId( change.getID() ) ) {
                    for( SearchDataCacheChangeListener listener : getListeners() ) {
                        if( change.getNewValue() == null ) {
                            listener.entryChanged( change.getID(), Collections.singletonMap( change.getMetaKey().getKey(), change.getOldValue() ), Collections.EMPTY_MAP );
                        } else {
                            Map<String, Object> oldData = Collections.EMPTY_MAP;
                            if( change.getOldValue() != null ) {
                                oldData = Collections.singletonMap( change.getMetaKey().getKey(), change.getOldValue() );
                            }
                            listener.entryChanged( change.getID(), oldData, Collections.singletonMap( change.getMetaKey().getKey(), change.getNewValue() ) );
                            // On a creator change, the private folder tag with the old creator ID
                            // is removed here, and the PERMISSION pass below decides whether to
                            // set it again for the new creator.
                            if( MetaData.CREATOR_ID.getKey().equals( change.getMetaKey().getKey() ) ) {
                                // a new creator changes the private folder tag
                                listener.entryRemoved( change.getID(), Collections.singletonMap( privateFolderTag.getTag(), change.getOldValue() ) );
                            }
                        }
                    }

                    if( MetaData.CREATOR_ID.getKey().equals( change.getMetaKey().getKey() ) ) {
                        // a new creator affects the permission based tags
                        changed( EventType.PERMISSION, DriveHolder.getDrive().resolve( change.getID() ) );
                    }
                }
            } else if( type == EventType.PERMISSION ) {
                // An entry counts as private when it has no user permissions and exactly one group
                // permission, keyed by its creator ID. It then gets the private folder tag with
                // that ID; any other permission layout removes the tag. For example, a permission
                // map holding only the creator sets the tag, while adding a second key removes it.
                final DriveEntry changedEntry = (DriveEntry)entry;
                if( DrivePersistenceUtils.hasValidId( changedEntry ) ) {
                    Map<GUID, ?> userPermission = changedEntry.getFeature( DriveEntry.PERMISSIONS ).getPermissions( true );
                    Map<GUID, ?> groupPermission = changedEntry.getFeature( DriveEntry.PERMISSIONS ).getPermissions( false );
                    GUID creatorID = changedEntry.getMetaData( MetaData.CREATOR_ID );
                    if( userPermission.isEmpty() && groupPermission.size() == 1 && groupPermission.containsKey( creatorID ) ) {
                        // Make corresponding folders visible in search filter
                        for( SearchDataCacheChangeListener listener : getListeners() ) {
                            listener.entryAdded( changedEntry.getID(), Collections.singletonMap( privateFolderTag.getTag(), creatorID ) );
                        }
                        return;

                    }
                    // Make corresponding folders invisible in search filter
                    for( SearchDataCacheChangeListener listener : getListeners() ) {
                        listener.entryRemoved( changedEntry.getID(), Collections.singletonMap( privateFolderTag.getTag(), creatorID ) );
                    }
                }
            } else if( type == EventType.SHARE ) {
                // ids holds the current share ID and link IDs. oldIDs rebuilds the previous state:
                // the event's share ID is added back for REMOVE and taken out for ADD.
                EventType.ShareEvent shareEvent = (EventType.ShareEvent)entry;
                DriveEntry parent = shareEvent.getEntry();
                ShareFeature share = parent.getFeature( DriveEntry.SHARE );
                if( share != null ) {
                    List<String> ids = new ArrayList<>();
                    ShareData shareData = share.getShareData();
                    Map<String, Object> changedTags = new HashMap<>();
                    Map<String, Object> oldTags = new HashMap<>();
                    if( shareData != null ) {
                        ids.add( shareData.getId() );
                        Set<GUID> groups = shareData.getPermissions( true ).keySet();
                        if( !groups.equals( shareEvent.getRemovedGUIDs() ) ) {
                            changedTags.put( shareGroupIdsTag.getTag(), new ArrayList<>( shareEvent.getRemovedGUIDs() ) );
                            oldTags.put( shareGroupIdsTag.getTag(), new ArrayList<>( groups ) );
                        }
                        Set<GUID> users = shareData.getPermissions( false ).keySet();
                        if( !users.equals( shareEvent.getAddedGUIDs() ) ) {
                            changedTags.put( shareUserIdsTag.getTag(), new ArrayList<>( shareEvent.getAddedGUIDs() ) );
                            oldTags.put( shareUserIdsTag.getTag(), new ArrayList<>( users ) );
                        }
                    }

                    for( ShareAnonymLink link : share.getAnonymLinks() ) {
                        ids.add( link.getId() );
                    }
                    // For example, with link l1 and an ADD of share s, ids are [l1, s] and oldIDs
                    // are [l1]; both are non-empty, so only the share IDs tag changes.
                    List<String> oldIDs = new ArrayList<>( ids );
                    if( shareEvent.getType() == EventType.ShareEvent.ShareOperation.REMOVE ) {
                        oldIDs.add( shareEvent.getShareID() );
                    }
                    if( shareEvent.getType() == EventType.ShareEvent.ShareOperation.ADD ) {
                        oldIDs.remove( shareEvent.getShareID() );
                    }
                    Collections.sort( ids );
                    Collections.sort( oldIDs );

                    // The shared flag changes only when one side is empty and the other is not,
                    // for instance when the first share is added with no links (old 0, new 1).
                    // changedTags collects the previous values and oldTags the current ones, which
                    // is the old/new argument order entryChanged gets for metadata changes.
                    if( ids.size() == 0 && oldIDs.size() > 0 || ids.size() > 0 && oldIDs.size() == 0 ) {
                        int oldSharedOption = oldIDs.size() == 0 ? 0 : 1;
                        int sharedOption = ids.size() == 0 ? 0 : 1;
                        changedTags.put( sharedTag.getTag(), oldSharedOption );
                        oldTags.put( sharedTag.getTag(), sharedOption );
                        changedTags.put( shareIdsTag.getTag(), Arrays.toString( oldIDs.toArray( new String[oldIDs.size()] ) ) );
                        oldTags.put( shareIdsTag.getTag(), Arrays.toString( ids.toArray( new String[ids.size()] ) ) );
                    } else {
                        changedTags.put( shareIdsTag.getTag(), Arrays.toString( oldIDs.toArray( new String[oldIDs.size()] ) ) );
                        oldTags.put( shareIdsTag.getTag(), Arrays.toString( ids.toArray( new String[ids.size()] ) ) );
                    }
                    if( !changedTags.isEmpty() || !oldTags.isEmpty() ) {
                        for( SearchDataCacheChangeListener listener : getListeners() ) {
                            listener.entryChanged( parent.getID(), changedTags, oldTags );
                        }
                    }
                }
            }
        }
    }
}

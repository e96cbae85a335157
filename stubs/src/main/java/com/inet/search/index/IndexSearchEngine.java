// Stand-in for the host platform: an in-memory search index. It holds the tag values of every entry of its data
// source (AbstractSearchDataCache), built by a full re-indexing on first use (or on reIndex/reIndexAsync) and kept
// current by the change events of the data source, and answers search commands by matching every entry. The elements of
// a collection value are kept as their text.
package com.inet.search.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.inet.search.AbstractSearchDataCache;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.SearchCommand;

/**
 * In-memory search index.
 * @param <T> the type of the ids
 */
public class IndexSearchEngine<T>
{
    /**
     * Minimal logger of the search engine; debug output goes to System.err when the system property
     * "drive.search.debug" is true.
     */
    public static final class SearchLogger
    {
        /**
         * @param message a debug message
         */
        public void debug( Object message )
        {
            if( Boolean.getBoolean( "drive.search.debug" ) ) {
                System.err.println( "[search] " + message );
            }
        }

        /**
         * @param message an error message
         */
        public void error( Object message )
        {
            System.err.println( "[search] " + message );
            if( message instanceof Throwable ) {
                ((Throwable)message).printStackTrace();
            }
        }
    }

    /** The logger of the search engine. */
    public static final SearchLogger LOGGER = new SearchLogger();

    private final String name;

    private final Map<String, SearchTag> tags = new LinkedHashMap<>();

    private SearchTag primaryTag;

    private AbstractSearchDataCache<T> data;

    private final Object lock = new Object();

    /** The tag values per entry id. Guarded by lock. */
    private Map<T, Map<String, Object>> entries = new LinkedHashMap<>();

    /** Changes seen while a re-indexing runs; replayed on the new data. Guarded by lock; null if none runs. */
    private List<Consumer<Map<T, Map<String, Object>>>> journal;

    private volatile boolean indexed;

    private volatile Thread indexingThread;

    private final AtomicInteger runningCount = new AtomicInteger();

    private final List<SearchResultListener<T>> resultListeners = new CopyOnWriteArrayList<>();

    private final SearchDataCacheChangeListener<T> changeListener = new SearchDataCacheChangeListener<T>()
    {
        @Override
        public void entryAdded( T id, Map<String, Object> values )
        {
            Map<String, Object> copy = copy( values );
            change( map -> map.computeIfAbsent( id, k -> new HashMap<>() ).putAll( copy ) );
        }

        @Override
        public void entryRemoved( T id, Map<String, Object> values )
        {
            Set<String> keys = new LinkedHashSet<>( values.keySet() );
            change( map -> {
                Map<String, Object> entry = map.get( id );
                if( entry != null ) {
                    entry.keySet().removeAll( keys );
                }
            } );
        }

        @Override
        public void entryRemovedCompletely( T id )
        {
            change( map -> map.remove( id ) );
        }

        @Override
        public void entryChanged( T id, Map<String, Object> oldData, Map<String, Object> newData )
        {
            Map<String, Object> copy = copy( newData );
            Set<String> removed = new LinkedHashSet<>( oldData.keySet() );
            removed.removeAll( copy.keySet() );
            change( map -> {
                Map<String, Object> entry = map.computeIfAbsent( id, k -> new HashMap<>() );
                entry.keySet().removeAll( removed );
                entry.putAll( copy );
            } );
        }
    };

    /**
     * Creates an index.
     * @param name the name of the index
     * @param extensionKey a key of the extensions that contribute data; a changed key would need a re-indexing (the
     *            in-memory index is built fresh at every start anyway)
     * @param persistent whether the host would keep the index on disk (the stand-in keeps it in memory)
     * @param idClass the type of the ids
     * @param lowPriority whether the host would index at low priority (not used by the stand-in)
     * @throws java.io.IOException never by the stand-in; the host may fail to open a stored index
     */
    public IndexSearchEngine( String name, String extensionKey, boolean persistent, Class<T> idClass, boolean lowPriority ) throws java.io.IOException
    {
        this.name = name;
    }

    /**
     * @return the name of the index
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param tag a tag of the index
     */
    public void addTag( SearchTag tag )
    {
        synchronized( lock ) {
            tags.put( tag.getTag(), tag );
        }
    }

    /**
     * @param tagName the name of a tag
     * @return the tag or null
     */
    public SearchTag getTag( String tagName )
    {
        synchronized( lock ) {
            SearchTag tag = tags.get( tagName );
            if( tag == null ) {
                for( SearchTag t : tags.values() ) {
                    if( t.getTag().equalsIgnoreCase( tagName ) ) {
                        return t;
                    }
                }
            }
            return tag;
        }
    }

    /**
     * @return the tags of the index
     */
    public Collection<SearchTag> getTags()
    {
        synchronized( lock ) {
            return new ArrayList<>( tags.values() );
        }
    }

    /**
     * @param tag the tag that holds the id of an entry
     */
    public void setPrimaryTag( SearchTag tag )
    {
        addTag( tag );
        this.primaryTag = tag;
    }

    /**
     * @return the tag that holds the id of an entry
     */
    public SearchTag getPrimaryTag()
    {
        return primaryTag;
    }

    /**
     * Sets the data source and listens to its changes. The full indexing runs on the first search (or reIndex).
     * @param cache the data source
     * @throws java.io.IOException never by the stand-in; the host may fail to read a stored index
     */
    public void setData( AbstractSearchDataCache<T> cache ) throws java.io.IOException
    {
        if( data != null ) {
            data.removeListener( changeListener );
        }
        data = cache;
        cache.addListener( changeListener );
        indexed = false;
    }

    /**
     * @param listener is told about full re-indexings
     */
    public void addSearchResultListener( SearchResultListener<T> listener )
    {
        resultListeners.add( listener );
    }

    /**
     * @param listener to remove
     */
    public void removeSearchResultListener( SearchResultListener<T> listener )
    {
        resultListeners.remove( listener );
    }

    /**
     * @return whether a full re-indexing runs
     */
    public boolean isReindexRunning()
    {
        return indexingThread != null;
    }

    /**
     * @return the number of entries indexed so far by the running re-indexing
     */
    public int getRunningIndexCount()
    {
        return runningCount.get();
    }

    /**
     * Starts a full re-indexing in the background.
     */
    public void reIndexAsync()
    {
        Thread thread = new Thread( this::reIndex, "reindex-" + name );
        thread.setDaemon( true );
        thread.start();
    }

    /**
     * Builds the index anew from all entries of the data source; changes seen meanwhile are applied afterwards.
     */
    public void reIndex()
    {
        AbstractSearchDataCache<T> source = data;
        if( source == null ) {
            return;
        }
        synchronized( lock ) {
            if( indexingThread != null ) {
                return; // one re-indexing at a time
            }
            indexingThread = Thread.currentThread();
            journal = new ArrayList<>();
        }
        runningCount.set( 0 );
        for( SearchResultListener<T> l : resultListeners ) {
            l.fireBeforeReindex();
        }
        Map<T, Map<String, Object>> fresh = new LinkedHashMap<>();
        try {
            for( T id : source ) {
                try {
                    @SuppressWarnings( "unchecked" )
                    Map<String, Object> values = source.getCacheEntry( id );
                    if( values != null ) {
                        fresh.put( id, copy( values ) );
                    }
                } catch( RuntimeException e ) {
                    LOGGER.debug( "Cannot index " + id + ": " + e );
                }
                runningCount.incrementAndGet();
            }
        } catch( RuntimeException e ) {
            LOGGER.error( e );
        } finally {
            synchronized( lock ) {
                for( Consumer<Map<T, Map<String, Object>>> change : journal ) {
                    change.accept( fresh );
                }
                entries = fresh;
                journal = null;
                indexingThread = null;
                indexed = true;
            }
            for( SearchResultListener<T> l : resultListeners ) {
                l.fireAfterReindex();
            }
        }
    }

    private void ensureIndexed()
    {
        if( !indexed && indexingThread != Thread.currentThread() && data != null ) {
            reIndex();
        }
    }

    private void change( Consumer<Map<T, Map<String, Object>>> change )
    {
        synchronized( lock ) {
            change.accept( entries );
            if( journal != null ) {
                journal.add( change );
            }
        }
    }

    private static Map<String, Object> copy( Map<String, Object> values )
    {
        Map<String, Object> copy = new HashMap<>();
        for( Map.Entry<String, Object> e : values.entrySet() ) {
            if( e.getValue() instanceof Collection ) {
                // the index keeps the elements of a collection (e.g. user ids) as their text
                copy.put( e.getKey(), ((Collection<?>)e.getValue()).stream().map( String::valueOf ).collect( Collectors.toList() ) );
            } else if( e.getValue() != null ) {
                copy.put( e.getKey(), e.getValue() );
            }
        }
        return copy;
    }

    private Map<T, Map<String, Object>> snapshot()
    {
        ensureIndexed();
        synchronized( lock ) {
            Map<T, Map<String, Object>> result = new LinkedHashMap<>();
            for( Map.Entry<T, Map<String, Object>> e : entries.entrySet() ) {
                result.put( e.getKey(), new HashMap<>( e.getValue() ) );
            }
            return result;
        }
    }

    /**
     * Searches: every entry that matches the command is a hit; hits are ordered by the summed weight of their matched
     * tags (higher first), then by id. A result limit cuts the list and marks it partial.
     * @param command the command
     * @return the hits
     */
    public SearchResult<T> search( SearchCommand command )
    {
        Map<String, SearchTag> tagMap;
        synchronized( lock ) {
            tagMap = new HashMap<>( tags );
        }
        List<Hit<T>> hits = new ArrayList<>();
        for( Map.Entry<T, Map<String, Object>> e : snapshot().entrySet() ) {
            Set<String> matched = new LinkedHashSet<>();
            boolean match;
            try {
                match = command.matches( e.getValue(), tagMap, matched );
            } catch( RuntimeException ex ) {
                LOGGER.debug( "Entry " + e.getKey() + " cannot be matched: " + ex );
                match = false;
            }
            if( match ) {
                int score = 0;
                for( String field : matched ) {
                    SearchTag tag = tagMap.get( field );
                    score += 1 + ( tag == null ? 0 : tag.getWeight() );
                }
                hits.add( new Hit<>( e.getKey(), matched, e.getValue(), score ) );
            }
        }
        Collections.sort( hits );
        boolean partial = false;
        int limit = command.getResultLimit();
        if( limit > 0 && hits.size() > limit ) {
            hits = new ArrayList<>( hits.subList( 0, limit ) );
            partial = true;
        }
        return new SearchResult<>( new ArrayList<SearchResultEntry<T>>( hits ), partial );
    }

    /**
     * Searches and returns the ids of all hits (the result limit applies).
     * @param command the command
     * @return the ids
     */
    public Set<T> simpleSearch( SearchCommand command )
    {
        Set<T> result = new LinkedHashSet<>();
        for( SearchResultEntry<T> hit : search( command ).getEntries() ) {
            result.add( hit.getId() );
        }
        return result;
    }

    /**
     * Iterates the distinct values of a tag, sorted, over the entries whose id passes the filter: the tokens that the
     * tag's tokenizer makes of the stored values, as the index holds them (e.g. a path without its leading slash).
     * @param tag the tag
     * @param prefix only values starting with this text (ignoring case); null for all
     * @param idFilter the entries to look at; null for all
     * @return the values
     */
    public Iterator<String> createValuesIterator( SearchTag tag, String prefix, Predicate<T> idFilter )
    {
        Set<String> values = new TreeSet<>();
        String normalized = prefix == null ? null : SearchTag.normalize( prefix );
        for( Map.Entry<T, Map<String, Object>> e : snapshot().entrySet() ) {
            if( idFilter != null && !idFilter.test( e.getKey() ) ) {
                continue;
            }
            Object value = e.getValue().get( tag.getTag() );
            for( Object single : value instanceof Collection ? (Collection<?>)value : Collections.singleton( value ) ) {
                if( single == null ) {
                    continue;
                }
                for( String token : tag.getTokenizer().tokens( single, 0 ) ) {
                    if( normalized == null || SearchTag.normalize( token ).startsWith( normalized ) ) {
                        values.add( token );
                    }
                }
            }
        }
        return values.iterator();
    }

    /**
     * Values of the filter's tags that contain the term, most frequent first.
     * @param term the typed term
     * @param filter entries, tags and number of suggestions
     * @return the suggestions
     */
    public List<SuggestedValue<T>> getSuggestedValues( String term, SuggestedValuesFilter<T> filter )
    {
        String phrase = SearchTag.normalize( term == null ? "" : term.trim() );
        Predicate<T> condition = filter.getCondition();
        Map<SearchTag, Map<String, Integer>> counts = new LinkedHashMap<>();
        for( Map.Entry<T, Map<String, Object>> e : snapshot().entrySet() ) {
            boolean allowed = condition == null;
            for( SearchTag tag : filter.getSearchTags() ) {
                Object value = e.getValue().get( tag.getTag() );
                if( value == null || !( phrase.isEmpty() || tag.isPhraseContainsIn( phrase, value ) ) ) {
                    continue;
                }
                if( !allowed ) {
                    allowed = condition.test( e.getKey() );
                    if( !allowed ) {
                        break;
                    }
                }
                for( Object single : value instanceof Collection ? (Collection<?>)value : Collections.singleton( value ) ) {
                    String text = SearchTag.text( single );
                    if( phrase.isEmpty() || tag.isPhraseContainsIn( phrase, single ) ) {
                        counts.computeIfAbsent( tag, k -> new TreeMap<>() ).merge( text, 1, Integer::sum );
                    }
                }
            }
        }
        List<SuggestedValue<T>> result = new ArrayList<>();
        for( Map.Entry<SearchTag, Map<String, Integer>> t : counts.entrySet() ) {
            for( Map.Entry<String, Integer> v : t.getValue().entrySet() ) {
                result.add( new SuggestedValue<>( t.getKey(), v.getKey(), v.getValue().intValue() ) );
            }
        }
        result.sort( ( a, b ) -> b.getCount() != a.getCount() ? b.getCount() - a.getCount() : a.getValue().compareToIgnoreCase( b.getValue() ) );
        int max = filter.getMaxValues();
        return max > 0 && result.size() > max ? new ArrayList<>( result.subList( 0, max ) ) : result;
    }

    /**
     * A hit of a search.
     */
    @SuppressWarnings( "rawtypes" )
    private static final class Hit<T> implements SearchResultEntry<T>
    {
        private final T id;

        private final Set<String> matched;

        private Map<String, Object> cacheEntry;

        private final int score;

        private Comparable displayName;

        private List<String> displayFields;

        private String secondLineField;

        private ResultLineFactory factory;

        Hit( T id, Set<String> matched, Map<String, Object> cacheEntry, int score )
        {
            this.id = id;
            this.matched = matched;
            this.cacheEntry = cacheEntry;
            this.score = score;
        }

        @Override
        public T getId()
        {
            return id;
        }

        @Override
        public Set<String> getMatchedFields()
        {
            return matched;
        }

        @Override
        public void setDisplayName( Comparable value )
        {
            this.displayName = value;
        }

        @Override
        public void setFieldsInculdeInDisplayName( List<String> includedFields )
        {
            this.displayFields = includedFields;
        }

        @Override
        public void setFieldKeyForSecondResultLine( String fieldForSecondResultLine )
        {
            this.secondLineField = fieldForSecondResultLine;
        }

        @Override
        public void setResultLinesFactory( ResultLineFactory factory )
        {
            this.factory = factory;
        }

        @Override
        public String getSecondResultLine()
        {
            if( factory != null ) {
                return factory.getSecondResultLine( cacheEntry );
            }
            Object value = secondLineField == null ? null : cacheEntry.get( secondLineField );
            return value == null ? null : SearchTag.text( value );
        }

        @Override
        public String getFirstResultLine()
        {
            if( factory != null ) {
                return factory.getFirstResultLine( cacheEntry );
            }
            if( displayName != null ) {
                return displayName.toString();
            }
            if( displayFields != null ) {
                StringBuilder line = new StringBuilder();
                for( String field : displayFields ) {
                    Object value = cacheEntry.get( field );
                    if( value != null ) {
                        if( line.length() > 0 ) {
                            line.append( ' ' );
                        }
                        line.append( SearchTag.text( value ) );
                    }
                }
                if( line.length() > 0 ) {
                    return line.toString();
                }
            }
            return String.valueOf( id );
        }

        @Override
        public void setCacheEntry( Map<String, Object> cacheEntry )
        {
            this.cacheEntry = cacheEntry;
        }

        @Override
        public int compareTo( Object o )
        {
            if( !( o instanceof SearchResultEntry ) ) {
                return -1;
            }
            if( o instanceof Hit && ((Hit)o).score != score ) {
                return ((Hit)o).score - score;
            }
            return String.valueOf( id ).compareTo( String.valueOf( ((SearchResultEntry)o).getId() ) );
        }
    }
}

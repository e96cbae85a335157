// Stand-in for the host platform: a synchronized in-memory cache map whose entries expire a number of seconds
// after they were stored (or, with refresh on access, after they were last read). Null values are allowed.
package com.inet.cache;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A cache map with expiry.
 * @param <K> the key type
 * @param <V> the value type
 */
public class MemoryStoreMap<K, V> extends AbstractMap<K, V>
{
    private final LinkedHashMap<K, Item<V>> map = new LinkedHashMap<>();

    private final long                      expireMillis;

    private final boolean                   refreshOnAccess;

    /**
     * @param seconds the time to live of an entry in seconds (0 or less: no expiry)
     * @param refreshOnAccess true: reading an entry restarts its time to live
     */
    public MemoryStoreMap( int seconds, boolean refreshOnAccess )
    {
        this.expireMillis = seconds * 1000L;
        this.refreshOnAccess = refreshOnAccess;
    }

    private static final class Item<V>
    {
        private final V value;

        private long    time;

        private Item( V value )
        {
            this.value = value;
            this.time = System.currentTimeMillis();
        }
    }

    private boolean expired( Item<V> item, long now )
    {
        return expireMillis > 0 && now - item.time > expireMillis;
    }

    private void purge()
    {
        long now = System.currentTimeMillis();
        map.values().removeIf( item -> expired( item, now ) );
    }

    private Item<V> item( Object key )
    {
        Item<V> item = map.get( key );
        if( item != null )
        {
            long now = System.currentTimeMillis();
            if( expired( item, now ) )
            {
                map.remove( key );
                return null;
            }
            if( refreshOnAccess )
            {
                item.time = now;
            }
        }
        return item;
    }

    @Override
    public synchronized V get( Object key )
    {
        Item<V> item = item( key );
        return item == null ? null : item.value;
    }

    @Override
    public synchronized boolean containsKey( Object key )
    {
        return item( key ) != null;
    }

    @Override
    public synchronized V put( K key, V value )
    {
        Item<V> old = map.put( key, new Item<>( value ) );
        return old == null ? null : old.value;
    }

    @Override
    public synchronized V remove( Object key )
    {
        Item<V> old = map.remove( key );
        return old == null ? null : old.value;
    }

    @Override
    public synchronized void clear()
    {
        map.clear();
    }

    @Override
    public synchronized int size()
    {
        purge();
        return map.size();
    }

    @Override
    public synchronized boolean isEmpty()
    {
        return size() == 0;
    }

    /**
     * @return a snapshot of the keys; removing from it removes from the map
     */
    @Override
    public synchronized Set<K> keySet()
    {
        purge();
        Set<K> snapshot = new LinkedHashSet<>( map.keySet() );
        return new java.util.AbstractSet<K>()
        {
            @Override
            public Iterator<K> iterator()
            {
                Iterator<K> it = snapshot.iterator();
                return new Iterator<K>()
                {
                    private K last;

                    @Override
                    public boolean hasNext()
                    {
                        return it.hasNext();
                    }

                    @Override
                    public K next()
                    {
                        return last = it.next();
                    }

                    @Override
                    public void remove()
                    {
                        it.remove();
                        MemoryStoreMap.this.remove( last );
                    }
                };
            }

            @Override
            public int size()
            {
                return snapshot.size();
            }

            @Override
            public boolean contains( Object o )
            {
                return snapshot.contains( o );
            }

            @Override
            public boolean remove( Object o )
            {
                MemoryStoreMap.this.remove( o );
                return snapshot.remove( o );
            }
        };
    }

    /**
     * @return a snapshot of the entries; removing from it removes from the map, setValue writes through
     */
    @Override
    public synchronized Set<Map.Entry<K, V>> entrySet()
    {
        purge();
        Set<Map.Entry<K, V>> snapshot = new LinkedHashSet<>();
        for( Map.Entry<K, Item<V>> entry : map.entrySet() )
        {
            K key = entry.getKey();
            snapshot.add( new AbstractMap.SimpleEntry<K, V>( key, entry.getValue().value )
            {
                @Override
                public V setValue( V value )
                {
                    put( key, value );
                    return super.setValue( value );
                }
            } );
        }
        return new java.util.AbstractSet<Map.Entry<K, V>>()
        {
            @Override
            public Iterator<Map.Entry<K, V>> iterator()
            {
                Iterator<Map.Entry<K, V>> it = snapshot.iterator();
                return new Iterator<Map.Entry<K, V>>()
                {
                    private Map.Entry<K, V> last;

                    @Override
                    public boolean hasNext()
                    {
                        return it.hasNext();
                    }

                    @Override
                    public Map.Entry<K, V> next()
                    {
                        return last = it.next();
                    }

                    @Override
                    public void remove()
                    {
                        it.remove();
                        MemoryStoreMap.this.remove( last.getKey() );
                    }
                };
            }

            @Override
            public int size()
            {
                return snapshot.size();
            }
        };
    }

    @Override
    public synchronized V computeIfAbsent( K key, java.util.function.Function<? super K, ? extends V> mappingFunction )
    {
        Item<V> item = item( key );
        if( item != null && item.value != null )
        {
            return item.value;
        }
        V value = mappingFunction.apply( key );
        if( value != null )
        {
            map.put( key, new Item<>( value ) );
        }
        return value;
    }
}

// Stand-in for the host platform: a system permission (a named right that users and groups may hold) and the registry
// of all known permissions and permission categories.
package com.inet.permissions;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A system permission, identified by its key. Two permissions with the same key are the same permission.
 */
public final class Permission
{
    private static final Map<String, Permission> REGISTRY = new LinkedHashMap<>();

    private static final Map<String, Integer> CATEGORIES = new LinkedHashMap<>();

    /** The right to configure the server; holders of "administration" have it too. */
    public static final Permission CONFIGURATION = valueOfExistingOrCreate( "configuration" );

    /** The administrator right: holders have every permission. */
    public static final Permission ADMINISTRATION = valueOfExistingOrCreate( "administration" );

    private final String name;

    private String category;

    private String parent;

    private Permission( String name )
    {
        this.name = name;
    }

    /**
     * Returns the permission with the given key.
     * @param name the key
     * @return the permission
     * @throws IllegalArgumentException if no permission with that key is registered
     */
    public static Permission valueOf( String name )
    {
        synchronized( REGISTRY ) {
            Permission p = REGISTRY.get( name );
            if( p == null ) {
                throw new IllegalArgumentException( "Unknown permission: " + name );
            }
            return p;
        }
    }

    /**
     * Returns the permission with the given key and registers it when it is new.
     * @param name the key
     * @return the permission
     */
    public static Permission valueOfExistingOrCreate( String name )
    {
        if( name == null ) {
            throw new IllegalArgumentException( "permission key is null" );
        }
        synchronized( REGISTRY ) {
            return REGISTRY.computeIfAbsent( name, Permission::new );
        }
    }

    /**
     * Registers a permission with category and parent (used by SystemPermissionManager).
     */
    static Permission register( String name, String category, String parent )
    {
        Permission p = valueOfExistingOrCreate( name );
        p.category = category;
        p.parent = parent;
        return p;
    }

    /**
     * Registers a category of permissions.
     * @param key the category key
     * @param priority the sort order of the category
     * @param pluginClass the plug-in that owns the category
     */
    public static void createCategory( String key, int priority, Class<?> pluginClass )
    {
        synchronized( REGISTRY ) {
            CATEGORIES.put( key, Integer.valueOf( priority ) );
        }
    }

    /**
     * Registers a category of permissions with its labels.
     * @param key the category key
     * @param priority the sort order of the category
     * @param bundleName the resource bundle with the labels
     * @param pluginClass the plug-in that owns the category
     */
    public static void createCategory( String key, int priority, String bundleName, Class<?> pluginClass )
    {
        createCategory( key, priority, pluginClass );
    }

    /**
     * Returns all registered permissions.
     * @return the permissions
     */
    public static Collection<Permission> values()
    {
        synchronized( REGISTRY ) {
            return Collections.unmodifiableList( new java.util.ArrayList<>( REGISTRY.values() ) );
        }
    }

    /**
     * Returns the key of this permission.
     * @return the key
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the key of this permission.
     * @return the key
     */
    public String getKey()
    {
        return name;
    }

    /**
     * Returns the key of the category, or null.
     * @return the category
     */
    public String getCategory()
    {
        return category;
    }

    /**
     * Returns the key of the parent permission, or null.
     * @return the parent key
     */
    public String getParent()
    {
        return parent;
    }

    /**
     * Returns a readable name: the key (the stand-in has no translations).
     * @return the name
     */
    public String getDisplayName()
    {
        return name;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof Permission && ((Permission)obj).name.equals( name );
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        return name;
    }
}

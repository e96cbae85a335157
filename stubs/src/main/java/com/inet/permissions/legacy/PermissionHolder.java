// Stand-in for the host platform: a user or role (by name) that holds system permissions in the legacy settings form.
package com.inet.permissions.legacy;

import java.util.Objects;

/**
 * A holder of system permissions.
 */
public class PermissionHolder
{
    /** The kind of holder. */
    public enum TYPE
    {
        USER, ROLE
    }

    private final String name;

    private final TYPE   type;

    /**
     * @param name the user or role name
     * @param type the kind
     */
    public PermissionHolder( String name, TYPE type )
    {
        this.name = name;
        this.type = type;
    }

    /** @return the name */
    public String getName()
    {
        return name;
    }

    /** @return the kind */
    public TYPE getType()
    {
        return type;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof PermissionHolder && ( (PermissionHolder)obj ).name.equals( name ) && ( (PermissionHolder)obj ).type == type;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( name, type );
    }
}

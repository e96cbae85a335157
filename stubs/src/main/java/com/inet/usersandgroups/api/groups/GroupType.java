// Stand-in for the host platform: the type of a group (the stand-in host knows only its own file-defined groups, type "system").
package com.inet.usersandgroups.api.groups;

import java.util.Objects;

/**
 * The type of a group, equal by name.
 */
public class GroupType
{
    private final String name;

    /**
     * @param name the name of the type
     */
    public GroupType( String name )
    {
        this.name = name;
    }

    /**
     * @return the name of the type
     */
    public String getName()
    {
        return name;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof GroupType && Objects.equals( name, ((GroupType)obj).name );
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode( name );
    }
}

// Stand-in for the host platform: identifies a group by name and type.
package com.inet.usersandgroups.api.groups;

/**
 * Name and type of a group.
 */
public class UserGroupKey
{
    /** Type of the built-in and file-defined groups of the stand-in host. */
    public static final String TYPE_SYSTEM = "system";

    private final String name;

    private final String type;

    /**
     * Creates a key.
     * @param name the group name
     * @param type the group type
     */
    public UserGroupKey( String name, String type )
    {
        this.name = name;
        this.type = type;
    }

    /**
     * @return the group name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the group type
     */
    public String getType()
    {
        return type;
    }
}

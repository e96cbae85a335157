// Stand-in for the host platform: the extension that describes a group type (its icon) to the web GUI; the stand-in host registers none.
package com.inet.usersandgroups.api.groups;

import java.net.URL;

/**
 * Describes a group type.
 */
public interface GroupTypeDef
{
    /**
     * @return the described type
     */
    GroupType getGroupType();

    /**
     * @param size the icon size
     * @return the icon of the type or null
     */
    URL getIconURL( int size );
}

// Stand-in for the host platform: reads folder permissions of the legacy XML form. The stand-in knows no such data
// and reports every input as unreadable, so callers fall back to their error handling.
package com.inet.permissions.url.legacy;

import java.util.Collections;
import java.util.Map;

import com.inet.id.GUID;

/**
 * Reader of the legacy XML permissions.
 */
public class OldPermissionXMLUtils
{
    /**
     * Legacy permissions: access bits per user and per group.
     */
    public static class OldPermission extends OldPermissionUrlObject
    {
        /**
         * @return access bits per user
         */
        public Map<GUID, Integer> getUsers()
        {
            return Collections.emptyMap();
        }

        /**
         * @return access bits per group
         */
        public Map<GUID, Integer> getRoles()
        {
            return Collections.emptyMap();
        }
    }

    /**
     * @param xml the XML text
     * @return never
     * @throws IllegalArgumentException always: the stand-in host has no legacy permission data
     */
    public static OldPermission read( String xml )
    {
        throw new IllegalArgumentException( "Legacy XML permissions are not supported by the stand-in host" );
    }
}

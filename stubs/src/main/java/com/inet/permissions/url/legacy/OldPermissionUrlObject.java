// Stand-in for the host platform: folder permissions of the legacy XML form (access bits per file pattern and per user or
// role name). The stand-in reads no legacy data (see OldPermissionXMLUtils), so the object holds what is added to it.
package com.inet.permissions.url.legacy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Legacy folder permissions.
 */
public class OldPermissionUrlObject
{
    private final Map<String, Map<String, Integer>> users = new LinkedHashMap<>();

    private final Map<String, Map<String, Integer>> roles = new LinkedHashMap<>();

    /** @return the file patterns with permissions */
    public Set<String> getPatterns()
    {
        Set<String> patterns = new java.util.LinkedHashSet<>( users.keySet() );
        patterns.addAll( roles.keySet() );
        return patterns;
    }

    /**
     * @param pattern a file pattern
     * @return the user names with permissions for the pattern
     */
    public Set<String> getUserNames( String pattern )
    {
        return users.getOrDefault( pattern, Map.of() ).keySet();
    }

    /**
     * @param pattern a file pattern
     * @return the role names with permissions for the pattern
     */
    public Set<String> getRoleNames( String pattern )
    {
        return roles.getOrDefault( pattern, Map.of() ).keySet();
    }

    /**
     * @param pattern a file pattern
     * @param name a user or role name
     * @return the access bits (1 execute)
     */
    public int getUserPermission( String pattern, String name )
    {
        Integer access = users.getOrDefault( pattern, Map.of() ).get( name );
        if( access == null )
        {
            access = roles.getOrDefault( pattern, Map.of() ).get( name );
        }
        return access == null ? 0 : access.intValue();
    }
}

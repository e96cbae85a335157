// Stand-in for the host platform: system permissions per holder in the legacy settings form.
package com.inet.permissions.legacy;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.inet.permissions.Permission;

/**
 * System permissions per holder.
 */
public class SystemPermissions
{
    private final Map<PermissionHolder, Set<String>> permissions = new LinkedHashMap<>();

    /**
     * @param holder the holder
     * @param permission the permission it gets
     */
    public void addPermission( PermissionHolder holder, Permission permission )
    {
        addPermission( holder, permission.getName() );
    }

    void addPermission( PermissionHolder holder, String permission )
    {
        permissions.computeIfAbsent( holder, h -> new LinkedHashSet<>() ).add( permission );
    }

    Map<PermissionHolder, Set<String>> getPermissions()
    {
        return permissions;
    }
}

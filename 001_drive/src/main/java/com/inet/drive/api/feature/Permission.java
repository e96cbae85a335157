package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

/**
 * Object describing permissions
 *
 */
@InternalApi
public class Permission
{

    /**
     * Three states: null means not set, which is different from false meaning denied, and true
     * means allowed.
     */
    private Boolean allowed;

    private final String permissionType;

    /**
     * @param name the name of the permission
     */
    public Permission( String name )
    {
        // Leaves the permission not set (null) rather than denied.
        this( name, null );
    }

    /**
     * @param name the name of the permission
     * @param isAllowed if the permission is allowed or denied, null means not set
     */
    public Permission( String name, Boolean isAllowed )
    {
        // The name cannot change after construction, but the allowed state can.
        this.permissionType = name;
        this.allowed = isAllowed;
    }

    /**
     * @param allowed the allowed to set
     */
    public void setAllowed( Boolean allowed )
    {
        this.allowed = allowed;
    }

    /**
     * @return the permissionType
     */
    public String getPermissionType()
    {
        return permissionType;
    }

    /**
     * @return null if the permission should not be set, otherwise if it is allowed or not.
     */
    @Nullable
    public Boolean isAllowed()
    {
        return allowed;
    }
}

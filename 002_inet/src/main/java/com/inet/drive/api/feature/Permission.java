package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

/**
 * @see com.inet.drive.api.feature.Permissions#READ_ACCESS
 */
@InternalApi
public class Permission
{
    /**
     * Tri-state value: null means not defined, true means explicitly allowed, and false means
     * explicitly denied.
     */
    private Boolean allowed;

    private final String permissionType;

    /**
     * Creates a new instance with an undefined state.
     *
     * @param name the permission type
     */
    public Permission( String name )
    {
        // Starts undefined, so isAllowed() returns null until setAllowed is called.
        this( name, null );
    }

    /**
     * Creates a new instance with allowed as state. {@code null}: not defined. {@code true}: allowed explicit defined.
     * {@code false}: explicit deny
     *
     * @param name the permission type of this instance
     * @param isAllowed the explicit defined permission status
     */
    public Permission( String name, Boolean isAllowed )
    {
        this.permissionType = name;
        this.allowed = isAllowed;
    }

    /**
     * Update the isAllowed status.
     *
     * @param allowed the permission status
     */
    public void setAllowed( Boolean allowed )
    {
        this.allowed = allowed;
    }

    /**
     * @return the permissionType the permissionType of this permission
     */
    public String getPermissionType()
    {
        return permissionType;
    }

    /**
     * Check if this permission is allowed. Instance with permission true or null are allowed.
     *
     * @return true or null if the permission is allowed. null is only used to show if there was an explicit assignment
     *         of false if there were also other permissions that were not denied
     */
    @Nullable
    public Boolean isAllowed()
    {
        // Can be null. Unboxing the result directly into a boolean throws a NullPointerException.
        return allowed;
    }

}

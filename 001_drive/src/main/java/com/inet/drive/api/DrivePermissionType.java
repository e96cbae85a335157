package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.plugin.NamedExtension;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * A permission type extension.
 * 
 */
@InternalApi
public class DrivePermissionType implements NamedExtension
{

    private final String provider;

    private final String permissionTypeName;

    private final Supplier<String> displayNameProvider;

    /**
     * Create a new permission type
     * 
     * @param provider the provider of the permission type.
     * @param permissionTypeName the type of permission. This is part of the extension name of the
     *            permission.
     * @param displayNameProvider provides the current translated display name.
     */
    public DrivePermissionType( @Nonnull String provider, @Nonnull String permissionTypeName,  Supplier<String> displayNameProvider )
    {
        this.provider = provider;
        this.permissionTypeName = permissionTypeName;
        this.displayNameProvider = displayNameProvider;
    }

    /**
     * @return the extension name of the handler {@link #getProvider()}_{@link #getPermissionTypeName()}
     */
    @Override
    public @Nonnull String getExtensionName()
    {
        // Provider and type are joined with an underscore, so provider "drive" and type "read"
        // give "drive_read".
        return getProvider()+"_"+getPermissionTypeName();
    }

    /**
     * @return the provider of the permission type.
     */
    public @Nonnull String getProvider()
    {
        return provider;
    }


    /**
     * @return the type of permission. This is part of the extension name of the permission.
     */
    public @Nonnull String getPermissionTypeName()
    {
        return permissionTypeName;
    }

    /**
     * @return the current translated display name of the permission type
     */
    public @Nonnull String getDisplayName()
    {
        // The supplier is asked on every call, so the name follows the current translation. The
        // constructor stores it unchecked, so it must not be null.
        return displayNameProvider.get();
    }

}

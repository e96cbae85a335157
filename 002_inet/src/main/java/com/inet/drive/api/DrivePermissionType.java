package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.plugin.NamedExtension;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Type of permission that is used for the drive.
 * 
 */
@InternalApi
public class DrivePermissionType implements NamedExtension
{

  private final String           provider;

  private final String           permissionTypeName;

  private final Supplier<String> displayNameSupplier;

  /**
   * @param provider identifier of the provider of this permission type.
   * @param permissionTyp identifier of the type.
   * @param displayNameProvider translated provider for the permission type,
   */
  public DrivePermissionType( @Nonnull String provider, @Nonnull String permissionTyp, Supplier<String> displayNameProvider )
  {
    this.provider = provider;
    this.permissionTypeName = permissionTyp;
    this.displayNameSupplier = displayNameProvider;
  }

  @Override
  @Nonnull
  public String getExtensionName()
  {
    // Joins provider and type with an underscore: provider "p" and type "t" give "p_t".
    return getProvider() + "_" + getPermissionTypeName();
  }

  /**
   * The drive plugin that can work with this type of permission
   * 
   * @return provider id
   */
  @Nonnull
  public String getProvider()
  {
    return provider;
  }

  /**
   * @return the permissionTypeName
   */
  @Nonnull
  public String getPermissionTypeName()
  {
    return permissionTypeName;
  }

  /**
   * A displayname for this permission type
   * 
   * @return the name from the display name supplier
   */
  @Nonnull
  public String getDisplayName()
  {
    // The supplier is called each time; the name is never cached.
    return displayNameSupplier.get();
  }
}

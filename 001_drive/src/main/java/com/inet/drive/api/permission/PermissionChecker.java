package com.inet.drive.api.permission;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Interface for handling custom permissions
 *
 */
@InternalApi
public interface PermissionChecker
{

  /**
   * Checks if the given user has custom access to the entries within drive.
   *
   * @param userId the user id for whom should be checked
   * @param writePermission true, if write access should be checked false, if read access should be checked
   * @param dataID ids of those drive entries where the access should be checked
   * @return true, if user can access all drive entries with the specified permission
   */
  boolean hasPermission( @Nonnull String userId, boolean writePermission, @Nonnull String... dataID );
}

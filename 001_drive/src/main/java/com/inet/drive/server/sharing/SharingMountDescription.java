package com.inet.drive.server.sharing;

import com.inet.drive.api.mount.MountDescription;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Own MountDescription with the {@link #getUserID() in user drive} as current user.
 */
public class SharingMountDescription extends MountDescription
{

  SharingMountDescription()
  {
    // The privileged account passed here is not what callers see, because getUserID is overridden.
    super( "sharing", new HashMap<>(), UserManager.PRIVILEGED_ACCOUNT_ID, null );
  }

  /**
   * The user ID is dependent on the current user.
   *
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public GUID getUserID()
  {
    GUID currentUserID = UserManager.getInstance().getCurrentUserAccountID();
    // With no current user, a GUID built from "invalid" is returned instead of null, which keeps
    // the @Nonnull contract.
    return currentUserID == null ? new GUID( "invalid" ) : currentUserID;
  }

}

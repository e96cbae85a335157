package com.inet.drive.server.sharing;

import com.inet.drive.api.mount.MountDescription;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * The {@link MountDescription} of the sharing mount.<br>
 * <br>
 * The user ID is always the one of the user currently reading the entry.
 */
public class SharedMountDescription extends MountDescription
{

  SharedMountDescription()
  {
    super("sharing", new HashMap<>(), UserManager.PRIVILEGED_ACCOUNT_ID, null);
  }

  /**
   * {@inheritDoc}
   * This implementation returns the ID of the current user accessing the entry, or an invalid ID if there
   * is none. The MountDescription is a shared instance.
   */
  @Override
  public @Nonnull GUID getUserID()
  {
    GUID userAccountID = UserManager.getInstance().getCurrentUserAccountID();
    return userAccountID == null ? new GUID("invalid") : userAccountID;
  }

}

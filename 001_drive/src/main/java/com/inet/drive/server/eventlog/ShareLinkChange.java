package com.inet.drive.server.eventlog;

import com.inet.annotations.JsonData;
import com.inet.drive.api.feature.ShareAnonymLink;

import java.util.HashSet;

import javax.annotation.Nonnull;

/**
 * @see {@link ShareAnonymLink}
 */
@JsonData
public class ShareLinkChange
{
  /**
   * Permissions present only in the new link. removedPermission holds those present only in the
   * old link.
   */
  @SuppressWarnings("unused")
  private HashSet<String> addedPermission = new HashSet<>();

  @SuppressWarnings("unused")
  private HashSet<String> removedPermission = new HashSet<>();

  /**
   * Records only that the password changed, never its value. Stays null when it is unchanged.
   */
  @SuppressWarnings("unused")
  private Boolean changePassword;

  @SuppressWarnings("unused")
  private Long changeExpirationTime;

  private ShareLinkChange()
  {
    // only for JSON deserialization
  }

  /**
   * Create a new instance
   * 
   * @param oldValue of the share link
   * @param newValue of the share link
   */
  public ShareLinkChange( @Nonnull ShareAnonymLink oldValue, @Nonnull ShareAnonymLink newValue )
  {
    HashSet<String> permissions = new HashSet<String>();
    permissions.addAll( oldValue.getPermissions() );
    permissions.addAll( newValue.getPermissions() );
    for (String permission : permissions)
    {
      if (oldValue.getPermissions().contains( permission ) && !newValue.getPermissions().contains( permission ))
      {
        removedPermission.add( permission );
      }
      else if (!oldValue.getPermissions().contains( permission ) && newValue.getPermissions().contains( permission ))
      {
        addedPermission.add( permission );
      }
    }
    String oldPassword = oldValue.getPassword();
    String newPassword = newValue.getPassword();
    // Setting, removing or changing a password all count as a change.
    if ((oldPassword != null && newPassword == null) || (oldPassword == null && newPassword != null)
        || (oldPassword != null && newPassword != null && !oldPassword.equals( newPassword )))
    {
      changePassword = true;
    }
    if (oldValue.getExpirationTime() != newValue.getExpirationTime())
    {
      // A new time of zero or less is stored as is, so a removed expiration stays distinct from no
      // change.
      changeExpirationTime = Long.valueOf( newValue.getExpirationTime() );
    }
  }

}

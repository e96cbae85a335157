/*
 * Unlocks a password-protected share for the logged-in user. The request's entry ID is mapped to
 * its shared root, and the share ID is derived from that root. Access is then granted with the
 * given password. Afterwards, observers of the entry are told its content changed, so views of it
 * can refresh. Any failure along the way reaches the client as one invalid-password message.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.annotations.JsonData;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.feature.Content;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Service method "drive.checkpassword". Checks the password for a password-protected share.
 */
public class CheckPassword extends ServiceMethod<CheckPassword.CheckPasswordData, Void> {
  @JsonData
  public static class CheckPasswordData {
    @Nonnull
    private String password;
    @Nonnull
    private String id;
  }

  @Override
  public Void invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, CheckPasswordData data) throws IOException {
    return checkPassword(req, res, data);
  }

  private Void checkPassword(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, CheckPasswordData data) throws IOException {
    GUID userAccount = UserManager.getInstance().getCurrentUserAccountID();
    // Without a logged-in account nothing is granted, and the call ends quietly with no error.
    if (userAccount == null) {
      return null;
    }

    try {
      String sharedRootID = DriveIDUtils.getSharedRootID(data.id);
      // the share id is the shared root id with the prefix "s_"
      String shareID = "s_" + sharedRootID;
      ShareManager.getInstance().grantAccessWithPassword(shareID, userAccount, data.password);
      // notify observers about the content change
      DriveEntry entry = Drive.getInstance().resolve(data.id);
      // No event is sent when the ID does not resolve, or when the entry has no content to reload.
      if(entry != null && entry.hasFeature(Content.class)) {
        Drive.getInstance().notifyObservers(DriveObserver.EventType.CONTENT_CHANGE, entry);
      }
    } catch (Exception e) {
      // Every exception from the block ends up here, whether it came from the ID mapping, the
      // grant or the notification. The client therefore sees the same message in all cases.
      throw new ClientMessageException(DrivePlugin.MSG_CLIENT.getMsg("drive.gui.share.pw.invalid"));
    }
    return null;
  }

  @Override
  public String getMethodName() {
    return "drive.checkpassword";
  }

  @Override
  public short getMethodType() {
    return 1;
  }
}

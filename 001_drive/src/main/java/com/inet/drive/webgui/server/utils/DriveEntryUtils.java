package com.inet.drive.webgui.server.utils;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Utility class for common operations on DriveEntry objects
 */
public class DriveEntryUtils {

  /**
   * Finds a child entry with the given name in a folder
   *
   * @param folder Folder to search in
   * @param name Name of the child to find
   * @return The child entry if found, null otherwise
   */
  public static DriveEntry findChild( @Nonnull Folder folder, @Nonnull String name ) {
    // findAny() gives no order, so with duplicate names any one of the matches may be returned.
    return folder.getChildren().stream().filter( entry -> name.equals( entry.getName() ) ).findAny().orElse( null );
  }

  /**
   * Finds a child folder with the given name in a folder
   *
   * @param folder Folder to search in
   * @param name Name of the child folder to find
   * @return The child folder if found, null otherwise
   */
  public static DriveEntry findChildFolder( @Nonnull Folder folder, @Nonnull String name ) {
    // Entries with a matching name but without the Folder feature are skipped.
    return folder.getChildren().stream().filter( entry -> name.equals( entry.getName() ) && entry.hasFeature( Folder.class ) ).findAny().orElse( null );
  }

  /**
   * Checks whether the entry was created by the current user
   *
   * @param entry the entry to check
   * @return null if the creator is unknown, otherwise whether the current user is the creator
   */
  public static Boolean isCreatedByCurrentUser( DriveEntry entry ) {
    if(!entry.hasFeature( MetaData.class )) {
      return null;
    }

    GUID creatorID = entry.getFeature( MetaData.class ).getMetaData( MetaData.CREATOR_ID );
    if(creatorID == null) {
      return null;
    }
    GUID userID = UserManager.getInstance().getCurrentUserAccountID();
    if(userID == null) {
      return Boolean.FALSE;
    }
    return Objects.equals( creatorID, userID ) ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * Checks whether the entry or one of its parents is the root entry
   *
   * @param entry the entry to check
   * @return true if the root is reached, false otherwise or if access is denied
   */
  public static boolean isUnderRoot(DriveEntry entry) {
    // Walks up the parent chain looking for the ID "RootID". A null entry gives false, and so does
    // denied access to any ancestor.
    try {
      while( entry != null ) {
        if("RootID".equals( entry.getID() )) {
          return true;
        }
        entry = entry.getParent();
      }
    } catch( AccessDeniedException e ) {
      return false;
    }
    return false;
  }

}

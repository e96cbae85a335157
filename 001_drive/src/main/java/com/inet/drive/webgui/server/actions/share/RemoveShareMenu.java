/*
 * Context menu item "shareRemove", offered for a share entry only when that share has an anonymous
 * link, and for multi-selection only under the SharedWithMe root. HideShareMenu covers share
 * entries without an anonymous link.
 */
package com.inet.drive.webgui.server.actions.share;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Menu for removing a share
 */
public class RemoveShareMenu extends AbstractContextMenuExtension
{

  /**
   * New RemoveShareMenu
   */
  public RemoveShareMenu()
  {
    super( "shareRemove", "drive.share.remove", 304 );
  }

  @Override
  public AddType addForEntry( @Nonnull DriveEntry entry )
  {
    if( DriveIDUtils.isShareID( entry.getID() ) )
    {
      // Share ids without an anonymous link get no remove item; HideShareMenu offers its item for
      // those instead.
      return ShareManager.getInstance().getAnonymousLink( entry.getID() ) != null ? AddType.normal : AddType.none;
    }
    return AddType.none;
  }

  @Override
  public boolean addForMultiSelection( @Nullable DriveEntry shareRoot )
  {
    // Multi-selection is allowed only when the share root is the SharedWithMe entry, the same rule
    // as HideShareMenu.
    return shareRoot != null && "SharedWithMe".equals( shareRoot.getID() );
  }
}

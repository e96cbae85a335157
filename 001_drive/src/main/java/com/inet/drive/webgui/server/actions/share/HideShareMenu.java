/*
 * Context menu item "shareHide", offered for a share entry only when that share has no anonymous
 * link, and for multi-selection only under the SharedWithMe root. RemoveShareMenu uses the
 * opposite condition.
 */
package com.inet.drive.webgui.server.actions.share;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Menu for hidding shares
 */
public class HideShareMenu extends AbstractContextMenuExtension
{

  /**
   * New HideShareMenu
   */
  public HideShareMenu()
  {
    super( "shareHide", "drive.share.hide", 303 );
  }

  @Override
  public AddType addForEntry( @Nonnull DriveEntry entry )
  {
    if( DriveIDUtils.isShareID( entry.getID() ) )
    {
      // Share ids that have an anonymous link get no hide item, because RemoveShareMenu offers its
      // item for exactly those.
      return ShareManager.getInstance().getAnonymousLink( entry.getID() ) != null ? AddType.none : AddType.normal;
    }
    return AddType.none;
  }

  @Override
  public boolean addForMultiSelection( @Nullable DriveEntry shareRoot )
  {
    // Multi-selection is allowed only when the selection's share root is the SharedWithMe entry.
    return shareRoot != null && "SharedWithMe".equals( shareRoot.getID() );
  }
}

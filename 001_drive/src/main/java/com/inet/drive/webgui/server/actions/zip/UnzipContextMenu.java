/*
 * Offers unzip in the context menu of drive entries: an entry with content whose name ends in
 * ".zip" in any letter case gets it as the default action, while others get none, and so does any
 * entry whose content check throws. It is always allowed in a multi-selection.
 */
package com.inet.drive.webgui.server.actions.zip;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;

/**
 * Add a unzip entry for zip files in the context menu
 *
 */
public class UnzipContextMenu extends AbstractContextMenuExtension
{

  /**
   * Create the unzip context menu entry
   */
  public UnzipContextMenu()
  {
    super( "unzip", "drive.unzip", 200 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ContextMenuExtension.AddType addForEntry( DriveEntry entry )
  {
    try
    {
      // Runs before the name check, so a folder named "photos.zip" has no content feature and gets
      // no entry.
      if( !entry.hasFeature( DriveEntry.CONTENT ) )
      {
        return ContextMenuExtension.AddType.none;
      }
    }
    catch( DriveIOException ex )
    {
      return ContextMenuExtension.AddType.none;
    }
    return entry.getName().toLowerCase().endsWith( ".zip" ) ? ContextMenuExtension.AddType.defaultAction
                    : ContextMenuExtension.AddType.none;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean addForMultiSelection( DriveEntry entry )
  {
    return true;
  }

}

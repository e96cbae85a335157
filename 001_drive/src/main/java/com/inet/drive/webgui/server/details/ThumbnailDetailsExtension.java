/*
 * Supplies a details panel extension that shows a thumbnail of an entry using a fixed HTML
 * template, with localized labels. It is offered for entries without the selected-entries feature
 * and sends no per-entry data.
 */
package com.inet.drive.webgui.server.details;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;

import java.net.URL;
import java.util.List;

/**
 * Details panel extension that shows a thumbnail of the selected entry
 */
public class ThumbnailDetailsExtension implements DetailsPanelExtension
{
  @Override
  public String getExtensionName()
  {
    return "detailspanel.thumbnail";
  }

  @Override
  public String getDisplayName()
  {
    return DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.thumbnail.displayname" );
  }

  @Override
  public String getDescription()
  {
    return DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.thumbnail.description" );
  }

  @Override
  public URL getTemplateURL()
  {
    // The leading slash makes this an absolute classpath path, and getResource yields null if the
    // template is absent.
    return this.getClass().getResource( "/com/inet/drive/webgui/client/details/thumbnailextension.html" );
  }

  @Override
  public boolean appliesTo( DriveEntry selectedEntry )
  {
    return !selectedEntry.hasFeature( SelectedEntriesExtension.selectedFeature );
  }

  @Override
  public Object getEntryData( DriveEntry entry, List<String> errors, SelectionMode selectionMode )
  {
    // No data is passed to the template, and the errors list is never touched.
    return null;
  }
}

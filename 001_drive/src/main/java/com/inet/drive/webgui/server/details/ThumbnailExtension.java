/*
 * Adds a thumbnail section to the details panel. It contributes only a template and no entry data.
 * It applies only to entries that have parent-ID metadata and are not selection summaries built by
 * SelectedEntriesExtension.
 */
package com.inet.drive.webgui.server.details;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.MetaData;

import java.net.URL;
import java.util.List;

public class ThumbnailExtension implements DetailsPanelExtension
{

  /** 
   *  {@inheritDoc}
   */
  @Override
  public String getExtensionName()
  {
    return "detailspanel.thumbnail";
  }

  /** 
   *  {@inheritDoc}
   */
  @Override
  public String getDisplayName()
  {
    return DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.thumbnail.displayname" );
  }

  /** 
   *  {@inheritDoc}
   */
  @Override
  public String getDescription()
  {
    return DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.thumbnail.description" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getTemplateURL()
  {
    return getClass().getResource( "/com/inet/drive/webgui/client/details/thumbnailextension.html" );
  }

  /** 
   *  {@inheritDoc}
   */
  @Override
  public boolean appliesTo( DriveEntry entry )
  {
    // An entry with no PARENT_ID metadata gets no thumbnail section.
    if( entry.getMetaData( MetaData.PARENT_ID ) == null )
    {
      return false;
    }
    // Selection summaries carry the selected feature, so a multi-selection shows its counts
    // section instead of a thumbnail.
    return !entry.hasFeature( SelectedEntriesExtension.selectedFeature );
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public Object getEntryData( DriveEntry entry, List<String> errors, SelectionMode selectionMode )
  {
    //this extension provides no entry data
    return null;
  }

}

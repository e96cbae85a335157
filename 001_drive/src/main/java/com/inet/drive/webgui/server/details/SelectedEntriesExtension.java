/*
 * Supplies a details-panel section that summarizes a selection of several drive entries.
 * SelectedEntry is a synthetic DriveEntry whose constructor counts the selected folders and files
 * and sums the file sizes. Its only feature is SelectedFeature, served by a SelectedFeatureImpl
 * that reads those counters. appliesTo accepts entries that carry that feature, and getEntryData
 * turns the counts into key, label and value rows for the HTML template.
 */
package com.inet.drive.webgui.server.details;

import com.inet.annotations.JsonData;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class SelectedEntriesExtension implements DetailsPanelExtension
{

  /**
   * The feature class is matched by reference in SelectedEntry.hasFeature and getFeature, and
   * ThumbnailExtension uses it to skip selection summaries.
   */
  public static final Class<SelectedFeature> selectedFeature = SelectedFeature.class;

  /** 
   *  {@inheritDoc}
   */
  @Override
  public String getExtensionName()
  {
    return "detailspanel.selected";
  }

  /** 
   *  {@inheritDoc}
   */
  @Override
  public String getDisplayName()
  {
    return DrivePlugin.MSG_CLIENT.getMsg("drive.gui.details.selected.displayname");
  }

  /** 
   *  {@inheritDoc}
   */
  @Override
  public String getDescription()
  {
    return DrivePlugin.MSG_CLIENT.getMsg("drive.gui.details.selected.description");
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public URL getTemplateURL()
  {
    return getClass().getResource("/com/inet/drive/webgui/client/details/selectedextension.html");
  }

  /** 
   *  {@inheritDoc}
   */
  @Override
  public boolean appliesTo( DriveEntry entry )
  {
    try
    {
      // A RuntimeException from the feature check counts as "not applicable", so an entry that
      // fails here hides the section instead of breaking the panel.
      return entry.hasFeature( selectedFeature );
    }
    catch( RuntimeException e )
    {
      return false;
    }
  }

  /**
   * The errors and selectionMode arguments are not read here.
   */
  public List<SelectedListEntry> buildSelectedEntries( DriveEntry entry, List<String> errors, SelectionMode selectionMode )
  {
    List<SelectedListEntry> entries = new ArrayList<>();
    // Expects an entry that carries the selected feature; if getFeature returns null, the count
    // calls below throw a NullPointerException.
    SelectedFeature feature = entry.getFeature( selectedFeature );

    // Rows with a zero count are left out, so an empty selection yields an empty list; for
    // example, 0 folders and 3 files totaling 2048 bytes give a files row "3" and a size row
    // formatted by SizeFormatter.
    if( feature.getFolderCount() > 0 )
    {
      entries.add( new SelectedListEntry( "selected.folders",
                                          DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.selected.folders" ),
                                          Integer.toString( feature.getFolderCount() ) ) );
    }
    if( feature.getFileCount() > 0 )
    {
      entries.add( new SelectedListEntry( "selected.files",
                                          DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.selected.files" ),
                                          Integer.toString( feature.getFileCount() ) ) );
      //if only files are selected calculate the total filesize
      if( feature.getFolderCount() == 0 )
      {
        // With 1 folder and 2 files, only the folders and files rows appear and this size row is
        // skipped.
        entries.add( new SelectedListEntry( "selected.size",
                                            DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.selected.size" ),
                                            SizeFormatter.format( feature.getTotalSize() ) ) );
      }
    }
    return entries;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public Object getEntryData( DriveEntry entry, List<String> errors, SelectionMode selectionMode )
  {
    return buildSelectedEntries( entry, errors, selectionMode );
  }

  /**
   * Holds a key-value-pair
   */
  @JsonData
  private static class SelectedListEntry
  {

    private String key;

    private String label;

    private String value;

    public SelectedListEntry( String key, String label, String value )
    {
      this.key = key;
      this.label = label;
      this.value = value;
    }

  }


  public interface SelectedFeature extends DriveFeature
  {

    @Override
    default String getExtensionName()
    {
      return "selected";
    }

    /**
     * @return the amount of files in the selection
     */
    int getFileCount();

    /**
     * @return the total size of all files in the selection
     */
    long getTotalSize();

    /**
     * @return the amount of folders in the selection
     */
    int getFolderCount();

  }


  /**
   * Holder for the number of files/folders and the totalSize of all files in the selection
   */
  public static class SelectedEntry implements DriveEntry
  {

    private String name;

    private String id;

    private String path;

    private int files;

    private int folders;

    private long totalSize;

    /**
     * A null base entry gives placeholder name, ID and path values, and null items in the
     * selection are skipped. An item with both the FOLDER and CONTENT features is counted as a
     * folder and as a file.
     */
    public SelectedEntry( DriveEntry entry, List<DriveEntry> selectedEntries )
    {
      name = entry != null ? entry.getName() : "..";
      id = entry != null ? entry.getID() : "Unknown_ID";
      path = entry != null ? entry.getPath() : "Unknown_Path";

      for( DriveEntry selectedEntry : selectedEntries )
      {
        if( selectedEntry == null )
        {
          continue;
        }
        if( selectedEntry.hasFeature( FOLDER ) )
        {
          folders++;
        }
        if( selectedEntry.hasFeature( CONTENT ) )
        {
          files++;
          totalSize += selectedEntry.getFeature( CONTENT ).getSize();
        }
      }
    }

    @Nonnull
    @Override
    public String getPath()
    {
      return path;
    }

    @Override
    public String getExtensionName()
    {
      return "selected";
    }

    @Override
    public String getName()
    {
      return name;
    }

    @Override
    public String getID()
    {
      // The suffix keeps this synthetic ID apart from the base entry's ID.
      return id + "_selected";
    }

    @Override
    public long getLastModified()
    {
      return 0;
    }

    @Override
    public boolean exists()
    {
      // A summary entry does not exist in storage, so it reports false here and 0 for its
      // last-modified time.
      return false;
    }

    @Override
    public boolean hasFeature( Class<? extends DriveFeature> feature )
    {
      return feature == selectedFeature;
    }

    @SuppressWarnings( "unchecked")
    @Override
    public <T extends DriveFeature> T getFeature( Class<T> feature )
    {
    if( feature == selectedFeature )
    {
      // Each call creates a new view over this entry; the counters it reads are set only in the
      // constructor.
      return (T)new SelectedFeatureImpl( this );
    }
    return null;
    }

    @Override
    public DriveEntry getParent()
    {
    // The parent is resolved from the base entry's ID, which is "Unknown_ID" when no base entry
    // was given.
    return Drive.getInstance().resolve( id );
    }

    @Override
    public void delete( OperationProgressListener cb )
    {
      // nothing to do
    }
  }

  private static class SelectedFeatureImpl implements SelectedFeature
  {

    private SelectedEntry entry;

    public SelectedFeatureImpl( SelectedEntry entry )
    {
      this.entry = entry;
    }

    @Override
    public int getFileCount()
    {
      return entry.files;
    }

    @Override
    public long getTotalSize()
    {
      return entry.totalSize;
    }

    @Override
    public int getFolderCount()
    {
      return entry.folders;
    }
  }
}

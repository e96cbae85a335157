package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.drive.api.feature.Capabilities;
import com.inet.drive.server.utils.FlagCapabilities;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A response for list folder requests.
 */
@JsonData
@SuppressWarnings("javadoc")
public class ListFolderResponse
{
  private @Nonnull List<DriveGuiEntry> entries;

  private boolean hasMore;

  private boolean replace;

  private @Nonnull CapabilitiesData capabilities;

  private boolean canLink;

  private boolean canReload;

  @JsonExcludeNull
  private String passwordRequired;

  private String parentID;

  private String actualParentID;

  /**
   * Stays -1 in both error constructors, so -1 means no total is known.
   */
  private int total = -1;

  /**
   * Only changed through setTotalTruncated; every constructor leaves it false.
   */
  private boolean totalTruncated = false;

  private List<Integer> activeExtensions;

  private String errorMessage;

  /**
   * @param content the entries inside the folder
   * @param parentID the parent id of the content
   * @param actualParentID the entry that is actually located behind the {@code parentID}
   * @param hasMore if there are more entries
   * @param total the total count of entries
   * @param capabilities special features of this entry
   * @param canLink if a link of the current folder could be shared
   * @param canReload if the current folder must be reloaded
   * @param replace if the current folder should be replaced or on a new tab
   * @param activeExtensions the list of the feature extensions that are activated for this entry.
   */
  public ListFolderResponse( @Nonnull List<DriveGuiEntry> content, String parentID, String actualParentID,
                             boolean hasMore, int total, @Nullable Capabilities capabilities, boolean canLink,
                             boolean canReload, boolean replace, List<Integer> activeExtensions )
  {
    this.entries = content;
    this.parentID = parentID;
    this.actualParentID = actualParentID;
    this.hasMore = hasMore;
    this.total = total;
    // A null capabilities argument becomes FlagCapabilities(false), so the field is never null and
    // matches its @Nonnull contract.
    this.capabilities =
      new CapabilitiesData( capabilities != null ? capabilities : new FlagCapabilities( false ) );
    this.canLink = canLink;
    this.canReload = canReload;
    this.replace = replace;
    // toString calls activeExtensions.size(), so callers pass a non-null list here.
    this.activeExtensions = activeExtensions;
  }

  /**
   * Create a response for a error message.
   *
   * @param errorMessage a error message
   * @param parentID the parent id that should be shown
   * @param isPasswordException true if there is a password Exception
   */
  public ListFolderResponse( String errorMessage, String parentID, boolean isPasswordException )
  {
    this.errorMessage = errorMessage;
    this.parentID = parentID;
    // Error responses use empty lists rather than null, so toString and JSON consumers can always
    // read both lists.
    this.entries = new ArrayList<>();
    this.activeExtensions = new ArrayList<>();
    // An error response always replaces the current view instead of opening a new one.
    this.replace = true;
    this.capabilities = new CapabilitiesData( new FlagCapabilities( false ) );
    if( isPasswordException )
    {
      // Otherwise passwordRequired stays null, and @JsonExcludeNull leaves it out of the JSON, so
      // the flag appears only for password errors.
      this.passwordRequired = "true";
    }
  }

  /**
   * Create a response for a error message.
   *
   * @param errorMessage a error message
   * @param parentID the parent id that should be shown
   */
  public ListFolderResponse( String errorMessage, String parentID )
  {
    this.errorMessage = errorMessage;
    this.parentID = parentID;
    this.entries = new ArrayList<>();
    this.activeExtensions = new ArrayList<>();
    this.replace = true;
    this.capabilities = new CapabilitiesData( new FlagCapabilities( false ) );
  }

  /**
   * mark the result as truncated
   *
   * @param totalTruncated if the total parameter is truncated because of large numbers
   */
  public void setTotalTruncated( boolean totalTruncated )
  {
    this.totalTruncated = totalTruncated;
  }

  /**
   * @return the entries of the current folder
   */
  public List<DriveGuiEntry> getEntries()
  {
    return entries;
  }

  /**
   * @return if more entries are available
   */
  @SuppressWarnings("unused")
  public boolean hasMore()
  {
    return hasMore;
  }

  /**
   * @return if the current folder should be replaced or open in a new tab
   */
  public boolean isReplace()
  {
    return replace;
  }

  /**
   * @return if a link of the current folder could be shared
   */
  public boolean isCanLink()
  {
    return canLink;
  }

  /**
   * @return if the current folder should be reloaded
   */
  public boolean isCanReload()
  {
    return canReload;
  }

  @Override
  @Nonnull
  public String toString()
  {
    return "ParentID: " + parentID + ", entries: " + entries.size() + (isReplace() ? " replace" : "")
      + (hasMore ? " hasMore" : "") + ", extensions: " + activeExtensions.size();
  }
}

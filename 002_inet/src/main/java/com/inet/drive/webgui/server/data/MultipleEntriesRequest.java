package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.webgui.server.DriveProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A container for multiple entry requests.
 */
@JsonData
public class MultipleEntriesRequest extends ConflictResolveRequest
{

  private String parentID;

  private Set<String> ids;

  @SuppressWarnings("unused")
  protected MultipleEntriesRequest()
  {
  }

  /**
   * Collects all selected entries. This means collecting all entries with ID in the getIds list, or the entry of the
   * {@code parentID} if the {@code useParentFallback} is {@code true} && getIds list is empty. IDs that can't be
   * resolved are ignored if they are in the skip IDs list.
   *
   * @param useParentFallback true - if the {@code parentID} is used as fallback
   * @param ignoreResolveError true - if entries that can't be resolved should not cause an exception
   * @return the list of all {@link DriveEntry entries} which should be part of the action
   * @throws DriveOperationConflictException contains all entries which can't be resolved.
   */
  @Nonnull
  public List<DriveEntry> getSelectedEntries( boolean useParentFallback, boolean ignoreResolveError )
    throws DriveOperationConflictException
  {
    // getIds returns the stored set when there is one, so the parent fallback below adds parentID
    // to this request's own ids.
    Set<String> ids = getIds();
    Drive drive = DriveProvider.getDrive();
    List<DriveEntry> selectedEntries = new ArrayList<>();
    if( ids.isEmpty() && useParentFallback )
    {
      ids.add( parentID );
    }
    @Nonnull
    List<DriveOperationConflictException.SingleEntryConflict> conflictList = new ArrayList<>();
    for( String id : ids )
    {
      // Skips null ids, including a null parentID added by the fallback.
      if( id == null )
      {
        continue;
      }
      DriveEntry maybeEntry = drive.resolve( id );
      if( maybeEntry != null )
      {
        selectedEntries.add( maybeEntry );
      }
      else if( getSkipIDs() == null || !getSkipIDs().contains( id ) )
      {
        conflictList.add( new DriveOperationConflictException.SingleEntryConflict( id,
                                                                                   DriveOperationConflictException.CONFLICT.sourceNotFound ) );
      }
    }
    // Every id is checked before throwing, so the exception lists all missing entries. With
    // ignoreResolveError, unresolved ids are simply left out of the result.
    if( !conflictList.isEmpty() && !ignoreResolveError )
    {
      throw new DriveOperationConflictException( false, conflictList );
    }
    return selectedEntries;
  }

  /**
   * Get all IDs saved to request
   *
   * @return the IDs or an empty Set
   */
  @Nonnull
  public Set<String> getIds()
  {
    // Returns a fresh empty set on each call when no ids were sent, so additions to it are not
    // kept.
    return ids != null ? ids : new HashSet<>();
  }

}

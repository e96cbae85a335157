package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.drive.webgui.server.DriveProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Exception that is thrown if an operation on the drive runs into conflicts.
 */
@InternalApi
public class DriveOperationConflictException extends IOException
{

  /**
   * Exceptional state
   */
  @InternalApi
  public enum CONFLICT
  {
    /**
     * Each constant lists the resolutions offered by default, and skip appears in every one. The
     * constant name is also the suffix of the message key "drive.gui.conflict." + name used in
     * toMessage, so renaming a constant needs a matching message.
     */
    invalidName( RESOLUTION.skip ),
    invalidPath( RESOLUTION.skip ),

    alreadyExists( RESOLUTION.overwrite, RESOLUTION.rename, RESOLUTION.skip ),
    alreadyExistsFolder( RESOLUTION.overwrite, RESOLUTION.rename, RESOLUTION.skip ), // Special case folder

    writeProtected( RESOLUTION.retry, RESOLUTION.skip ),
    /**
     * Unlike writeProtected, the folder variant also offers rename.
     */
    writeProtectedFolder( RESOLUTION.retry, RESOLUTION.rename, RESOLUTION.skip ), // Special case folder

    format( RESOLUTION.rename, RESOLUTION.skip ),

    samepath( RESOLUTION.skip ), // Source and target are the same

    locked( RESOLUTION.retry, RESOLUTION.skip ), // if an entry is locked the api operation might not succeed

    exception( RESOLUTION.retry, RESOLUTION.skip ), // an unexpected error occurred

    protectedChild( RESOLUTION.skip ), // a child of a folder is protected

    targetNotFound( RESOLUTION.retry, RESOLUTION.skip ), // The target folder was not found

    sourceNotFound( RESOLUTION.skip ), // The source was not found

    ;

    private final RESOLUTION[] defaultResolutions;

    private CONFLICT( RESOLUTION... defaultResolutions )
    {
      this.defaultResolutions = defaultResolutions;
    }

    /**
     * Default resolutions of this problem
     * 
     * @return a hint for solving this problem
     */
    public RESOLUTION[] getDefaultResolutions()
    {
      // Returns the array itself, not a copy.
      return defaultResolutions;
    }

  }

  /**
   * possible resolutions to handle an exceptional state
   */
  @InternalApi
  public enum RESOLUTION
  {
    /**
     * skip the conflict
     */
    skip,

    /**
     * Skip the last copy of the file that is located in the same folder
     */
    skipSameFile,

    /**
     * Overwrite the existing file.
     */
    overwrite,

    /**
     * Retry action once the cause of the conflict is fixed.
     */
    retry,

    /**
     * Rename the conflicting entry to a none conflicting manner and continue.
     */
    rename,

    /**
     * skip all conflicts of this kind
     */
    skipAll,

    /**
     * overwrite all items
     */
    overwriteAll
  }

  /**
   * Exceptional state of a single entry in a operation
   */
  @InternalApi
  public static class SingleEntryConflict
  {
    private String     existingEntryID;

    @Nonnull
    private CONFLICT   conflict;

    private RESOLUTION resolution;

    private String     replacementEntryID;

    private String     message;

    /**
     * A new {@link SingleEntryConflict}
     * 
     * @param existingEntryID existing entry of the conflict
     * @param conflict exceptional state
     */
    public SingleEntryConflict( @Nullable String existingEntryID, @Nonnull CONFLICT conflict )
    {
      super();
      this.existingEntryID = existingEntryID;
      this.conflict = conflict;
    }

    /**
     * A new {@link SingleEntryConflict}
     * 
     * @param existingEntryID existing entry of the conflict
     * @param conflict exceptional state
     * @param message to show to the user
     */
    public SingleEntryConflict( @Nullable String existingEntryID, @Nonnull CONFLICT conflict, String message )
    {
      super();
      this.existingEntryID = existingEntryID;
      this.conflict = conflict;
      this.message = message;
    }

    /**
     * A new {@link SingleEntryConflict}
     * 
     * @param existingEntryID existing entry of the conflict
     * @param replacementEntryID the replacement entry
     * @param conflict exceptional state
     * @param message to show to the user
     */
    public SingleEntryConflict( @Nullable String existingEntryID, @Nullable String replacementEntryID,
                                @Nonnull CONFLICT conflict, String message )
    {
      // Delegates so the samepath rule below also applies when a message is given.
      this( existingEntryID, replacementEntryID, conflict );
      this.message = message;
    }

    /**
     * A new {@link SingleEntryConflict}
     * 
     * @param existingEntryID existing entry of the conflict
     * @param replacementEntryID the replacement entry, ignored for {@link CONFLICT#samepath}
     * @param conflict exceptional state
     */
    public SingleEntryConflict( @Nullable String existingEntryID, @Nullable String replacementEntryID,
                                @Nonnull CONFLICT conflict )
    {
      super();
      this.existingEntryID = existingEntryID;
      this.replacementEntryID = replacementEntryID;
      this.conflict = conflict;
      if( conflict == CONFLICT.samepath )
      {
        // For samepath, source and target are the same entry, so only the existing id is kept.
        this.replacementEntryID = null;
      }
    }

    /**
     * a {@link SingleEntryConflict}
     * 
     * @param entryID existing entry of the conflict
     * @param resolution set the overwrite resolution
     */
    public SingleEntryConflict( @Nonnull String entryID, @Nullable RESOLUTION resolution )
    {
      existingEntryID = entryID;
      this.resolution = resolution;
      this.conflict = CONFLICT.alreadyExists; // we take the default one as in fact we have a resolution
    }

    /**
     * @return the existingEntryID
     */
    @Nullable
    public String getExistingEntryID()
    {
      return existingEntryID;
    }

    /**
     * Sets a new existingEntryID
     * 
     * @param existingEntryID the id of the existing {@link DriveEntry}
     */
    public void setExistingEntryID( @Nullable String existingEntryID )
    {
      this.existingEntryID = existingEntryID;
    }

    /**
     * The replacement entry id
     * 
     * @return the replacement entry id
     */
    @Nullable
    public String getReplacementEntryID()
    {
      return replacementEntryID;
    }

    /**
     * Sets the replacement entry id
     * 
     * @param replacementEntryID the replacement entry id
     */
    public void setReplacementEntryID( @Nullable String replacementEntryID )
    {
      this.replacementEntryID = replacementEntryID;
    }

    /**
     * @return the conflict
     */
    @Nonnull
    public CONFLICT getConflict()
    {
      return conflict;
    }

    /**
     * Get the resolution.
     * 
     * @return the resolution or null if none provided
     */
    @Nullable
    public RESOLUTION getResolution()
    {
      return resolution;
    }

    /**
     * translated message with the path of entries included.
     * 
     * @return a message string
     */
    @Nonnull
    public String toMessage()
    {
      // A given message wins, and no entry is resolved.
      if( message != null )
      {
        return message;
      }
      String path = null;
      if( existingEntryID != null || replacementEntryID != null )
      {
        try
        {
          // The existing entry is preferred; the replacement id is used only when the existing id
          // is null.
          DriveEntry existing = DriveProvider.getInstance().resolve( existingEntryID != null ? existingEntryID : replacementEntryID );
          if( existing != null )
          {
            path = existing.getPath();
          }
        }
        catch( Throwable t )
        {
          // Any failure while resolving is only logged at debug level, and the message is then
          // shown without a path.
          DrivePlugin.LOGGER.debug( t );
        }
      }
      // For example, conflict locked with path "/a/b" gives the text for
      // "drive.gui.conflict.locked" followed by ": /a/b".
      return DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.conflict." + conflict ) + (path != null ? ": " + path : "");
    }

    @Override
    public boolean equals( @Nullable Object o )
    {
      if( this == o )
      {
        return true;
      }
      if( o == null || getClass() != o.getClass() )
      {
        return false;
      }
      SingleEntryConflict that = (SingleEntryConflict) o;
      // equals and hashCode cover the same five fields, including those with setters; keep the two
      // in step.
      return Objects.equals( existingEntryID, that.existingEntryID ) && conflict == that.conflict
             && resolution == that.resolution && Objects.equals( replacementEntryID, that.replacementEntryID )
             && Objects.equals( message, that.message );
    }

    @Override
    public int hashCode()
    {
      int result = Objects.hashCode( existingEntryID );
      result = 31 * result + Objects.hashCode( conflict );
      result = 31 * result + Objects.hashCode( resolution );
      result = 31 * result + Objects.hashCode( replacementEntryID );
      result = 31 * result + Objects.hashCode( message );
      return result;
    }

    @Override
    @Nonnull
    public String toString()
    {
      return "SingleEntryConflict{" + "existingEntryID='" + existingEntryID + '\'' + ", conflict=" + conflict
             + ", resolution=" + resolution + ", replacementEntryID='" + replacementEntryID + '\'' + ", message='" + message
             + '\'' + '}';
    }
  }

  /**
   * Convenience to create a exception with only one conflict element.
   * 
   * @param id of the conflicting entry
   * @param conflict that occurred
   * @param msg optional message to display to the user
   * @return a new exception
   */
  public static DriveOperationConflictException createSingleConflictException( @Nonnull String id,
                                                                               @Nonnull CONFLICT conflict,
                                                                               @Nullable String msg )
  {
    // Always reports operationExecuted as true.
    return createSingleConflictException( true, new SingleEntryConflict( id, conflict, msg ) );
  }

  /**
   * Create exception for a conflict of a specific entry
   * 
   * @param operationExecuted if true then at least one element is executed with success
   * @param entry that is in conflict
   * @return a new exception
   */
  public static DriveOperationConflictException createSingleConflictException( boolean operationExecuted,
                                                                               @Nonnull SingleEntryConflict entry )
  {
    // A new modifiable list, because the exception keeps the list as given.
    List<SingleEntryConflict> list = new ArrayList<>();
    list.add( entry );
    return new DriveOperationConflictException( operationExecuted, list );
  }

  /**
   * Create a clear description for the {@link CONFLICT#alreadyExists} resolution
   * 
   * @param existingID of the folder
   * @param overwriteID replacement of the existing folder
   * @param name of the created entry
   * @param path of the parent of the created entry
   * @param isFolder true if a folder
   * @return the new conflict element
   */
  public static SingleEntryConflict createAlreadyExistConflict( String existingID, String overwriteID, String name,
                                                                String path, boolean isFolder )
  {
    if( isFolder )
    {
      // The message is set here, so toMessage never resolves a path for these conflicts.
      return new SingleEntryConflict( existingID, overwriteID, CONFLICT.alreadyExistsFolder,
                                      DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.conflict.alreadyExistsFolder" )
                                      + ":'" + path + "' filename = '" + name + "'" );
    }
    return new SingleEntryConflict( existingID, overwriteID, CONFLICT.alreadyExists,
                                    DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.conflict.alreadyExists" )
                                    + ": '" + path + "' filename = '" + name + "'" );
  }

  private final boolean             operationExecuted;

  @Nonnull
  private final List<SingleEntryConflict> conflicts;

  /**
   * @param operationExecuted if true, at least one entry was done in the call with success
   * @param conflicts a list of conflicts.
   */
  public DriveOperationConflictException( boolean operationExecuted, @Nonnull List<SingleEntryConflict> conflicts )
  {
    // The message is built once, here. Entries are resolved and texts translated at construction,
    // and later changes to the conflicts do not update it.
    super( buildMessage( conflicts ) );
    this.operationExecuted = operationExecuted;
    // Stored as given. getConflicts only wraps this list, so changes made through the caller's
    // reference stay visible.
    this.conflicts = conflicts;
  }

  /**
   * Joins the messages of at most the first 10 conflicts.
   */
  private static String buildMessage( @Nonnull List<SingleEntryConflict> list )
  {
    // With 12 conflicts, the first 10 messages are joined by ", " and ", ..." is appended. An
    // empty list gives an empty message.
    if( list.size() > 10 )
    {
      return list.subList( 0, 10 ).stream().map( SingleEntryConflict::toMessage ).collect( Collectors.joining( ", " ) )
             + ", ...";
    }
    return list.stream().map( SingleEntryConflict::toMessage ).collect( Collectors.joining( ", " ) );
  }

  /**
   * @return if true, at least one entry was done in the call with success
   */
  public boolean isOperationExecuted()
  {
    return operationExecuted;
  }

  /**
   * @return a list of all entries that are in conflict.
   */
  @Nonnull
  public List<SingleEntryConflict> getConflicts()
  {
    return Collections.unmodifiableList( conflicts );
  }

  @Override
  @Nonnull
  public String toString()
  {
    return "DriveOperationConflictException{" + "operationExecuted=" + operationExecuted + ", conflicts=" + conflicts + '}';
  }
}

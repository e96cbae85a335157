package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.drive.webgui.server.DriveHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An exception that specifies a Conflict during a drive operation.
 */
@InternalApi
public class DriveOperationConflictException extends IOException {
    /**
     * At most this many conflict messages go into the exception message.
     */
    private static final int EXCEPTION_LIST_LENGTH = 10;
    private final boolean operationExecuted;
    @Nonnull
    private final List<SingleEntryConflict> conflicts;

    /**
     * Create an DriveOperationConflictException with only one conflict element.
     *
     * @param entryID id of the conflict entry.
     * @param conflict type.
     * @param msg message.
     *
     * @return a DriveOperationConflictException with the given data.
     */
    public static DriveOperationConflictException createSingleConflictException( @Nonnull String entryID,
                                                                                 @Nonnull CONFLICT conflict,
                                                                                 @Nullable String msg )
    {
        // This convenience form always marks the operation as executed.
        return createSingleConflictException( true, new SingleEntryConflict( entryID, conflict, msg ) );
    }

    /**
     * Create an DriveOperationConflictException with only one conflict element.
     *
     * @param executed true if this conflict was raised after an execution.
     * @param conflict - data object.
     *
     * @return a DriveOperationConflictException with the given data.
     */
    public static DriveOperationConflictException createSingleConflictException( boolean executed,
                                                                                 @Nonnull SingleEntryConflict conflict )
    {
        List<SingleEntryConflict> conflictlist = new ArrayList<>();
        conflictlist.add( conflict );
        return new DriveOperationConflictException( executed, conflictlist );
    }

    /**
     * Create a alreadyExists conflict object.
     *
     * @param entryID id of the existing entry.
     * @param replacementEntryID id of the replacement entry.
     * @param name filename of the replacement entry.
     * @param path of the target.
     * @param isEntryAFolder is true if the entry is a folder.
     *
     * @return a single entry conflict.
     */
    public static SingleEntryConflict createAlreadyExistConflict( String entryID, String replacementEntryID,
                                                                  String name, String path, boolean isEntryAFolder )
    {
        if( isEntryAFolder )
        {
            // Folders and files use different message keys. The target path and the name are
            // appended to both.
            return new SingleEntryConflict( entryID, replacementEntryID, CONFLICT.alreadyExistsFolder,
                                            DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.conflict.alreadyExistsFolder" )
                                                            + ":'" + path + "' filename = '" + name + "'" );
        }
        else
        {
            return new SingleEntryConflict( entryID, replacementEntryID, CONFLICT.alreadyExists,
                                            DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.conflict.alreadyExists" ) + ": '"
                                                                 + path + "' filename = '" + name + "'" );
        }
    }

    /**
     * Forces a DriveOperationConflictException that contains a list of {@link SingleEntryConflict}
     *
     * @param operationExecuted / true: The filesystem execution was successful.
     * @param conflicts / list of entry specific conflicts.
     */
    public DriveOperationConflictException( boolean operationExecuted,
                                            @Nonnull List<SingleEntryConflict> conflicts )
    {
        // The message is built once here. toMessage may resolve entries through the drive, and
        // later changes to the list do not alter it.
        super( combineMessages( conflicts ) );
        this.operationExecuted = operationExecuted;
        // The list is kept as passed. getConflicts only wraps it in a read-only view.
        this.conflicts = conflicts;
    }

    @Nonnull
    private static String combineMessages( @Nonnull List<SingleEntryConflict> list )
    {
        // With 12 conflicts, the first 10 messages are joined with ", " and followed by ", ...".
        if( list.size() > EXCEPTION_LIST_LENGTH )
        {
            String result = list.subList( 0, EXCEPTION_LIST_LENGTH ).stream()
                                .map( SingleEntryConflict::toMessage )
                                .collect( Collectors.joining( ", " ) );
            return result + ", ...";
        }
        return list.stream().map( SingleEntryConflict::toMessage ).collect( Collectors.joining( ", " ) );
    }

    /**
     * @return true if the operation was finished for not conflicting entrys of the parent operation.
     */
    public boolean isOperationExecuted()
    {
        return operationExecuted;
    }

    /**
     * Get the list of conflicts.
     *
     * @return list of entrys that have conflicts with the operation.
     */
    @Nonnull
    public List<SingleEntryConflict> getConflicts()
    {
        return Collections.unmodifiableList( conflicts );
    }

    @Override
    public @Nonnull String toString()
    {
        return "DriveOperationConflictException{" + "operationExecuted=" + operationExecuted + ", conflicts="
               + conflicts + '}';
    }

    /**
     * The type of the conflict. This will also give an possible resolution.
     */
    @InternalApi
    public enum CONFLICT
    {
        /**
         * The resolutions listed per constant are the defaults offered for that conflict type.
         */
        invalidName (RESOLUTION.skip),
        invalidPath(RESOLUTION.skip),
        alreadyExists(RESOLUTION.overwrite, RESOLUTION.rename, RESOLUTION.skip),
        alreadyExistsFolder(RESOLUTION.overwrite, RESOLUTION.rename, RESOLUTION.skip),
        writeProtected(RESOLUTION.retry, RESOLUTION.skip),
        writeProtectedFolder(RESOLUTION.retry, RESOLUTION.rename, RESOLUTION.skip),
        format(RESOLUTION.rename, RESOLUTION.skip),
        samepath(RESOLUTION.skip),
        locked(RESOLUTION.retry, RESOLUTION.skip),
        exception(RESOLUTION.retry, RESOLUTION.skip),
        protectedChild(RESOLUTION.skip),
        targetNotFound(RESOLUTION.retry, RESOLUTION.skip),
        sourceNotFound(RESOLUTION.skip),
        corrupt(RESOLUTION.skip);

        private final RESOLUTION[] defaultResolutions;
        CONFLICT(RESOLUTION...defaultResolutions)
        {
            this.defaultResolutions = defaultResolutions;
        }

        public RESOLUTION[] getDefaultResolutions()
        {
            return defaultResolutions;
        }
    }

    /**
     * Possible resolutions of a conflict.
     */
    @InternalApi
    public enum RESOLUTION
    {
        /**
         * Skip the Action, without showing it in the report (already done application side).
         */
        skip,
        /**
         * Skip the upload (only used for update outputstream).
         */
        skipSameFile,
        /**
         * Overwrite (only replace file).
         */
        overwrite,
        /**
         * Resolve the Problem set location writeable and try again.
         */
        retry,
        /**
         * Execute problem and rename the source or target file first.
         */
        rename,
        /**
         * Skip the Action and everything to skip, without showing it in the report (already done application side).
         */
        skipAll,
        /**
         * Overwrite (only replace file) and everything that needs to be replaced.
         */
        overwriteAll
    }

    /**
     * Holds information about a conflict on a single entry.
     */
    @InternalApi
    public static class SingleEntryConflict
    {
        private String existingEntryID;
        @Nonnull
        private CONFLICT conflict;
        private RESOLUTION resolution;
        private String replacementEntryID;
        private String message;

        public SingleEntryConflict( @Nullable String entryID, @Nonnull CONFLICT conflict )
        {
            this.existingEntryID = entryID;
            this.conflict = conflict;
        }

        public SingleEntryConflict( @Nullable String entryID, @Nonnull CONFLICT conflict,
                                    String message )
        {
            this.existingEntryID = entryID;
            this.conflict = conflict;
            this.message = message;
        }

        public SingleEntryConflict( @Nullable String existingEntryID, @Nullable String replacementEntryID,
                                    @Nonnull CONFLICT conflict, String message )
        {
            // Delegates first so that the samepath rule below also applies here.
            this( existingEntryID, replacementEntryID, conflict );
            this.message = message;
        }

        public SingleEntryConflict( @Nullable String existingEntryID, @Nullable String replacementEntryID,
                                    @Nonnull CONFLICT conflict )
        {
            this.existingEntryID = existingEntryID;
            this.replacementEntryID = replacementEntryID;
            this.conflict = conflict;
            // A samepath conflict never keeps a replacement id, even if one was passed.
            if( conflict == CONFLICT.samepath )
            {
                this.replacementEntryID = null;
            }
        }

        public SingleEntryConflict( @Nonnull String entryID, @Nullable RESOLUTION resolution )
        {
            this.existingEntryID = entryID;
            this.resolution = resolution;
            // This form always records an alreadyExists conflict.
            this.conflict = CONFLICT.alreadyExists;
        }

        /**
         * The id of the existing entry. This could be null for conflicts like (invalidName or invalidPath).
         *
         * @return the id of the existing entry. In case of a new entry this is null.
         */
        @Nullable
        public String getExistingEntryID()
        {
            return existingEntryID;
        }

        public void setExistingEntryID( @Nullable String existingEntryID )
        {
            this.existingEntryID = existingEntryID;
        }

        /**
         * The id of the new entry. This could be null for conflicts like (invalidName or invalidPath).
         *
         * @return the id of the new entry. In case it is an rename operation this could also be null.
         */
        @Nullable
        public String getReplacementEntryID()
        {
            return replacementEntryID;
        }

        public void setReplacementEntryID( @Nullable String replacementEntryID )
        {
            this.replacementEntryID = replacementEntryID;
        }

        @Nonnull
        public CONFLICT getConflict()
        {
            return conflict;
        }

        @Nullable
        public RESOLUTION getResolution()
        {
            return resolution;
        }

        @Nonnull
        public String toMessage()
        {
            // An explicit message always takes precedence over the generated one.
            if( message != null )
            {
                return message;
            }
            // create a dynamic message from existing, and replace id with path.
            String extra = null;
            if( existingEntryID != null || replacementEntryID != null )
            {
                try
                {
                    // The existing entry is preferred; the replacement entry is used only when
                    // there is no existing id.
                    DriveEntry entry =
                                     DriveHolder.getDrive().resolve( existingEntryID != null ? existingEntryID
                                                                                             : replacementEntryID );
                    if( entry != null )
                    {
                        extra = entry.getPath();
                    }
                }
                catch( Throwable e )
                {
                    // Resolution failures are only logged, and the message is then built without a
                    // path.
                    DrivePlugin.LOGGER.debug( e );
                }
            }
            // The message key is built from the enum constant's name, so renaming a constant
            // changes the key.
            return DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.conflict." + conflict )
                   + ( extra != null ? ": " + extra : "" );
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
            SingleEntryConflict that = (SingleEntryConflict)o;
            // Uses every field, and the setters change two of them. An instance changed while held
            // in a hash-based collection can no longer be found there.
            return Objects.equals( existingEntryID, that.existingEntryID )
                   && conflict == that.conflict
                   && resolution == that.resolution
                   && Objects.equals( replacementEntryID, that.replacementEntryID )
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
        public @Nonnull String toString()
        {
            return "SingleEntryConflict{" + "existingEntryID='" + existingEntryID + '\'' + ", conflict=" + conflict
                   + ", resolution=" + resolution + ", replacementEntryID='" + replacementEntryID + '\''
                   + ", message='" + message + '\'' + '}';
        }
    }
}

/*
 * Writes task planner result files into the drive and removes older results whose names match the
 * task's file name template. saveFile resolves placeholders in the file name and destination, then
 * either overwrites an existing plain file at that path or adds a new data entry to the
 * destination folder, creating the folder when it is missing or a link. deleteOldFiles turns the
 * same file name template into a regular expression and deletes matching children older than the
 * threshold. Both methods pass the destination through normalizeDestination, so paths are absolute
 * and end with a slash.
 */
package com.inet.drive.server.taskplanner;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Folder;
import com.inet.lib.util.EncodingFunctions;
import com.inet.permissions.Permission;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.action.savefile.SaveFileService;
import com.inet.taskplanner.server.api.error.ValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DriveSaveFileService implements SaveFileService {

    @Nonnull
    @Override
    public String getExtensionName() {
        return "drive";
    }

    @Nullable
    @Override
    public Permission getRequiredPermission() {
        return DrivePermission.DRIVE_PERMISSION;
    }

    @Override
    public void validateDestination( @Nonnull String destination ) throws ValidationException {
        // nothing to validate
    }

    @Override
    public void saveFile( @Nonnull String taskfileName, @Nonnull String folderName, @Nonnull String destination, @Nonnull InputStream data, @Nullable Map<String, String> metadata ) throws IOException {
        ResultActionHelper resultActionHelper = new ResultActionHelper();
        String filename = resultActionHelper.resolveFilenamePlaceholder( taskfileName, folderName, metadata );
        // Normalizing first guarantees a trailing slash, so the plain concatenation with the file
        // name on the next line forms a valid child path.
        destination = resultActionHelper.resolvePlaceholder( taskfileName, normalizeDestination( destination ) );

        DriveEntry entry = Drive.getInstance().resolve( destination + filename );
        // A missing entry, a folder, or a link at the target path is never overwritten; the data
        // goes in as a new child of the destination instead.
        if( entry == null || entry.hasFeature( DriveEntry.FOLDER ) || DriveIDUtils.isLink( entry.getID() ) ) {
            //store file as new child of the destination folder
            entry = Drive.getInstance().resolve( destination );
            // A missing or linked destination is replaced by the result of getOrCreateChild; a
            // conflict while creating it is reported as folder not found.
            if( entry == null || DriveIDUtils.isLink( entry.getID() ) ) {
                try {
                    entry = DriveUtils.getOrCreateChild( Drive.getInstance(), destination );
                } catch( DriveOperationConflictException e ) {
                    throw new RuntimeException( DrivePlugin.MSG_SERVER.getMsg( "drive.taskplanner.resulthandler.foldernotfound", destination ) );
                }
            }
            // The entry may still be null or not a folder here, and both cases end in the
            // exception below.
            Folder folder = entry == null ? null : entry.getFeature( DriveEntry.FOLDER );
            if( folder != null ) {
                DataEntry child = new DataEntry( filename, data );
                folder.createChild( child );
            } else {
                throw new RuntimeException( DrivePlugin.MSG_SERVER.getMsg( "drive.taskplanner.resulthandler.foldernotfound", destination ) );
            }
        } else {
            //overwrite existing file
            entry.getFeature( DriveEntry.CONTENT ).setInputStream( data, null );
        }
    }

    @Override
    public void deleteOldFiles( @Nonnull String taskfileName, @Nonnull String folderName, @Nonnull String destinationPath, long deleteOldThreshold ) throws IOException {
        // A threshold of zero disables cleanup; otherwise it is compared with each child's last
        // modified time.
        if( deleteOldThreshold == 0 ) {
            return; // delete nothing
        }
        destinationPath = normalizeDestination( destinationPath );
        DriveEntry entry = Drive.getInstance().resolve( destinationPath );
        if( entry == null ) {
            return;
        }
        Folder folder = entry.getFeature( DriveEntry.FOLDER );
        if( folder == null ) {
            return;
        }

        String normedTaskFileName = ResultActionHelper.normalize( taskfileName );
        // Date and time placeholders resolve to "*", so a destination that depends on them
        // contains "*" and is left untouched by the check below.
        ResultActionHelper resultActionHelper = new ResultActionHelper() {
            @Override
            public String getCurrentDate() {
                return "*";
            }

            @Override
            public String getCurrentTime() {
                return "*";
            }
        };
        destinationPath = resultActionHelper.resolvePlaceholder( normedTaskFileName, ResultActionHelper.normalize( destinationPath ) );
        if( destinationPath.contains( "*" ) ) {
            return; // deny delete for unclear path
        }

        // Date and time become "\E.*?\Q", which closes the literal quote, lazily matches any text
        // and reopens quoting. A template of "report_", the date and ".pdf" becomes
        // ^\Qreport_\E.*?\Q.pdf\E$, which matches "report_x.pdf".
        ResultActionHelper regexHelper = new ResultActionHelper() {
            @Override
            public String getCurrentDate() {
                return "\\E.*?\\Q";
            }

            @Override
            public String getCurrentTime() {
                return "\\E.*?\\Q";
            }
        };
        // No metadata is passed, so only the task name, folder name, date and time can shape the
        // pattern.
        String pattern = "^\\Q" + regexHelper.resolveFilenamePlaceholder( normedTaskFileName, ResultActionHelper.normalize( folderName ), null ) + "\\E$";
        for( DriveEntry child : folder.getChildren() ) {
            if( child.getName().matches( pattern ) && child.getLastModified() < deleteOldThreshold ) {
                try {
                    // A failed delete is logged at debug level and the loop goes on with the
                    // remaining children.
                    child.delete( null );
                } catch( Exception ex ) {
                    DrivePlugin.LOGGER.debug( "An error occurred while deleting a file: " + child.getPath() );
                    DrivePlugin.LOGGER.debug( ex );
                }
            }
        }
    }

    /**
     * Trace: "drive:~/a//b" loses its prefix, becomes "/~/a//b", then "/Home/a//b", is
     * URL-decoded, has its doubled slashes collapsed, and ends as "/Home/a/b/". The loop repeats
     * because one replace pass leaves "//" behind when three slashes are in a row.
     */
    private String normalizeDestination( @Nonnull String destination ) {
        if( destination.startsWith( "drive:" ) ) {
            destination = destination.substring( 6 );
        }
        if( !destination.startsWith( "/" ) ) {
            destination = '/' + destination;
        }
        if( destination.startsWith( "/~/" ) ) {
            destination = "/Home" + destination.substring( 2 );
        }

        destination = EncodingFunctions.decodeUrlParameter( destination );
        while( destination.contains( "//" ) ) {
            destination = destination.replace( "//", "/" );
        }
        if( !destination.endsWith( "/" ) ) {
            destination += '/';
        }
        return destination;
    }
}

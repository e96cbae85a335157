/*
 * Serves the drive to the task planner as a file source and target. It reads a file's content,
 * saves result files into a folder, and deletes old files whose names match a pattern. Every
 * incoming path first goes through normalizeDrivePath, which removes the "drive:" prefix, maps "~"
 * to Home, URL-decodes, collapses slashes and appends a trailing slash. Saving overwrites an
 * existing file in place or creates missing folders and a new child, then sets the title metadata
 * to the resolved file name.
 */
package com.inet.drive.server.taskplanner;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.lib.util.EncodingFunctions;
import com.inet.permissions.Permission;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.fileservice.FileServiceForTaskPlanner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Used as file source in tasks.
 */
public class DriveFileService implements FileServiceForTaskPlanner
{

    @Override
    public @Nonnull String getExtensionName()
    {
        return "drive";
    }

    @Override
    public @Nullable Permission getRequiredPermission()
    {
        return DrivePermission.DRIVE_PERMISSION;
    }

    @Override
    public @Nullable InputStream readFile( @Nonnull String file ) throws IOException
    {
        // The normalized path always ends with "/", also when it names a file.
        String path = normalizeDrivePath( file );

        DriveEntry entry = Drive.getInstance().resolve( path );
        if( entry == null )
        {
            // A missing entry and an entry without content both yield null rather than an
            // exception.
            return null;
        }
        Content content = entry.getFeature( DriveEntry.CONTENT );
        if( content != null )
        {
            return content.getInputStream();
        }
        return null;
    }

    @Override
    public void validateFilePath( @Nonnull String file ) throws ValidationException
    {
    }

    @Override
    public void validateDirPath( @Nonnull String dir ) throws ValidationException
    {
    }

    @Override
    public void saveFile( @Nonnull String file, @Nonnull String filenameFormat, @Nonnull String directory, @Nonnull InputStream inStream, @Nullable Map<String,String> extraFileNameParts ) throws IOException
    {
        ResultActionHelper helper = new ResultActionHelper();
        // The directory is normalized before its placeholders are resolved, so it ends with "/"
        // and can be joined directly, e.g. "/Home/out/" plus "report.pdf".
        String resolvedFileName = helper.resolveFilenamePlaceholder( file, filenameFormat, extraFileNameParts );
        String resolvedDirectoryName = helper.resolvePlaceholder( file, normalizeDrivePath( directory ) );
        DriveEntry entry = Drive.getInstance().resolve( resolvedDirectoryName + resolvedFileName );
        // An existing entry that is neither a folder nor a mount is overwritten in place instead
        // of getting a second file.
        if (entry != null && !entry.hasFeature( DriveEntry.FOLDER ) && !entry.hasFeature( DriveEntry.MOUNT ))
        {
            // overwrite if exist and an existing file was requested
            Content content = entry.getFeature( DriveEntry.CONTENT );
            content.setInputStream( inStream, null );
            setTitleMetaData( entry, resolvedFileName );
        }
        else
        {
            DriveEntry folderEntry = Drive.getInstance().resolve( resolvedDirectoryName );
            // A missing directory, or one that is a mount, is obtained or created through
            // getOrCreateChild. A conflict there surfaces as a RuntimeException with the localized
            // folder-not-found text.
            if( folderEntry == null || folderEntry.hasFeature( DriveEntry.MOUNT ))
            {
                try
                {
                    folderEntry = DriveUtils.getOrCreateChild( Drive.getInstance(), resolvedDirectoryName );
                }
                catch( DriveOperationConflictException e )
                {
                    throw new RuntimeException( DrivePlugin.MSG_SERVER.getMsg( "drive.taskplanner.fileservice.foldernotfound", resolvedDirectoryName ) );
                }
            }
            // extract sub folders
            int lastIndexOfSlash = resolvedFileName.lastIndexOf( '/' );
            // A file name such as "sub/report.pdf" is split into the folder "sub", which is
            // created under the directory, and the name "report.pdf". A slash at index 0 or at the
            // very end leaves the name unsplit.
            if (lastIndexOfSlash > 0 && resolvedFileName.length() > lastIndexOfSlash + 1)
            {
                String folderPath = resolvedFileName.substring( 0, lastIndexOfSlash );
                resolvedFileName = resolvedFileName.substring( lastIndexOfSlash + 1 );
                try
                {
                    folderEntry = DriveUtils.getOrCreateFolder( folderEntry, folderPath );
                }
                catch( DriveOperationConflictException e )
                {
                    throw new RuntimeException( DrivePlugin.MSG_SERVER.getMsg( "drive.taskplanner.fileservice.foldernotfound", resolvedDirectoryName ));
                }
            }

            // Fails when no usable folder feature is found, so nothing is written.
            Folder folder = folderEntry == null ? null : folderEntry.getFeature( DriveEntry.FOLDER );
            if( folder == null )
            {
                throw new RuntimeException( DrivePlugin.MSG_SERVER.getMsg( "drive.taskplanner.fileservice.foldernotfound", resolvedDirectoryName ) );
            }
            DriveEntry newEntry = folder.createChild( new DataEntry( resolvedFileName, inStream ) );
            setTitleMetaData( newEntry, resolvedFileName );
        }
    }

    /**
     * Title failures are swallowed so that a saved file never makes the save fail.
     */
    private void setTitleMetaData( DriveEntry entry, String titleData )
    {
        try
        {
            entry.runFeature( MetaData.class, metaData -> metaData.setMetaData( MetaData.TITLE, titleData ) );
        }
        catch (Exception exception)
        {
            // ignore exception
        }
    }

    @Override
    public void deleteOldFiles( @Nonnull String filePattern, @Nonnull String filePatternVersionSeparator, @Nonnull String directory, long lastModifiedCutoffTimelong ) throws IOException
    {
        // A cutoff of 0 disables cleanup entirely.
        if( lastModifiedCutoffTimelong == 0L )
        {
            // no cutoff time modified value
            return;
        }
        // Names that place files in subfolders are not cleaned up; only direct children are
        // examined.
        if( filePattern.indexOf( '/' ) >= 0 )
        {
            // subfolder pattern not support for old files
            return;
        }
        String folderPath = normalizeDrivePath( directory );
        DriveEntry entry = Drive.getInstance().resolve( folderPath );
        if( entry == null )
        {
            return;
        }
        Folder folder = entry.getFeature( DriveEntry.FOLDER );
        if( folder == null )
        {
            return;
        }
        // Resolves the folder path with date and time rendered as "*". A "*" in the result means
        // the folder depends on date or time, or contains a literal asterisk, and cleanup stops.
        if( new ResultActionHelper()
        {
            @Override
            public String getCurrentDate()
            {
                return "*";
            }

            @Override
            public String getCurrentTime()
            {
                return "*";
            }
        }.resolvePlaceholder( filePattern, ResultActionHelper.normalize( folderPath ) ).contains( "*" ) )
        {
            // stop if the resolved path contains a wildcard
            return;
        }
        // Closes the literal quote, inserts a lazy match-anything and reopens the quote. A name
        // pattern with a date placeholder between "report_" and ".pdf" becomes
        // ^\Qreport_\E.*?\Q.pdf\E$, which matches any report_….pdf.
        final String wildcard = "\\E.*?\\Q";
        String resolvedFileNamePattern = "^\\Q" + //
                new ResultActionHelper()
                {

                    @Override
                    public String getCurrentDate()
                    {
                        return wildcard;
                    }

                    @Override
                    public String getCurrentTime()
                    {
                        return wildcard;
                    }

                }.resolveFilenamePlaceholder( filePattern, filePatternVersionSeparator, null ) + "\\E$";
        for( DriveEntry fileEntry : folder.getChildren() )
        {
            // The whole name must match, and only direct children are checked, without recursion.
            if( fileEntry.getName().matches( resolvedFileNamePattern ) )
            {
                // Only entries strictly older than the cutoff are deleted. A failed delete is
                // logged at debug level, and the loop continues with the next entry.
                if( fileEntry.getLastModified() < lastModifiedCutoffTimelong )
                {
                    try
                    {
                        fileEntry.delete( null );
                    }
                    catch( Exception e )
                    {
                        DrivePlugin.LOGGER.debug( "An error occurred while deleting a file: " + fileEntry.getPath() );
                        DrivePlugin.LOGGER.debug( e );
                    }
                }
            }
        }
    }

    /**
     * Example: "drive:~/out" becomes "~/out", then "/~/out", then "/Home/out", and finally
     * "/Home/out/". The tilde is mapped before URL decoding, so an encoded tilde is not mapped.
     */
    private String normalizeDrivePath( @Nonnull String file )
    {
        // remove the file type directive
        String path = file;
        if( path.startsWith( "drive:" ) )
        {
            // 6 is the length of "drive:".
            path = path.substring( 6 );
        }
        // the path starts with ~ for home at userdrives, add it to the default user name Home
        if( !path.startsWith( "/" ) )
        {
            path = "/" + path;
        }
        if( path.startsWith("/~/" ))
        {
            path = "/Home" + path.substring( 2 );
        }

        // parse the url encoded data
        path = EncodingFunctions.decodeUrlParameter( path );

        // remove double slashes
        while( path.contains( "//" ) )
        {
            // One pass is not enough: replace turns "///" into "//", so the loop repeats until no
            // double slash remains.
            path = path.replace( "//", "/" );
        }

        // ensure that all pathes ends with a slash
        if( !path.endsWith( "/" ) )
        {
            path += "/";
        }
        return path;
    }

}

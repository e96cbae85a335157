package com.inet.drive.webgui.server.utils;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * create a translated label for a drive entry
 */
public class EntryLabels
{

    /**
     * Give a summary for selected entries. using counter.filesandfolders, counter.files, counter.folders to create
     * useful text, and use the name or a quoted string depends on the count of selected entries.
     *
     * @param entries the selected {@link DriveEntry}. If the list is null or empty, "---" is returned.
     * @return msg server, language depends
     *
     */
    public static String getSelectionLabel( List<DriveEntry> entries )
    {
        // nothing selected
        if( entries == null || entries.isEmpty() )
        {
            return "---";
        }
        // A single entry is shown by its quoted label instead of a count.
        if( entries.size() == 1 )
        {
            // one element was selected
            return DrivePlugin.MSG_SERVER.getMsg( "counter.quote", getEntryLabel( entries.get( 0 ) ) );
        }

        // count how many files and folders your have selected
        int filesCount = 0;
        int foldersCount = 0;
        // Entries with content count as files even if they also have the Folder feature. Entries
        // with neither feature are not counted, so a selection of only such entries yields "---".
        for( DriveEntry entry : entries )
        {
            if( entry.hasFeature( Content.class ) )
            {
                filesCount++;
            }
            else if( entry.hasFeature( Folder.class ) )
            {
                foldersCount++;
            }
        }
        return buildCounterText( filesCount, foldersCount );
    }

    /**
     * Create a meaningful label for several files and folders
     *
     * @param filesCount how many files are selected
     * @param foldersCount how many folders are selected
     * @return a human-readable sentence with the amount of files and / or folders
     */
    public static String buildCounterText( int filesCount, int foldersCount )
    {
        if( filesCount + foldersCount == 0 )
        {
            return "---";
        }
        if( filesCount == 0 )
        {
            return DrivePlugin.MSG_SERVER.getMsg( "counter.folders", foldersCount );
        }
        if( foldersCount == 0 )
        {
            return DrivePlugin.MSG_SERVER.getMsg( "counter.files", filesCount );
        }

        String translatedFolderAmount = DrivePlugin.MSG_SERVER.getMsg( "counter.folders", foldersCount );
        String translatedFilesAmount = DrivePlugin.MSG_SERVER.getMsg( "counter.files", filesCount );
        // Files come first in the combined text. For 2 files and 3 folders,
        // counter.filesandfolders is filled with the counter.files text for 2, then the
        // counter.folders text for 3.
        return DrivePlugin.MSG_SERVER.getMsg( "counter.filesandfolders", translatedFilesAmount, translatedFolderAmount );
    }

    /**
     * get human readable name of entry.
     * 
     * @param entry the DriveEntry to read the label from
     * @return the name of the entry or a translated message that the name is missing.
     */
    public static @Nonnull String getEntryLabel( @Nonnull DriveEntry entry )
    {

        String msg = entry.getName();
        // Only a blank value triggers the fallback, so getName() and getDislayName() must return
        // non-null strings. The last-resort message carries the entry id.
        if( msg.isBlank() )
        {
            msg = entry.getDislayName();
            if( msg.isBlank() )
            {
                msg = DrivePlugin.MSG_SERVER.getMsg( "drive.entry.nameerror", entry.getID() );
            }
        }

        return msg;
    }

}

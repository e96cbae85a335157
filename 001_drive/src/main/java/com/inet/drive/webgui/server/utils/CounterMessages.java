/*
 * Builds the localized text that counts a selection of drive entries. getCounterText quotes the
 * name of a single entry, and for more entries it counts files (entries with Content) and folders,
 * then calls formatCounts to pick the message.
 */
package com.inet.drive.webgui.server.utils;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;

import java.util.List;

public class CounterMessages {

  public static String getCounterText( List<DriveEntry> selectedEntries ) {
    if( selectedEntries == null || selectedEntries.isEmpty() ) {
      return "---";
    } else if( selectedEntries.size() == 1 ) {
      return DrivePlugin.MSG_SERVER.getMsg( "counter.quote", selectedEntries.get( 0 ).getName() );
    }
    else {
      // Entries with neither feature are not counted, so two such entries yield "---" from
      // formatCounts.
      int numFiles = 0;
      int numFolders = 0;
      for( DriveEntry entry : selectedEntries ) {
        if( entry.hasFeature( Content.class ) ) {
          numFiles++;
        } else if(entry.hasFeature( Folder.class )) {
          numFolders++;
        }
      }
      return formatCounts( numFiles, numFolders );
    }
  }

  /**
   * For example, 2 files and 3 folders give the "counter.filesandfolders" message with the file
   * text first and the folder text second.
   */
  public static String formatCounts( int numFiles, int numFolders ) {
    if( numFiles + numFolders == 0 ) {
      return "---";
    } else if( numFiles == 0 ) {
      return DrivePlugin.MSG_SERVER.getMsg( "counter.folders", numFolders );
    } else if( numFolders == 0 ) {
      return DrivePlugin.MSG_SERVER.getMsg( "counter.files", numFiles );
    }
    String folderText = DrivePlugin.MSG_SERVER.getMsg( "counter.folders", numFolders );
    String fileText = DrivePlugin.MSG_SERVER.getMsg( "counter.files", numFiles );
    return DrivePlugin.MSG_SERVER.getMsg( "counter.filesandfolders", fileText, folderText );
  }
}

/*
 * Describes the drive extension's event log table: it names the extension, supplies a localized
 * title and inserts three drive-specific columns into the inherited column list. Each column reads
 * its fields by fixed index from one event log line and tolerates lines that are too short. It
 * links a cell to the drive entry page only when the logged entry id still resolves and its
 * current path equals the logged path. The two later columns also share the link URL pattern and
 * resolve entries through the shared drive instance.
 */
package com.inet.drive.server.eventlog;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.StringFunctions;
import com.inet.shared.statistics.api.table.TableData;
import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Drive description for the event log.
 */
public class DriveEventLogDescription extends EventLogDescription
{

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getExtensionName()
  {
    return "drive";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getTitle()
  {
    return DrivePlugin.MSG_SERVER.getMsg( "drive.statistics.title" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected @Nonnull List<EventLogColumnDescription> getColumns()
  {
    // The inherited list is changed in place, and the inserts at 4, 5 and 6 run in that order so
    // each new column follows the one before; the list needs at least four columns or add throws
    // IndexOutOfBoundsException.
    List<EventLogColumnDescription> columns = super.getColumns();
    columns.add( 4, new EventLogColumnDescription(DrivePlugin.MSG_SERVER, "drive.eventlog.subject",
            258, 7) {
      @Override
      public TableData.TableCell<?> getCellValue( String[] nextLine, @Nonnull Map<String, Object> typeBag )
      {
        // A line shorter than eight fields yields empty strings here instead of an
        // ArrayIndexOutOfBoundsException, so the cell shows empty text without a link.
        String entryId = nextLine.length > 6 ? nextLine[6] : "";
        String entryPath = nextLine.length > 7 ? nextLine[7] : "";
        String linkUrl = null;
        if (!StringFunctions.isEmpty( entryId ))
        {
          try
          {
            DriveEntry entry = DriveHolder.getDrive().resolve( entryId );
            if (entry != null)
            {
              // A moved or renamed entry keeps its id, but its path no longer matches the logged
              // one, so the row shows the old path as plain text and no link.
              if (entryPath.equals( entry.getPath() ))
              {
                linkUrl = SessionStore.getRootURL() + "drive/entry/" + entryId;
              }
            }
          }
          catch (Throwable ex)
          {
          }
        }
        return new TableData.TableCell( entryPath, entryPath, linkUrl );
      }
    } );
    columns.add( 5, new EventLogColumnDescription(DrivePlugin.MSG_SERVER, "drive.eventlog.shareid",
            2, 8 ) {
      @Override
      public TableData.TableCell<?> getCellValue( String[] nextLine, @Nonnull Map<String, Object> typeBag )
      {
        String entryId = nextLine.length > 8 ? nextLine[8] : "";
        String entryPath = nextLine.length > 9 ? nextLine[9] : "";
        String shareTyp = nextLine.length > 10 ? nextLine[10] : "";
        String shareId = nextLine.length > 11 ? nextLine[11] : "";
        String linkUrl = null;

        if (!StringFunctions.isEmpty( entryId ))
        {
          try
          {
            DriveEntry entry = DriveHolder.getDrive().resolve( entryId );
            if (entry != null)
            {
              if (entryPath.equals( entry.getPath() ))
              {
                linkUrl = SessionStore.getRootURL() + "drive/entry/" + entryId;
              }
            }
          }
          catch (Throwable ex)
          {
          }
        }

        // Example: a share type text "Link abc" with share id "abc" becomes "Link " plus the root
        // URL plus "drive/entry/abc"; if the id does not occur in the text, it stays unchanged.
        if (!StringFunctions.isEmpty( shareTyp ) && !StringFunctions.isEmpty( shareId ) && shareTyp.contains( shareId ))
        {
          shareTyp = shareTyp.replace( shareId, SessionStore.getRootURL() + "drive/entry/" + shareId );
        }
        // With an empty share type the text ends in a single trailing space after the path.
        String text = entryPath + " " + shareTyp;
        return new TableData.TableCell( entryId, text, linkUrl );
      }
    } );
    columns.add( 6, new EventLogColumnDescription(DrivePlugin.MSG_SERVER, "drive.eventlog.linkid",
            2, 13) {
      @Override
      public TableData.TableCell<?> getCellValue( String[] nextLine, @Nonnull Map<String, Object> typeBag )
      {
        String linkId = nextLine.length > 12 ? nextLine[12] : "";
        String linkPath = nextLine.length > 13 ? nextLine[13] : "";
        String path = "";
        String linkUrl = null;
        // Both the id and the path are required; if either is missing, the cell keeps empty text
        // and no link.
        if (!StringFunctions.isEmpty( linkId ) && !StringFunctions.isEmpty( linkPath ))
        {
          // The text is built with the server's default locale, not the locale of the person
          // viewing the table.
          path = DrivePlugin.MSG_SERVER.getMsg( Locale.getDefault(), "drive.eventlog.link", linkPath, linkId );
          try
          {
            DriveEntry entry = DriveHolder.getDrive().resolve( linkId );
            if (entry != null)
            {
              if (linkPath.equals( entry.getPath() ))
              {
                linkUrl = SessionStore.getRootURL() + "drive/entry/" + linkId;
              }
            }
          }
          catch (Throwable ex)
          {
          }
        }
        return new TableData.TableCell( linkId, path, linkUrl );
      }
    } );
    return columns;
  }
}

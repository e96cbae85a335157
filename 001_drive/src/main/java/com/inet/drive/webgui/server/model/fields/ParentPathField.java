/*
 * Supplies the "parentpath" entry field. extractRaw turns a drive entry into a displayable parent
 * path, and formatRaw passes that string through unchanged. getComparator returns a fresh
 * comparator for sorting cached entries. That comparator orders entries by type priority, name,
 * last-modified time and ID, not by the extracted path.
 */
package com.inet.drive.webgui.server.model.fields;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.webgui.server.model.CachedDriveEntry;
import com.inet.drive.webgui.server.model.EntryField2;
import com.inet.http.servlet.ClientLocale;

import java.text.Collator;
import java.util.Comparator;

/**
 * EntryField for the parent path.
 */
public class ParentPathField extends EntryField2<String, String> {

  /**
   * Default constructor.
   */
  public ParentPathField() {
    super("parentpath", "entry.field.parentpath");
  }

  /**
   * Returns the parent's path when it is not blank. It returns the root message when there is no
   * parent, or when a blank-path parent has the ID "Drive", and the name-error message with the
   * parent's ID in every other case. Any exception falls back to the name-error message with the
   * entry's own ID.
   */
  public String getParentPath( DriveEntry entry ) {
    try {
      DriveEntry parent = entry.getParent();
      if( parent == null ) {
        return DrivePlugin.MSG_SERVER.getMsg(  "drive.entry.root" );
      }
      String path = parent.getPath();
      if( !path.isBlank() ) {
        return path;
      }
      if( "Drive".equals( parent.getID() ) ) {
        return DrivePlugin.MSG_SERVER.getMsg( "drive.entry.root" );
      }
      return DrivePlugin.MSG_SERVER.getMsg( "drive.entry.nameerror", parent.getID() );
    } catch (Exception ex) {
      return DrivePlugin.MSG_SERVER.getMsg( "drive.entry.nameerror", entry.getID() );
    }

  }

  /**
   * Converts the parent path value.
   * @param parentPath the path to convert
   * @return the input string, unchanged.
   */
  public String normalizeValue( String parentPath ) {
    return parentPath;
  }

  @Override
  protected Comparator<CachedDriveEntry> getComparator() {
    return new ParentPathComparator();
  }

  @Override
  public Object formatRaw( Object value ) {
    return normalizeValue( (String)value );
  }

  @Override
  public Object extractRaw( DriveEntry entry ) {
    return getParentPath( entry );
  }

  private static class ParentPathComparator implements Comparator {

    private Collator collator;

    /**
     * The collator uses the locale of the thread that calls getComparator. Primary strength makes
     * names that differ only in case or accents compare as equal, so the later keys decide.
     */
    public ParentPathComparator() {
      // Todo: freeze comparator on locale
      collator = Collator.getInstance( ClientLocale.getThreadLocale() );
      collator.setStrength( Collator.PRIMARY ); // compare base letters only
    }

    public int compareEntries( CachedDriveEntry e, CachedDriveEntry f ) {
      // compare the type's sort order first
      int a = Integer.compare( e.getType().getActionPriority(), f.getType().getActionPriority() );
      if( a != 0 ) {
        return a;
      }
      // then name
      a = collator.compare( e.getName(), f.getName() );
      if( a != 0 ) {
        return a;
      }
      // then last modified
      a = Long.compare( e.getLastModified(), f.getLastModified() );
      if( a != 0 ) {
        return a;
      }
      //last the id
      return e.getID().compareTo( f.getID() );
    }

    @Override
    public int compare( Object o, Object o1 ) {
      return compareEntries( (CachedDriveEntry)o, (CachedDriveEntry)o1 );
    }
  }
}

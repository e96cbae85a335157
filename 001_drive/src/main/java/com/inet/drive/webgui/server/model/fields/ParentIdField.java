package com.inet.drive.webgui.server.model.fields;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.webgui.server.model.CachedDriveEntry;
import com.inet.drive.webgui.server.model.EntryField2;
import com.inet.http.servlet.ClientLocale;

import java.text.Collator;
import java.util.Comparator;

/**
 * EntryField for the parent ID.
 */
public class ParentIdField extends EntryField2<String, String> {

  /**
   * Default constructor.
   */
  public ParentIdField() {
    super("parentid", "entry.field.parentid");
  }

  /**
   * Returns the parent's ID, or "Drive" when the entry has no parent. Any exception while
   * resolving the parent is not propagated: it yields the localized name-error message built from
   * the entry's own ID.
   */
  public String getParentId( DriveEntry entry ) {
    try {
      DriveEntry parent = entry.getParent();
      return parent == null ? "Drive" : parent.getID();
    } catch (Exception ex) {
      return DrivePlugin.MSG_SERVER.getMsg( "drive.entry.nameerror", entry.getID() );
    }
  }

  /**
   * Converts the parent ID value.
   * @param parentId the ID to convert
   * @return the input string, unchanged.
   */
  public String normalizeValue( String parentId ) {
    return parentId;
  }

  @Override
  protected Comparator<CachedDriveEntry> getComparator() {
    return new ParentIdComparator();
  }

  @Override
  public Object formatRaw( Object value ) {
    // The value is cast to String, so a non-String value throws ClassCastException here.
    return normalizeValue( (String)value );
  }

  @Override
  public Object extractRaw( DriveEntry entry ) {
    return getParentId( entry );
  }

  /**
   * Orders by type sort order, then name, then last-modified time, then ID. Two entries compare as
   * equal only when their IDs are equal too.
   */
  private static class ParentIdComparator implements Comparator {

    private Collator collator;

    /**
     * The collator uses the locale bound to the thread that creates this comparator, so the sort
     * follows that request's client locale.
     */
    public ParentIdComparator() {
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
      a = collator.compare( e.getName().toUpperCase(), f.getName().toUpperCase() );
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

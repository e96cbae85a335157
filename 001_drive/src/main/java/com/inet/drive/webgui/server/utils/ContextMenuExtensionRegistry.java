package com.inet.drive.webgui.server.utils;

import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.plugin.ServerPluginManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * EXTENSION-POINT:
 * Helper class for sorting context menu extensions
 */
public class ContextMenuExtensionRegistry {

  /**
   * Null until sortExtensions() has run, and getExtensions() returns it as it stands.
   */
  private static List<ContextMenuExtension> extensions;

  /**
   * Sort the extensions list by priority and action key
   */
  public static void sortExtensions() {

    // Reloaded on every call. Collections.sort then sorts the returned list in place.
    extensions = ServerPluginManager.getInstance().get( ContextMenuExtension.class );

    Collections.sort( extensions, new Comparator<ContextMenuExtension>() {

      private int compareExtensions( ContextMenuExtension o1, ContextMenuExtension o2 ) {
        // Sorted by ascending priority, then by action key. For example, priority 10 comes before
        // 20, and for equal priority "copy" comes before "delete".
        int compare = Integer.compare( o1.getPriority(), o2.getPriority() );
        if( compare != 0 ) {
          return compare;
        }
        return o1.getActionKey().compareTo( o2.getActionKey() );
      }

      @Override
      public int compare( ContextMenuExtension o1, ContextMenuExtension o2 ) {
        return compareExtensions( o1, o2 );
      }
    } );
  }

  /**
   * Get the sorted list of extensions
   *
   * @return List of context menu extensions
   */
  public static List<ContextMenuExtension> getExtensions() {
    return extensions;
  }
}

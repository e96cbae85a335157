package com.inet.drive.webgui.pluginapi;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DriveEntry;
import com.inet.plugin.NamedExtension;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension to add custom items to context menu of an DriveEntry
 */
@InternalApi
public interface ContextMenuExtension extends NamedExtension {

    /**
     * How an extension is added to the context menu of an entry
     */
    @InternalApi
    public enum AddType {
            /**
             * this extension has nothing for this entry
             */
            none,
            /**
             * add to context menu
             */
            normal,
            /**
             * add to context menu and show as default entry
             */
            defaultAction;
        /**
         * get typ based of boolean add
         *
         * @param add true, if the extension should be added
         * @return typ
         */
        public static AddType from(boolean add) {
            // This never yields defaultAction. An extension that wants to be the default action
            // must return it directly from addForEntry.
            return add ? normal : none;
        }
    }

    /**
     * @return the action key
     */
    String getActionKey();

    /**
     * @param driveEntry to check for
     * @return how the extension is added for the entry
     */
    AddType addForEntry(@Nonnull DriveEntry driveEntry);

    /**
     * Defines if this extension supports a selection of multiple entries.
     *
     * @param driveEntryOfCall the entry for which the context menu is shown
     * @return true, if the extension can be used with multiple entries
     */
    boolean addForMultiSelection(@Nullable DriveEntry driveEntryOfCall);

    /**
     *
     * @return priority
     */
    int getPriority();

    /**
     *
     * @param driveEntry of context menu
     * @return list of permission IDs that are implicitly granted when this context menu item is used on the entry,
     *         or null
     */
    @Nullable List<String> getImplicitPermissions(@Nonnull DriveEntry driveEntry);
}

/*
 * Offers the remove-share entry in the context menu for share IDs that have an anonymous link, the
 * exact opposite case to ShareHideContextMenu.
 */
package com.inet.drive.webgui.server.actions.share;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension.AddType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Context menu entry that removes a share
 */
public class ShareRemoveContextMenu extends AbstractContextMenuExtension {

    /**
     * Creates new extension
     */
    public ShareRemoveContextMenu() {
        super("shareRemove", "drive.share.remove", 304);
    }

    @Override
    public AddType addForEntry(@Nonnull DriveEntry entry) {
        if (DriveIDUtils.isShareID(entry.getID())) {
            // For a share ID, an existing anonymous link shows the entry and its absence hides it;
            // any non-share ID gets none.
            return ShareManager.getInstance().getAnonymousLink(entry.getID()) != null ? AddType.normal : AddType.none;
        }
        return AddType.none;
    }

    @Override
    public boolean addForMultiSelection(@Nullable DriveEntry entry) {
        // Multi-selection is allowed only for the entry whose ID is "SharedWithMe"; null gives
        // false.
        return entry != null && "SharedWithMe".equals(entry.getID());
    }

}

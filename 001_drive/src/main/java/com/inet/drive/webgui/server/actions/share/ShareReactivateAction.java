/*
 * Makes a share visible again for the current user, served as drive.share.reactivate through
 * invoke. reactivateShare returns null in every case. It calls showShare only when the user is
 * named directly in the share's permissions or belongs to a group named there. It then sends an
 * ENTRY_DETAILS event carrying the SharedWithMe entry to that user through SessionRegistry.
 */
package com.inet.drive.webgui.server.actions.share;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.drive.webgui.server.events.DriveEventSender;
import com.inet.drive.webgui.server.state.SessionRegistry;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Starts a remote method call to drive.share.reactivate
 */
public class ShareReactivateAction extends ServiceMethod<SingleIDData, Void> {

    /**
     * @param request the servlet request
     * @param response  the servlet response
     * @param data the ID of the shared entry sent by the client
     * @throws IOException IOException on unhandled problems with the servlet response {@link HttpServletResponse#sendError(int)}
     */
    public Void reactivateShare( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                           SingleIDData data ) throws IOException {
        GUID current = UserManager.getInstance().getCurrentUserAccountID();
        // Without a logged-in user the call does nothing.
        if (current == null) {
            return null;
        }
        @Nullable
        String id = data.getId();

        if (id == null) {
            return null;
        }
        ShareManager sm = ShareManager.getInstance();
        // An ID with no share data also ends quietly.
        @Nullable ShareData share = sm.getShareData(id);
        if (share == null) {
            return null;
        }
        // The IDs of all groups the user belongs to, built once for the membership test below.
        Set<GUID> groupIDs = UserGroupManager.getInstance().getGroupsForUser(current).stream().map(ug -> ug.getID()).collect(Collectors.toSet());
        // Group permissions are keyed by group ID and user permissions by account ID, and either
        // match is enough. For example, a user not named directly but belonging to a listed group
        // is still reactivated.
        if (share.getPermissions(true).keySet().stream().filter(g -> groupIDs.contains(g)).findAny().isPresent()
                || share.getPermissions(false).containsKey(current)) {
            sm.showShare(id, current);
            // The SharedWithMe entry is resolved and sent only after showShare has run.
            DriveEntry shared = Drive.getInstance().resolve("SharedWithMe");
            SessionRegistry.getInstance().sendToUser(current, DriveEventSender.ENTRY_DETAILS, shared);
        }
        return null;
    }

    @Override
    public String getMethodName() {
        return "drive.share.reactivate";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Void invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, SingleIDData data) throws IOException {
        return reactivateShare( request, response, data );
    }
}

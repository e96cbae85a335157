/*
 * Handles the "drive.upload" call in two modes: a check request, which only collects conflicts
 * from the requested names and folder paths, and a real upload, which reads each file from
 * multipart parts named "attachment0", "attachment1" and so on. Each attachment's path is split
 * into a folder part and a file name. Folder parts go through one PathResolver shared by all
 * attachments, and files go through DriveEntryHelper.resolveConflict. Conflicts are gathered in
 * one response; if any exist, the polling client session is notified and the response is returned,
 * otherwise the session is told that conflict handling is over and null is returned.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.UploadFilesRequest;
import com.inet.drive.webgui.server.data.UploadFilesResponse;
import com.inet.drive.webgui.server.events.ConflictEvent;
import com.inet.drive.webgui.server.state.SessionRegistry;
import com.inet.drive.webgui.server.utils.DriveEntryHelper;
import com.inet.drive.webgui.server.utils.PathResolver;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Handler for the upload method.
 * Receives the meta data of the files
 */
public class UploadFilesHandler extends ServiceMethod<UploadFilesRequest, UploadFilesResponse> {

    @Nullable
    public UploadFilesResponse upload(HttpServletRequest req, HttpServletResponse resp, UploadFilesRequest obj)
      throws IOException {
        List<UploadFilesRequest.AttachmentDescriptionExtended> attachments = obj.getAttachments();
        // An empty or missing list returns null at once, before any drive access or session
        // notification.
        if (attachments == null || attachments.isEmpty()) {
            return null;
        }
        // try to upload the files...
        int index = 0;
        String parentId = obj.getParentId();
        Drive drive = DriveHolder.getDrive();
        drive.getPermissionChecker().hasPermission(parentId, true, "EDITOR");

        // first check if the parent folder is available
        DriveEntry parentFolder = drive.resolve(parentId);
        // An unresolvable parent fails the whole request with a message naming the parent ID.
        if (parentFolder == null) {
            throw new ClientMessageException(
              DrivePlugin.MSG.getMsg("general.error.upload.foldermissing", parentId));
        }
        // Handle the conflict here...
        Map<String, DriveOperationConflictException.RESOLUTION> resolutions = obj.toAPIResolutionsMap();

        UploadFilesResponse result = new UploadFilesResponse();

        PathResolver pathMatcher = new PathResolver(parentFolder, resolutions, obj.getRenameMap());

        Map<String, String> keyToPathMap = obj.getKeyToPathMap();

        for (int i = 0; i < attachments.size(); i++) {
            UploadFilesRequest.AttachmentDescriptionExtended fileDescription = attachments.get(i);
            String key = fileDescription.getName();

            String path = keyToPathMap != null ? keyToPathMap.get(key) : null;
            String fileName = key;
            try {
                // The part counter only advances in upload mode and before any skip below, so the
                // part numbering still follows the attachment order when an attachment is skipped.
                Part attachment = obj.isCheckRequest() ? null : req.getPart("attachment" + index++);
                // The measured part size is preferred; check requests have no parts and use the
                // size the client declared.
                long size = !obj.isCheckRequest() && attachment != null ? attachment.getSize() : fileDescription.getSize();

                // Get the resolution for the path (this folder has this resolution)
                DriveOperationConflictException.RESOLUTION pathResolution = null;
                DriveEntry pathDriveEntry = parentFolder;

                if (path != null) {
                    // For example, "docs/img/a.txt" gives the file name "a.txt" and the folder
                    // path "docs/img".
                    int sep = path.lastIndexOf('/');
                    if (sep >= 0) {
                        fileName = path.substring(sep + 1);
                        path = path.substring(0, sep);
                        if (obj.isCheckRequest()) {
                            // In check mode, a folder conflict is recorded and the file itself is
                            // not checked.
                            DriveOperationConflictException conflict = pathMatcher.checkPathConflict(path);
                            if (conflict != null) {
                                result.addConflicts(conflict);
                                continue;
                            }
                        } else {
                            PathResolver.ResolvedPath resolution = pathMatcher.resolvePath(path);
                            // With no resolved folder, the file is left out of both the upload and
                            // the key mapping.
                            if (resolution == null) {
                                continue;
                            }
                            pathResolution = resolution.getResolution();
                            pathDriveEntry = resolution.getEntry();
                        }
                    } else {
                        // A path without a slash is only a file name and stays in the parent
                        // folder.
                        fileName = path;
                    }
                }

                // An effectively final copy is needed for use inside the lambda below.
                final DriveOperationConflictException.RESOLUTION pathResolution2 = pathResolution;
                // A resolution from the folder path overrides the per-key resolution for every
                // file under it. Check requests pass no content supplier.
                String uploadedKey = DriveEntryHelper.resolveConflict(
                        pathDriveEntry,
                        fileName,
                        obj.isCheckRequest() || attachment == null ? null : () -> attachment.getInputStream(),
                        size,
                        key2 -> pathResolution2 != null ? pathResolution2 : resolutions.get(key2),
                        result);

                if (uploadedKey != null) {
                    // The stored key is mapped to the attachment's position in the request list.
                    result.addMapping(uploadedKey, i);
                }
            } catch (Throwable th) {
                DrivePlugin.LOGGER.debug(th);
                String msg = th.getMessage() != null ? (" " + th.getMessage()) : "";
                // Any failure aborts the remaining attachments and reports the file name together
                // with the cause's message, if it has one.
                throw new ClientMessageException(
                        DrivePlugin.MSG.getMsg("general.error.upload.parterror", fileName, msg));
            }
        }

        // conflicts occurred? => inform client
        SessionRegistry.ClientSession clientSession = SessionRegistry.getInstance().getSession(obj.getPollingID());
        if (result.hasConflicts()) {
            if (clientSession != null) {
                clientSession.onConflict(result);
            }
            result.setRenameMap(pathMatcher.getRenameMap());
            return result;
        }
        // waiting for the conflict resolution is concluded, inform client that it is done
        if (clientSession != null) {
            // A null event signals the waiting client that conflict resolution has finished.
            clientSession.onConflict((ConflictEvent) null);
        }
        return null;
    }

    @Override
    public String getMethodName() {
        return "drive.upload";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public UploadFilesResponse invoke(HttpServletRequest req, HttpServletResponse resp, UploadFilesRequest obj) throws IOException {
        return upload(req, resp, obj);
    }

}

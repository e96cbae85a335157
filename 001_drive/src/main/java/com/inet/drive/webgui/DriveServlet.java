/*
 * Serves the Drive Angular application under "/drive" and routes its client calls to the service
 * methods registered in the constructor. handleGet builds the module metadata and renders the HTML
 * shell page with PWA support. service first checks for permanent share links of the form
 * "/entry/s_...". For a valid anonymous link, it logs in a temporary user when nobody is logged in
 * and records the share as shown for that user. Every request, link or not, then continues to the
 * base servlet.
 */
package com.inet.drive.webgui;

import com.inet.authentication.base.LoginManager;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.drive.webgui.server.actions.permissions.PermissionsMethod;
import com.inet.drive.webgui.server.actions.permissions.SetPermissionsMethod;
import com.inet.drive.webgui.server.actions.share.ShareCreateMethod;
import com.inet.drive.webgui.server.actions.share.ShareDialogAction;
import com.inet.drive.webgui.server.actions.share.ShareReactivateAction;
import com.inet.drive.webgui.server.actions.share.ShareRemoveAction;
import com.inet.drive.webgui.server.handler.CheckMountName;
import com.inet.drive.webgui.server.handler.CheckPassword;
import com.inet.drive.webgui.server.handler.CreateFolder2;
import com.inet.drive.webgui.server.handler.CreateLink;
import com.inet.drive.webgui.server.handler.CreateMount;
import com.inet.drive.webgui.server.handler.DeleteEntryMethod;
import com.inet.drive.webgui.server.handler.DeleteMountMethod;
import com.inet.drive.webgui.server.handler.DownloadMethod;
import com.inet.drive.webgui.server.handler.DownloadMultiMethod;
import com.inet.drive.webgui.server.handler.DetailsTemplateMethod;
import com.inet.drive.webgui.server.handler.FolderImageMethod;
import com.inet.drive.webgui.server.handler.ListMountConnectionsMethod;
import com.inet.drive.webgui.server.handler.LoadSuggestionsMethod;
import com.inet.drive.webgui.server.handler.MountConnectUrlMethod;
import com.inet.drive.webgui.server.handler.MountDetailsMethod;
import com.inet.drive.webgui.server.handler.MoveCopyEntries;
import com.inet.drive.webgui.server.handler.ProviderIconMethod;
import com.inet.drive.webgui.server.handler.RenameEntryMethod;
import com.inet.drive.webgui.server.handler.ThumbnailMethod;
import com.inet.drive.webgui.server.handler.UploadFilesHandler;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Servlet of the Drive Angular application.
 */
public class DriveServlet extends AngularApplicationServlet {

    /**
     * Creates the servlet and registers its service methods.
     */
    public DriveServlet() {
        // The base path must match the module's path so that the module's page and its service
        // calls reach this servlet.
        super("/drive");
        // Registered twice with opposite flags; each flag value yields a separate service method,
        // so removing either call drops one of the two operations.
        addServiceMethod(new MoveCopyEntries(false));
        addServiceMethod(new MoveCopyEntries(true));
        addServiceMethod(new CreateFolder2());
        addServiceMethod(new CreateLink());
        addServiceMethod(new CreateMount());
        addServiceMethod(new CheckMountName());
        addServiceMethod(new CheckPassword());
        addServiceMethod(new DeleteEntryMethod());
        addServiceMethod(new DeleteMountMethod());
        addServiceMethod(new DownloadMethod());
        addServiceMethod(new DownloadMultiMethod());
        addServiceMethod(new DetailsTemplateMethod());
        addServiceMethod(new FolderImageMethod());
        addServiceMethod(new MountConnectUrlMethod());
        addServiceMethod(new MountDetailsMethod());
        addServiceMethod(new ProviderIconMethod());
        addServiceMethod(new ThumbnailMethod());
        addServiceMethod(new ListMountConnectionsMethod());
        addServiceMethod(new LoadSuggestionsMethod());
        addServiceMethod(new RenameEntryMethod());
        addServiceMethod(new UploadFilesHandler());
        addServiceMethod(new ShareDialogAction());
        addServiceMethod(new ShareCreateMethod());
        addServiceMethod(new ShareRemoveAction());
        addServiceMethod(new ShareReactivateAction());
        addServiceMethod(new PermissionsMethod());
        addServiceMethod(new SetPermissionsMethod());
    }

    /**
     * Add additional meta data to the module
     */
    @Override
    public void handleGet(HttpServletRequest request, HttpServletResponse response, String path,
                             HashMap<String, String> pathProperties)
            throws IOException {
        // The HTML shell is resolved relative to this class's package, under "client/drive.html".
        ModuleMetaData moduleMetaData = new ModuleMetaData(getPath(), getClass().getResource("client/drive.html"));
        // Localized with the client locale bound to the current thread, so the title follows the
        // requesting browser's language.
        moduleMetaData.setName(DrivePlugin.MSG.getMsg(ClientLocale.getThreadLocale(), "module.id"));
        moduleMetaData.setPWAEnabled(true);
        moduleMetaData.setShowPwaPrompt(true);
        // The client script is added to the template next to the HTML shell.
        moduleMetaData.addJsPath("drive.js");
        AngularContentService.serveTemplate(request, response, null, moduleMetaData);
    }

    /**
     * special handling for entries shared as permanent link should show the angular module
     *
     * @param req  request
     * @param resp response
     * @throws ServletException error
     * @throws IOException      error
     */
    @Override
    public void service(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp)
            throws ServletException, IOException {
        // getPathInfo is null for a request to the servlet root, so the null check is needed
        // before parsing.
        String requestPath = req.getPathInfo();
        // The prefix test is case-insensitive: "/Entry/S_abc/doc.txt" matches.
        if (requestPath != null && requestPath.toLowerCase().startsWith("/entry/s_")) {
            // Takes the first segment after "/entry/": "/entry/s_abc/sub/file" gives "s_abc". Any
            // deeper path is ignored for the share lookup.
            String sharedID = requestPath.substring("/entry/".length()).split("/")[0];
            @Nullable UserAccount user = UserManager.getInstance().getCurrentUserAccount();
            // The segment is reduced to its shared root ID and prefixed again with a lowercase
            // "s_", so later lookups use one form whatever case the URL had.
            sharedID = "s_" + DriveIDUtils.getSharedRootID(sharedID);
            // Invalid or non-anonymous links skip the login step; the request still reaches the
            // base servlet below.
            if (ShareManager.getInstance().isValidAnonymousLink(sharedID)) {
                GUID idUser = null;
                if (user == null) {
                    // getSession() creates a session if none exists; its ID becomes the temporary
                    // user's key. A fresh GUID is used if the ID is null.
                    String sessionId = req.getSession().getId();
                    // The temporary user gets a localized display name and the Drive permission,
                    // which the module requires before it opens.
                    idUser = LoginManager.loginTempUser(req, resp, sessionId != null ? sessionId : GUID.generateNew().toString(), DrivePlugin.MSG_SERVER.getMsg("drive.sharing.anonymousUser"), DrivePermission.DRIVE_PERMISSION);
                } else {
                    // A user who is already logged in keeps their own identity, so no temporary
                    // account is created.
                    idUser = user.getID();
                }
                // Registers the share for the resolved user before the Angular page loads, so the
                // client can show the shared entry.
                ShareManager.getInstance().showShare(sharedID, idUser);
            }
        }

        // Always reached, so a share link still gets the normal Angular page after the share has
        // been prepared.
        super.service(req, resp);
    }

}

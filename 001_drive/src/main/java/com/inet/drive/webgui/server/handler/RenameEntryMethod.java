/*
 * Renames a drive entry by setting its NAME metadata, after first looking in the parent folder for
 * a different entry that already has the new name. Name clashes and rename conflicts come back as
 * a message inside SingleStringData, and success returns null. An unresolvable id throws
 * ClientMessageException instead.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.RenameEntryRequest;
import com.inet.drive.webgui.server.data.SingleStringData;
import com.inet.drive.webgui.server.utils.DriveEntryHelper;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccountScope;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Rename a single entry.
 *
 * @see RenameEntryRequest
 * @see SingleStringData
 */
public class RenameEntryMethod extends ServiceMethod<RenameEntryRequest, SingleStringData> {

    /**
     * Return a response for rename request.
     *
     * @param request HttpServlet request
     * @param response HttpServlet response
     * @param renameRequest entry to rename
     * @return null on success, otherwise the error message
     * @throws IOException if the response could not be build
     */
    public SingleStringData renameEntry( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull RenameEntryRequest renameRequest ) throws IOException {
        // An id that does not resolve leads to the targetMissing ClientMessageException at the end
        // of the method.
        DriveEntry entryForRename = DriveHolder.getDrive().resolve( renameRequest.getId() );
        if( entryForRename != null ) {

            Folder parentFolder = entryForRename.getParent().getFeature( Folder.class );
            String newName = renameRequest.getName();
            // Only the duplicate lookup runs inside the privileged UserAccountScope.
            // Try-with-resources closes the scope before setMetaData is called.
            try( UserAccountScope privileged = UserAccountScope.createPrivileged() ) {
                DriveEntry targetEntry = DriveEntryHelper.findChildByName( parentFolder, newName );
                // Finding the entry itself, for example when it is renamed to its current name, is
                // not treated as a clash.
                if( targetEntry != null && !targetEntry.getID().equals( renameRequest.getId() ) ) {
                    // another entry with the new name already exists
                    String type = entryForRename.hasFeature( Folder.class ) ? "folder" : "file";
                    String targetType = targetEntry.hasFeature( Folder.class ) ? "folder" : "file";
                    // The key combines both kinds. For example, renaming a folder to the name of
                    // an existing file uses "general.error.rename.exists.folder.file", with the
                    // old and new names as arguments.
                    return new SingleStringData( DrivePlugin.MSG.getMsg( "general.error.rename.exists." + type + "." + targetType, entryForRename.getName(), newName ) );
                }
            }
            try {
                entryForRename.getFeature( MetaData.class ).setMetaData( MetaData.NAME, newName );
            } catch( DriveOperationConflictException e ) {
                StringBuilder single = new StringBuilder();
                if( e.getMessage() != null ) {
                    single.append( e.getMessage() );
                } else {
                    for( DriveOperationConflictException.SingleEntryConflict conflict : e.getConflicts() ) {
                        single.append( DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.conflict." + conflict.getConflict() ) );
                    }
                }
                return new SingleStringData( single.toString() );
            }
        } else {
            throw new ClientMessageException( DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.error.targetMissing" ) );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "drive.renameEntry";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SingleStringData invoke( HttpServletRequest request, HttpServletResponse response, RenameEntryRequest input ) throws IOException {
        return renameEntry( request, response, input );
    }
}

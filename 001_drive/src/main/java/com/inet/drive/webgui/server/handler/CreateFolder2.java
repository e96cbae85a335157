/*
 * Creates a named child folder under a parent entry that is resolved by ID. A missing parent is
 * thrown as a client error. A naming conflict is turned into a message string and returned as
 * data, not thrown. The method returns null when the folder was created without conflict.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.CreateFolderRequest;
import com.inet.drive.webgui.server.data.SingleStringData;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Service method "drive.createfolder". Creates a new folder refered to by the given parent id and the given name of the new entry.
 */
public class CreateFolder2 extends ServiceMethod<CreateFolderRequest, SingleStringData> {

  @Override
  public SingleStringData invoke(HttpServletRequest req, HttpServletResponse res, CreateFolderRequest createFolderRequest) throws IOException {
    return createFolder(req, res, createFolderRequest);
  }

  private SingleStringData createFolder(HttpServletRequest req, HttpServletResponse res, CreateFolderRequest request) throws IOException {
    // The parent is resolved through DriveHolder, not through Drive.getInstance() as in the other
    // handlers.
    DriveEntry parent = DriveHolder.getDrive().resolve(request.getParentId());
    String name = request.getName();
    if (parent == null) {
      throw new ClientMessageException(DrivePlugin.MSG.getMsg("general.error.parentmissing", name, request.getParentId()));
    }
    Folder folder = parent.getFeature(DriveEntry.FOLDER);
    try {
      // The created child is not used; success is signalled only by the null return below.
      folder.createChild(name);
    } catch (DriveOperationConflictException e) {
      // Every branch returns, so the loop body runs at most once. An empty conflict list falls
      // through to the null success return.
      for (DriveOperationConflictException.SingleEntryConflict conflict : e.getConflicts()) { // only the first conflict is reported
        // A message carried by the exception takes precedence over any message chosen by conflict
        // type.
        if (e.getMessage() != null) {
          // a message from backend should show
          return new SingleStringData(e.getMessage());
        } else if (conflict.getConflict() == DriveOperationConflictException.CONFLICT.invalidName) {
          return new SingleStringData(DrivePlugin.MSG_CLIENT.getMsg("drive.gui.conflict.invalidName", name));
        } else if (conflict.getConflict() == DriveOperationConflictException.CONFLICT.alreadyExistsFolder) {
          return new SingleStringData(DrivePlugin.MSG.getMsg("general.error.create.exists", name));
        } else {
          // Conflict types without their own message key are logged at info level and reported
          // with the conflict's own text.
          DrivePlugin.LOGGER.info("Invalid Create Folder operation. " + e);
          return new SingleStringData(conflict.toMessage());
        }
      }
    }
    // no conflict reported
    return null;
  }

  @Override
  public String getMethodName() {
    return "drive.createfolder";
  }

  @Override
  public short getMethodType() {
    return 1;
  }
}

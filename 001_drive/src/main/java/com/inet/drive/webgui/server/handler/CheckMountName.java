/*
 * Answers whether a mount name is free by asking the drive root folder for a name conflict. When
 * the conflict check throws, the ID of the clashing entry is returned. An empty result means the
 * name is free, or that no name was sent.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.server.persistence.DrivePersistenceUtils;
import com.inet.drive.webgui.server.data.IDandName;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Server endpoint method <code>drive.mount.checkname</code> to check whether a mount name is already taken.
 */
public class CheckMountName extends ServiceMethod<IDandName, SingleIDData> {

  @Override
  public SingleIDData invoke(HttpServletRequest req, HttpServletResponse res, IDandName idName) throws IOException {
    return checkName(req, res, idName);
  }

  private SingleIDData checkName(HttpServletRequest req, HttpServletResponse res, IDandName idName) throws IOException {
    // A missing name is not checked at all and gives the same empty answer as a free name.
    if (idName.getName()==null) {
      return new SingleIDData();
    }

    // check the name and report the ID of a conflicting entry
    try {
      DrivePersistenceUtils.getDriveRootFolder().checkNameConflict(idName.getName(), false, idName.getId(), false);
    } catch (DriveOperationConflictException e) {
      // Only the first reported conflict is used.
      DriveOperationConflictException.SingleEntryConflict conflict = e.getConflicts().get(0);
      // Returning the existing entry's ID lets the caller see which entry holds the name.
      return new SingleIDData(conflict.getExistingEntryID());
    }

    return new SingleIDData(); // no conflict
  }

  @Override
  public String getMethodName() {
    return "drive.mount.checkname";
  }

  @Override
  public short getMethodType() {
    return 1;
  }
}

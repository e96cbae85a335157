/*
 * Creates a link entry inside a folder that points at another drive entry, and returns the new
 * entry's ID. The checks run in a fixed order: the parent exists, the parent is a folder, no child
 * already has the name, the parent supports links, and the target exists. The first check that
 * fails throws a client message, and nothing is created.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.LinkFeature;
import com.inet.drive.webgui.server.data.CreateLinkRequest;
import com.inet.drive.webgui.server.data.SingleStringData;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class CreateLink extends ServiceMethod<CreateLinkRequest, SingleStringData> {

  @Override
  public SingleStringData invoke(HttpServletRequest req, HttpServletResponse res, CreateLinkRequest link) throws IOException {
    return createLink(req, res, link);
  }

  private SingleStringData createLink(HttpServletRequest req, HttpServletResponse res, CreateLinkRequest link) throws IOException {
    String parent = link.getParentId();
    DriveEntry parentEntry = Drive.getInstance().resolve(parent);
    if (parentEntry == null) {
      throw new ClientMessageException(DrivePlugin.MSG.getMsg("link.error.noparent"));
    }
    if (!parentEntry.hasFeature(Folder.class)) {
      throw new ClientMessageException(DrivePlugin.MSG.getMsg("link.error.parentnotfolder"));
    }
    String name = link.getLinkName();
    // Names are compared with String.equals, so the test is exact and case-sensitive. For example,
    // "Report" does not clash with "report".
    if (parentEntry.getFeature(Folder.class).getChildren().stream().filter(e -> name.equals(e.getName())).findAny().isPresent()) {
      throw new ClientMessageException(DrivePlugin.MSG.getMsg("link.error.duplicate", name, parentEntry.getName()));
    }
    // Because the duplicate test comes first, a name clash in a folder that also lacks link
    // support is reported as a duplicate.
    if (!parentEntry.hasFeature(LinkFeature.class)) {
      throw new ClientMessageException(DrivePlugin.MSG.getMsg("link.error.mountnotallowed"));
    }
    LinkFeature linkFeature = parentEntry.getFeature(LinkFeature.class);
    DriveEntry targetEntry = Drive.getInstance().resolve(link.getTargetId());
    if (targetEntry == null) {
      throw new ClientMessageException(DrivePlugin.MSG.getMsg("link.error.targetnotfound"));
    }
    DriveEntry child = linkFeature.createLink(name, targetEntry);
    // The response carries the ID of the link entry, not the ID of the target.
    return new SingleStringData(child.getID());
  }

  @Override
  public String getMethodName() {
    return "drive.link.create";
  }

  @Override
  public short getMethodType() {
    return 1;
  }
}

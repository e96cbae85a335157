/*
 * Saves a mount description, either creating a new one or updating an existing one. The submitted
 * provider config has its password resolved first. An existing mount then has its whole config
 * replaced, with care taken over the stored refresh token. Returns the mount's ID as a string.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.webgui.pluginapi.MountUIHelper;
import com.inet.drive.webgui.server.data.MountDescriptionData;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

/**
 * Server endpoint method <code>drive.mount.create</code> to create or save a mount
 */
public class CreateMount extends ServiceMethod<MountDescriptionData, SingleIDData> {

  @Override
  public SingleIDData invoke(HttpServletRequest req, HttpServletResponse res, MountDescriptionData description) throws IOException {
    return saveMount(req, res, description);
  }

  private SingleIDData saveMount(HttpServletRequest req, HttpServletResponse res, MountDescriptionData description) throws IOException {
    MountManager manager = MountManager.getInstance();
    // A request without an ID, or with an ID the manager does not know, leads to the create
    // branch.
    MountDescription desc = description.getId() != null ? manager.getMountDescription(description.getId()) : null;
    Map<String, String> config = description.getMountConfig();
    // The call's result is not used, so only its effect on the config map counts.
    MountUIHelper.resolvePassword(config);
    if (desc == null) {
      // The new mount is registered under the current user's account ID.
      desc = manager.addMountDescription(description.getProvider(), config, UserManager.getInstance().getCurrentUserAccountID(), description.getName());
    } else {
      Map<String, String> current = desc.getProviderConfig();
      String refreshToken = current.get("refreshToken");
      // The submitted config replaces the stored one completely. For example, stored
      // {refreshToken=r1} with no token in the request keeps r1; without this step the token would
      // be lost.
      if(refreshToken != null && description.getToken() == null) {
        // keep the stored refresh token
        config.put("refreshToken", refreshToken);
      }
      desc.setProviderConfig(config);
      // The name is only written when it differs from the stored one.
      if (!desc.getName().equals(description.getName())) {
        desc.setName(description.getName());
      }

      // A new token is applied after the config is set: the stored config is read back, the token
      // is put in, and the config is set again.
      if(description.getToken() != null) {
        // store the new refresh token
        Map<String, String> providerConfig = desc.getProviderConfig();
        providerConfig.put("refreshToken", description.getToken());
        desc.setProviderConfig(providerConfig);
      }
    }
    return new SingleIDData(desc.getID().toString());
  }

  @Override
  public String getMethodName() {
    return "drive.mount.create";
  }

  @Override
  public short getMethodType() {
    return 1;
  }
}

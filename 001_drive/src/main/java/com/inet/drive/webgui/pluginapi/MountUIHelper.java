package com.inet.drive.webgui.pluginapi;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Helper methods for mounts that are used in the WebGUI
 *
 */
@InternalApi
public class MountUIHelper {

    /**
     * Since no password is allowed to leave the server, we have to put a magic string where the password
     * would be to get complete provider configuration. We still need to add the id of the mount so that we can resolve it again
     * without sending the password over the network.
     *
     * @see #resolvePassword(Map)
     * @param md the description to mock
     * @return the mocked provider properties
     */
    @Nonnull
    @SuppressFBWarnings(value = "HARD_CODE_PASSWORD",
                        justification = "This password is a placeholder to not send the original password to the UI")
    public static Map<String, String> mockPasswordForUI(@Nonnull MountDescription md) {
        // Works on a copy so that the placeholder never changes the stored provider config of the
        // mount.
        @Nonnull
        Map<String, String> config = new HashMap(md.getProviderConfig());
        // A config without a password is returned unchanged, and no mount ID is added.
        if (config.get("password") != null) {
            config.put("password", "THIS_CONNECTION_HAS_A_PASSWORD");
            // resolvePassword uses this ID to look up the real password when the config comes back
            // from the UI.
            config.put("mountDescriptionID", md.getID().toString());
        }
        return config;
    }

    /**
     * Resolves config provider settings which has been created with {@link #mockPasswordForUI(MountDescription)}.
     * If the value of "password" is not the magic string, it will be encoded.
     *
     * @param properties the config to resolve
     */
    @SuppressFBWarnings(value = "HARD_CODE_PASSWORD",
                        justification = "This password is a placeholder to not send the original password to the UI")
    public static void resolvePassword(Map<String, String> properties) {
        String password = properties.get("password");
        if (password == null) {
            return;
        }
        // If the placeholder comes back unchanged, the user did not enter a new password, so the
        // stored one is reused.
        if ("THIS_CONNECTION_HAS_A_PASSWORD".equals(password)) {
            String mountDescriptionID = properties.get("mountDescriptionID");
            if (mountDescriptionID != null) {
                // There is a mock password and we still have a reference to the mount
                // so get the password
                @Nullable
                MountDescription description = MountManager.getInstance().getMountDescription(GUID.valueOf(mountDescriptionID));
                if (description != null) {
                    // The stored password is taken as it is, without going through encodePassword
                    // again.
                    password = description.getProviderConfig().get("password");
                    properties.put("password", password);
                } else {
                    // If the mount no longer exists, the placeholder is removed instead of being
                    // kept as a password.
                    properties.remove("password");
                }
            } else {
                DrivePlugin.LOGGER.debug("Missing reference to existing mount configuration. The password used for the mount may be incorrect");
                properties.remove("password");
            }
        } else {
            try {
                // Any other value is treated as a newly entered password and is encoded before it
                // is stored.
                properties.put("password", Encryption.encodePassword(password));
            } catch (IOException e) {
                // if the password cannot be encoded, keep it unencoded
                DrivePlugin.LOGGER.debug(e);
                properties.put("password", password);
            }
        }
    }
}

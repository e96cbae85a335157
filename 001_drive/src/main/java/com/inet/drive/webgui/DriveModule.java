/*
 * Describes the Drive application as a module of the Angular web GUI. The module answers at
 * "/drive", takes its name and description from the plugin message bundle, and picks a bundled
 * icon by requested size. Only authenticated users holding the Drive permission can use it, and
 * the "drive" feature license key gates it. It also declares three per-user string settings (list
 * layout, list sorting, client settings).
 */
package com.inet.drive.webgui;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DrivePermission;
import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;
import com.inet.usersandgroups.api.UserField;

import java.net.URL;

/**
 * Module description for Drive
 */
public class DriveModule extends AngularModule {

    /**
     * The list layout setting
     */
    public final static UserField<String> listLayoutField = new UserField<String>("drivelistlayout") {
        // Returning false keeps changes to this per-user setting out of the value-change log; the
        // two fields below do the same.
        @Override
        public boolean isValueChangeLoggable() {
            return false;
        }
    };

    /**
     * The list sorting setting
     */
    public final static UserField<String> listSortingField = new UserField<String>("drivelistsorting") {
        @Override
        public boolean isValueChangeLoggable() {
            return false;
        }
    };

    /**
     * The client settings
     */
    public final static UserField<String> clientSettingsField = new UserField<String>("driveclientsettings") {
        @Override
        public boolean isValueChangeLoggable() {
            return false;
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // Looked up without an explicit locale, unlike the servlet's page title, which uses the
        // request thread's client locale.
        return DrivePlugin.MSG.getMsg("module.id");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath() {
        return "/drive";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return DrivePlugin.MSG.getMsg("plugin.description");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIconUrl() {
        // getResource yields null when the image is not on the classpath, so null is returned
        // instead of throwing.
        URL url = getClass().getResource("/com/inet/drive/structure/drive_48.png");
        return url != null ? url.getPath() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getBigIconUrl(int size) {
        // Picks the smallest bundled icon that is at least the requested size: 40 gives the 48
        // image and 200 gives the 256 image. Any size of 32 or less, including zero or negative,
        // gives 32, and anything above 256 falls through to 512.
        if (size <= 32) {
            return getClass().getResource("/com/inet/drive/structure/drive_32.png");
        }
        if (size <= 48) {
            return getClass().getResource("/com/inet/drive/structure/drive_48.png");
        }
        if (size <= 64) {
            return getClass().getResource("/com/inet/drive/structure/drive_64.png");
        }
        if (size <= 96) {
            return getClass().getResource("/com/inet/drive/structure/drive_96.png");
        }
        if (size <= 128) {
            return getClass().getResource("/com/inet/drive/structure/drive_128.png");
        }
        if (size <= 256) {
            return getClass().getResource("/com/inet/drive/structure/drive_256.png");
        }

        return getClass().getResource("/com/inet/drive/structure/drive_512.png");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInternal() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Permission getRequiredPermission() {
        // Users without this permission cannot open the module; the servlet grants the same
        // permission to anonymous share users so they pass this check.
        return DrivePermission.DRIVE_PERMISSION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean authenticationRequired() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColor() {
        return "#5809E3";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFeatureLicenseKey() {
        // Ties the module to the "drive" feature of the license.
        return "drive";
    }
}

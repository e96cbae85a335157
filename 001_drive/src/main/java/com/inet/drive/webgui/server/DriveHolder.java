package com.inet.drive.webgui.server;

import com.inet.drive.api.Drive;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holder of the current drive.
 */
public class DriveHolder {

    /**
     * Null means no drive was set here; read it only through getDrive, which then uses the global
     * instance.
     */
    @Nullable
    private static Drive drive;

    /**
     * @return current drive instance, falls back to the global drive instance if none is set
     */
    public static @Nonnull Drive getDrive() {
        return drive != null ? drive : Drive.getInstance();
    }
}

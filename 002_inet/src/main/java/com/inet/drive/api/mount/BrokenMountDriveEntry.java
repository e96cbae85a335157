/*
 * Represents a mount that failed to resolve: MountDescription.resolve returns it when a provider
 * other than the internal or sharing one throws. It keeps the Throwable, shows the user-friendly
 * message for it as its name, reports that it does not exist, offers no features and ignores
 * deletion.
 */
package com.inet.drive.api.mount;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.lib.util.StringFunctions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Instance that represents a broken DriveEntry. Its name is the error message of the failure.
 */
@InternalApi
public class BrokenMountDriveEntry implements DriveEntry {

    /**
     * ExtensionName and ID of the BrokenMountDriveEntry
     */
    public static final String EXTENSION_NAME = "broken";

    /**
     * Set once by the constructor; getName derives the displayed text from it and getTh exposes
     * it.
     */
    private Throwable error;

    private DriveEntry parent;

    /**
     * Return a underlying Throwable
     *
     * @return Throwable
     */
    public Throwable getTh() {
        return error;
    }

    /**
     * Instance Constructor
     *
     * @param error  Throwable
     */
    public BrokenMountDriveEntry(Throwable error) {
        this.error = error;
    }

    @Override
    public @Nonnull
    String getPath() {
        return "";
    }

    @Override
    public @Nonnull
    String getExtensionName() {
        return EXTENSION_NAME;
    }

    @Override
    public @Nonnull
    String getName() {
        // Computed on each call from the stored error, so the name always matches the wrapped
        // failure.
        return StringFunctions.getUserFriendlyErrorMessage(error);
    }

    @Override
    public @Nonnull
    String getID() {
        // Every broken entry returns the same constant ID, so IDs cannot tell two failed mounts
        // apart.
        return EXTENSION_NAME;
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public boolean exists() {
        // Returning false lets callers treat the entry as absent while still showing its error
        // name.
        return false;
    }

    @Override
    public boolean hasFeature(@Nonnull Class<? extends DriveFeature> driveFeature) {
        return false;
    }

    @Override
    public @Nullable
    <T extends DriveFeature> T getFeature(@Nonnull Class<T> driveFeature) {
        return null;
    }

    @Override
    public @Nullable DriveEntry getParent() {
        return parent;
    }

    /**
     * Nothing is removed and the listener is never notified, since no stored data lies behind this
     * entry.
     */
    @Override
    public void delete(OperationProgressListener p) {
    }

}

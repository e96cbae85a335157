package com.inet.drive.api.mount;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.lib.util.StringFunctions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A special implementation for {@link DriveEntry} to wrap {@link Throwable} from resolving a {@link MountDescription}
 * entry when it cuts in error.
 */
@InternalApi
public class BrokenMountDriveEntry implements DriveEntry {

    /**
     * Extension for a broken connection
     */
    public static final String EXTENSION_NAME = "broken";

    /**
     * The resolving error this entry stands for; getName derives the displayed name from it.
     */
    private Throwable        throwable;

    /**
     * Never assigned in this class, so getParent always returns null.
     */
    private DriveEntry parent;

    public Throwable getTh() {
        return throwable;
    }


    /**
     * Create a new instance with a {@link Throwable}
     *
     * @param th throwable to wrap the resolving error
     */
    public BrokenMountDriveEntry( Throwable th ) {
        this.throwable = th;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable DriveEntry getParent() {
        return parent;
    }

    /**
     * This method is not supported
     */
    @Override
    public void delete(OperationProgressListener progress) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getPath() {
        // A broken entry has no location in any storage, so its path is empty.
        return "";
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getExtensionName() {
        return EXTENSION_NAME;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getName() {
        // The name carries the user-friendly error text, so the failure shows where the mounted
        // entry would appear.
        return StringFunctions.getUserFriendlyErrorMessage(throwable);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getID() {
        // Every broken entry shares this fixed ID, so it cannot tell two broken mounts apart.
        return "broken";
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public long getLastModified() {
        return 0;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists() {
        // Reports itself as missing and without features, so callers cannot use it as a real
        // entry.
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasFeature( @Nonnull Class<? extends DriveFeature> featureType ) {
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends DriveFeature> @Nullable T getFeature( @Nonnull Class<T> featureType ) {
        return null;
    }

}

package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Version of a {@link DriveFeature} which provides information about the capabilities of the drive entry.
 * <p>
 * This feature is an internal API and might be changed in future releases.
 * </p>
 */
@InternalApi
public interface Capabilities extends DriveFeature
{

    /**
     * {@inheritDoc}
     */
    @Override
    default @Nonnull String getExtensionName()
    {
        // This string is the name under which the capabilities feature is known as a named
        // extension. Every feature interface here returns its own fixed, distinct name.
        // Implementations inherit it unless they override it, so changing the literal changes the
        // name for all of them together.
        return "capabilities";
    }

    /**
     * Check if this entry can be read.
     *
     * @return true if this entry can be read
     */
    boolean canReadContent();

    /**
     * Check if this entry can modified.
     *
     * @return true if this entry can modified
     */
    boolean canModifyContent();

    /**
     * Check if this entry can copied.
     *
     * @return true if this entry can copied
     */
    boolean canCopy();

    /**
     * Check if this entry can moved.
     *
     * @return true if this entry can moved
     */
    boolean canMove();

    /**
     * Check if this entry can renamed in its original directory.
     *
     * @return true if this entry can renamed in its original directory
     */
    boolean canRename();

    /**
     * Check if this entry can shared.
     *
     * @return true if this entry can shared
     */
    boolean canShare();

    /**
     * Check if this entry can deleted.
     *
     * @return true if this entry can deleted
     */
    boolean canDelete();

    /**
     * Check if children can added to this entry.
     *
     * @return true if children can added to this entry
     */
    boolean canAddChildren();

    /**
     * Check if children can listed from this entry.
     *
     * @return true if children can listed from this entry
     */
    boolean canListChildren();

    /**
     * Check if children can deleted from this entry.
     *
     * @return true if children can deleted from this entry
     */
    boolean canDeleteChildren();

}

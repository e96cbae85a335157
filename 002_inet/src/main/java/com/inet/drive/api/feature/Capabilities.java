package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Feature implemented to declare the operational capabilities of an object, such
 * as its ability to be copied, moved, or deleted.
 */
@InternalApi
public interface Capabilities extends DriveFeature
{
    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    default String getExtensionName()
    {
        // Fixed feature name that every Capabilities implementation inherits. The other features
        // return their own names, such as "content" or "folder", so this string must stay distinct
        // from them. Changing it renames the feature for all implementors at once.
        return "capabilities";
    }

    /**
     * A value indicating whether the content can be viewed.
     *
     * @return the value
     */
    boolean canReadContent();

    /**
     * A value indicating whether the content can be changed.
     *
     * @return the value
     */
    boolean canModifyContent();

    /**
     * A value indicating whether the drive entry can be copied.
     *
     * @return the value
     */
    boolean canCopy();

    /**
     * A value indicating whether the drive entry can be moved.
     *
     * @return the value
     */
    boolean canMove();

    /**
     * A value indicating whether the drive entry can be renamed.
     *
     * @return the value
     */
    boolean canRename();

    /**
     * A value indicating whether the drive entry can be shared.
     *
     * @return the value
     */
    boolean canShare();

    /**
     * A value indicating whether the drive entry can be deleted.
     *
     * @return the value
     */
    boolean canDelete();

    /**
     * A value indicating whether new files and folders can be added to this entry.
     *
     * @return the value
     */
    boolean canAddChildren();

    /**
     * A value indicating whether the children of an entry can be viewed.
     *
     * @return the value
     */
    boolean canListChildren();

    /**
     * A value indicating whether a folder and all its subdirectories can be deleted.
     *
     * @return the value
     */
    boolean canDeleteChildren();
}

package com.inet.drive.server.sharing;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.mount.MountDescription;
import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The original Mount is defined with a virtual Mount that point to the current user mount node.
 */
public class SharedMount implements Mount
{

  /**
   * Mount info for original Entry.
   */
  @Nonnull
  private DriveEntry entry;

  /**
   * true if this is the root for the given linkId.
   */
  private boolean linkRoot;

  /**
   * The share ID that created from all other classes from original.
   */
  private String linkId;

  /**
   * Creates a new {@link SharedMount} Instance with the given link ID to the
   * original entry. The element can be the root of the link or if false it should
   * be found via the link id and the relative path in the given original folder.
   *
   * @param linkId the link of to the original file or folder.
   * @param entry the original drive entry
   * @param linkRoot true if this is a share link and the current entry is the link destination
   */
  public SharedMount( @Nullable String linkId, @Nonnull DriveEntry entry, boolean linkRoot )
  {
    // The link ID may be null; getLinkID then returns null.
    super();
    this.linkId = linkId;
    this.entry = entry;
    this.linkRoot = linkRoot;
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public MountDescription getDescription()
  {
    // Every SharedMount reports the same shared description instance.
    return SharingMountProvider.DESCRIPTION;
  }

  /**
   * Returns the {@link SharingMountProvider} key.
   *
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getProviderKey()
  {
    return SharingMountProvider.DESCRIPTION.getProvider();
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getOriginID()
  {
    // The origin ID is the wrapped entry's own ID, not the virtual shared ID.
    return entry.getID();
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public String getLinkID()
  {
    return linkId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isLinkRoot()
  {
    // SharedEntry always passes false here.
    return linkRoot;
  }

  /**
   * The shared element is not mounted into the user drive, so there is no Mount user.
   *
   * @return always null because it is used for a virtual mounting
   */
  @Override
  public GUID getOwner()
  {
    // Never backed by a real mount in the user's drive, so there is never an owner.
    return null;// we create no mountID because it's a virtual mount for getting virutal ID's.
  }

  /**
   * The shared element is not mounted into the user drive, so there is no Mount hirachy.
   *
   * @return always null because it is used for a virtual mounting
   */
  @Nullable
  @Override
  public Mount getChild()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public DriveEntry getEntry()
  {
    return entry;
  }

}

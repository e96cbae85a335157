package com.inet.drive.server.mount;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.server.AbstractDriveEntry;
import com.inet.lib.util.StringFunctions;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A MountEntry which is broken. It is used to show the mistake of the mount link and that the user can delete it.
 */
public class BrokenMountEntry extends AbstractDriveEntry
{

  private MountDescription mountDescription;

  private Throwable error;

  private DriveEntry parent;

  /**
   * Create a new {@link BrokenMountEntry}
   * @param mountDescription the description
   * @param error the error which broke it
   */
  public BrokenMountEntry( MountDescription mountDescription, Throwable error )
  {
    this.mountDescription = mountDescription;
    this.error = error;
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getExtensionName()
  {
    return "broken";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getName()
  {
    // The visible name is the error message, so the listing shows why the mount link broke.
    return StringFunctions.getUserFriendlyErrorMessage( error );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getID()
  {
    return getExtensionName() + ':' + getName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLastModified()
  {
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean exists()
  {
    // It never exists and offers no features, so nothing can be read through it; deletion is the
    // one operation it supports.
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull List<Class<? extends DriveFeature>> getFeatures()
  {
    return Collections.emptyList();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasFeature( Class<? extends DriveFeature> feature )
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable <T extends DriveFeature> T getFeature( Class<T> feature )
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isLink()
  {
    // Reported as a link, like the mount link it represents.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable DriveEntry getParent()
  {
    if( parent == null ) {

    }
    return parent;
  }

  @Override
  public void delete( OperationProgressListener listener )
  {
    // Delegates to the mount description; no Drive content is touched here.
    mountDescription.delete();
  }
}

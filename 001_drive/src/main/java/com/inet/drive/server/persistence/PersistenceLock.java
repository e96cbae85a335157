/*
 * Implements a Lock for a single persistence resource path by asking the recovery-enabled
 * persistence for write or read locks on that path.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.api.feature.Lock;
import com.inet.persistence.Persistence;
import com.inet.thread.ServerLock;

import javax.annotation.Nonnull;

/**
 * A lock that uses the persistence to get locks.
 */
public class PersistenceLock implements Lock
{

  @Nonnull
  private final String path;

  /**
   * New lock with the resource.
   * 
   * @param path resource path
   */
  public PersistenceLock( @Nonnull String path )
  {
    this.path = path;
  }

  @Override
  public ServerLock tryLock( long timeoutInMilliseconds )
  {
    // A positive timeout waits through getWriteLock and turns any failure into null; zero or less
    // makes one attempt without waiting.
    if( timeoutInMilliseconds > 0 )
    {
      try
      {
        return Persistence.getRecoveryEnabledInstance().getWriteLock( path, timeoutInMilliseconds );
      }
      catch( Exception e )
      {
        return null;
      }
    }
    return Persistence.getRecoveryEnabledInstance().tryWriteLock( path );
  }

  public ServerLock getReadLock()
  {
    ServerLock lock = Persistence.getRecoveryEnabledInstance().tryReadLock( path );
    if( lock == null )
    {
      // When no read lock is free, the no-argument tryLock of the Lock interface is used instead.
      return tryLock(); //fallback
    }
    return lock;
  }

  @Override
  public boolean isLocked()
  {
    // Probes by taking the lock and releasing it at once; a null lock means someone else holds it.
    try (ServerLock lock = tryLock())
    {
      return lock == null;
    }
  }

}

package com.inet.drive.server.persistence;

import com.inet.drive.api.feature.Lock;
import com.inet.persistence.Persistence;
import com.inet.thread.ServerLock;

/**
 * Persistent Lock. Due to the concept of persistence the lock is write lock but can also be a shared lock.
 *
 */
public class PersistentLock implements Lock
{

  private final String lockPath;

  /**
   * Constructor of a persistent lock
   * 
   * @param lockPath of the lock
   */
  public PersistentLock( String lockPath )
  {
    this.lockPath = lockPath;
  }

  /**
   * As required, here the write lock is returned. If the locking fails, the shared lock may be a reason for this.
   * If this lock is not a write lock but a shared lock, then the shared lock needs to be locked with tryLockShared().
   */
  @Override
  public ServerLock tryLock( long mills )
  {
    // The same write lock on the same path as PersistenceLock.
    return new PersistenceLock( lockPath ).tryLock( mills );
  }

  /**
   * Here the shared lock is requested.
   * @return ServerLock of shared lock. But if the shared lock can not be obtained, then the write lock is tried to be set, 
   *                  in this case the ServerLock is then the write lock. If also no write lock is to be set,
   *                  null is returned.
   */
  public ServerLock tryLockShared()
  {
    // A read lock is tried first, and the write lock only when that is refused. A non-null result
    // may therefore be either kind.
    ServerLock lock = Persistence.getRecoveryEnabledInstance().tryReadLock( lockPath );
    if( lock == null )
    {
      //fall back to the write lock
      return tryLock();
    }
    else
    {
      return lock;
    }
  }

  /**
   * Returns true if a write lock is no longer obtainable.
   */
  @Override
  public boolean isLocked()
  {
    //Locking is only refused if the write lock is already set!
    try (ServerLock openLock = tryLock())
    {
      // The probe lock is released at once by the try block; a null resource is allowed there and
      // is not closed. The result is only a snapshot.
      return openLock == null;
    }
  }
}

package com.inet.drive.server.persistence;

import com.inet.drive.api.feature.RandomAccess;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;

import javax.annotation.Nullable;

/**
 * Random access to the content of a persistent drive entry.
 */
public class PersistenceRandomAccess implements RandomAccess {

	private final PersistenceEntry contentEntry;

	/**
	 * Create a new object for the content of the given drive entry
	 *
	 * @param driveEntry the drive entry
	 */
	public PersistenceRandomAccess( PersistentDriveEntry driveEntry )
	{
		// The content is stored under the entry's storage path plus ".content" and is resolved
		// once, when this object is created.
		contentEntry = Persistence.getRecoveryEnabledInstance().resolve( driveEntry.storagePath() + ".content" );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public @Nullable RandomAccessRead getRandomAccess()
	{
		// Existence is checked on every call; null means no content is stored.
		if( contentEntry == null || !contentEntry.exists() )
		{
			return null;
		}
		return contentEntry.getRandomAccessRead();
	}

}

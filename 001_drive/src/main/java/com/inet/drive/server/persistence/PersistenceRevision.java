package com.inet.drive.server.persistence;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Revision;
import com.inet.drive.api.feature.RevisionEntry;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Revision feature of a persistent drive entry.
 */
public class PersistenceRevision implements Revision {

	private PersistentDriveEntry driveEntry;

	/**
	 * Create the revision feature for the given drive entry
	 *
	 * @param driveEntry the drive entry
	 */
	public PersistenceRevision( PersistentDriveEntry driveEntry )
	{
		this.driveEntry = driveEntry;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public @Nonnull List<RevisionEntry> getRevisions()
	{
		return null; //TODO
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public @Nullable DriveEntry getRevision( String revisionID )
	{
		return null; //TODO
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public @Nonnull String getRevisionID()
	{
		return null; //TODO
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isHead()
	{
		return false; //TODO
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public @Nullable DriveEntry restore( String revisionID )
	{
		return null; //TODO
	}

}

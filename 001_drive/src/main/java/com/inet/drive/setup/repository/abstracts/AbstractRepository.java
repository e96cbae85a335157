package com.inet.drive.setup.repository.abstracts;

import com.inet.drive.setup.repository.RepositoryFolder;
import com.inet.drive.setup.repository.RepositorySource;
import com.inet.drive.setup.repository.UserSession;
import com.inet.drive.setup.repository.permission.RepositoryPermissions;
import com.inet.permissions.url.PermissionUrlObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Here the some methods common to all repositories are located
 *
 */
public abstract class AbstractRepository implements RepositorySource {

	/**
	 * Matches: '/' or '\'
	 */
	public static final Pattern PATH_SEPARATOR_PATTERN = Pattern.compile( "[/\\\\]" );

	Thread loadThread = null;

	/**
	 * Initializes the repository.
	 */
	protected abstract void initialize();

	@Override
	public List<com.inet.drive.setup.repository.RepositoryItem> getAllItems() {
		return collectItems( getRootFolder() );
	}

	/**
	 * Depth-first: a folder's files come first, then each subfolder directly followed by its
	 * contents. getFolders must not return null here.
	 */
	private ArrayList<com.inet.drive.setup.repository.RepositoryItem> collectItems( RepositoryFolder folder ) {
		final ArrayList<com.inet.drive.setup.repository.RepositoryItem> items = new ArrayList<>();
		if( folder == null ) {
			return items;
		}

		final List<com.inet.drive.setup.repository.RepositoryFile> files = folder.getFiles();

		// Add all files
		if( files != null )
			items.addAll( files );

		// Add all subfolders and subfiles
		final List<RepositoryFolder> children = folder.getFolders();
		for( RepositoryFolder child : children ) {
			// Add subfolder
			items.add( child );

			// Add subfiles
			items.addAll( collectItems( child ) );

		}
		return items;
	}

	/**
	 * @return true, if the current user has permission to view the repositories root
	 */
	public boolean hasAccess() {
		// Requires enabled user directories and a login id. When system permissions are disabled,
		// any such user passes.
		final UserSession user = new UserSession();

		// User-access is not enabled or there is no user
		if( !user.isUserDirectoriesEnabled() || user.getLoginId() == null ) {
			return false;
		}

		PermissionUrlObject permission = RepositoryPermissions.getCurrentUserPermissions();

		// No access if system permissions are enabled and the access is 0
		if( RepositoryPermissions.isSystemPermissionEnabled() && permission.getAccess() == 0 ) {
			return false;
		}

		// Permission is granted return true
		return true;
	}

	@Override
	public RepositoryFolder getUserFolder() {
		if( !hasAccess() ) {
			return null;
		}

		// The name goes through the root's getChild, so any root-level name handling applies
		// there.
		RepositoryFolder root = getRootFolder();
		if( root == null )
			return null;

		// Get the user folder from the repositories root
		return root.getChild( RepositoryNames.findMissingName( root ) );
	}
}

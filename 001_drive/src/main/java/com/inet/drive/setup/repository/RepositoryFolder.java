package com.inet.drive.setup.repository;

import com.inet.drive.setup.repository.permission.RepositoryPermissions;
import com.inet.drive.setup.repository.virtual.VirtualFolder;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * A folder of a repository.
 */
public interface RepositoryFolder extends RepositoryItem, Serializable {

	/**
	 * Comparator for folders. Virtual folders are sorted first, then the users folder below the root, then all other
	 * folders by name ignoring case.
	 */
	public static final Comparator<RepositoryFolder> FOLDER_ORDER = new Comparator() {

		// Raw Comparator: any element that is not a RepositoryFolder fails here with
		// ClassCastException.
		@Override
		public int compare( Object o1, Object o2 ) {
			return compareItems( (RepositoryFolder)o1, (RepositoryFolder)o2 );
		}

		// Order is virtual folders first, then the users root, then names ignoring case, so each
		// tier is decided before names are looked at.
		public int compareItems(RepositoryFolder item1, RepositoryFolder item2) {
			boolean virtual1 = item1 instanceof VirtualFolder;
			if( virtual1 != item2 instanceof VirtualFolder ) {
				return virtual1 ? -1 : 1;
			}
			boolean usersRoot1 = isUsersRoot(item1);
			if( usersRoot1 != isUsersRoot(item2)) {
				return usersRoot1 ? -1 : 1;
			}
			// A null name sorts before any non-null name, and two null names compare equal.
			return item1.getName()==null ? item2.getName()==null ? 0 : -1 : (item2.getName()==null ? 1 : item1.getName().compareToIgnoreCase( item2.getName() ) );
		}

		private boolean isUsersRoot(RepositoryFolder item) {
			// The users root is "/users/" directly below the root, with permissions, while user
			// directories are enabled. A new UserSession per call makes the result depend on the
			// current user's configuration.
			if( item.getPath().equals( "/users/" ) && item.getParent() != null && item.getParent().getParent() == null && item.getPermissions() != null && new UserSession().isUserDirectoriesEnabled() ) {
				return true;
			}
			return false;
		}
	};

	/**
	 * Return the child with the specific name.
	 * 
	 * @param name the name of the child
	 * @return the child folder or null
	 */
	public RepositoryFolder getChild( String name );

	/**
	 * Returns the files of this folder.
	 * 
	 * @return the files as a List of RepositoryFile.
	 */
	public List<RepositoryFile> getFiles();

	/**
	 * Returns a list of all children RepositoryFolder.
	 * 
	 * @return a list of RepositoryFolder.
	 */
	public List<RepositoryFolder> getFolders();

	/**
	 * Returns the level of access for this entity.
	 *
	 * @param path the path relative to the folder
	 * @return the access level as bit mask, 0 = no access
	 */
	public int getAccessMask( String path );

	/**
	 * Returns the permissions of this folder.
	 *
	 * @return the permission information.
	 */
	public RepositoryPermissions getPermissions();
}

package com.inet.drive.setup.repository;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A file of a repository.
 */
public interface RepositoryFile extends RepositoryItem, Serializable {

	/**
	 * Comparator for files, by name ignoring case.
	 */
	public static final Comparator<RepositoryFile> FILE_ORDER = new Comparator() {

		@Override
		public int compare( Object o1, Object o2 ) {
			return compareItems( (RepositoryFile)o1, (RepositoryFile)o2 );
		}

		// Names must be non-null; a null name throws NullPointerException, unlike FOLDER_ORDER,
		// which sorts null names first.
		public int compareItems(RepositoryFile item1, RepositoryFile item2) {
			return item1.getName().compareToIgnoreCase( item2.getName() );
		}
	};

}

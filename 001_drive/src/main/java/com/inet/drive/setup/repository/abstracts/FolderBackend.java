package com.inet.drive.setup.repository.abstracts;

import java.net.URI;
import java.util.List;

import com.inet.drive.setup.repository.RepositoryFile;
import com.inet.drive.setup.repository.RepositoryFolder;
import com.inet.drive.setup.repository.permission.RepositoryPermissions;

/**
 * Definition of a backing store for a {@link RepositoryFolder}.
 */
public interface FolderBackend
{
    /**
     * Get an item by its exact name within the folder or <code>null</code>, if no such item exists.
     * 
     * @param name of item in this folder which should be loaded
     * @return item loaded
     */
    AbstractFolder getChild( String name );

    /**
     * Get a list of all subfolder in this folder.<br>
     * If there are no sub folders, an empty list is returned.
     * 
     * @return list of all subfolder in this folder
     */
    List<RepositoryFolder> getSubFolders();

    /**
     * Get the access level for the specified subject.
     * 
     * @param subjectName the name of the subject for which to get the access level
     * @param creatorAccess an additional access level value
     * @return the access level for the specified subject
     */
    int getAccessLevel( String subjectName, int creatorAccess );

    /**
     * Get a list of all files backing sub folders in this folder.<br>
     * If there are no sub folders, an empty list is returned.
     * 
     * @return list of all files backing sub folders<br>
     * Might return null, but <b>should</b> preferably return an empty list!
     */
    List<RepositoryFile> getChildItems();

    /**
     * Get a file within this folder by its exact name.
     * 
     * @param text name of the file within this folder
     * @return the file<br>
     * If no file with this name exists in this folder, <code>null</code> is returned!
     */
    RepositoryFile getItem( String text );

    /**
     * Return a value that defines whether this folder is a virtual folder, which does have no direct representative in
     * the real file system.
     * 
     * @return defines whether this folder is a virtual folder<br>
     *         <code>true</code> if this folder is a virtual folder which does have no direct representative in the real
     *         file system<br>
     *         <code>false</code> if this folder has a physical file backing this folder
     */
    boolean isVirtual();

    /**
     * Get the permissions of this folder.
     * 
     * @return the permissions
     */
    RepositoryPermissions getPermissions();

    /**
     * Get the uri of the folder.
     * 
     * @return the uri
     */
    URI toUri();

    /**
     * Gets the folder name.
     * 
     * @return the folder name
     */
    String getName();
}

package com.inet.drive.setup.repository.abstracts;

import com.inet.drive.setup.repository.RepositoryFile;
import com.inet.drive.setup.repository.permission.DrivePermissions;

import java.net.URI;
import java.util.List;

/**
 * Abstraction to define the source file system of a {@link RepositoryFolder}.
 */
public interface FolderSource
{

    /**
     * @param name the name of the folder
     * @return a folder with the passed name contained below the source
     */
    public RepositoryFolder getFolder( String name );

    /**
     * @return the child folders of the source
     */
    public List<com.inet.drive.setup.repository.RepositoryFolder> getChildren();

    /**
     * Adjust the original permission to the effective permission for the file.
     * 
     * @param fileName the file name
     * @param originalPermission the original permission for the file without any scope
     * @return the effective permission for the file
     * @see RepositoryFolder#getEffectivePermission(String, int)
     */
    public int adjustPermission( String fileName, int originalPermission );

    /**
     * @return the child files of the source
     */
    public List<RepositoryFile> getFiles();

    /**
     * @param name the name of the file
     * @return a file with the passed name contained below the source
     */
    public RepositoryFile getFile( String name );

    /**
     * 
     * @return true if the source to this folder exists
     */
    public boolean exists();

    /**
     * @return true if the source is to this folder explicitly writable
     */
    public boolean isWritable();

    /**
     * User access right for this source
     * 
     * @return never null permissions
     */
    public DrivePermissions getPermission();

    /**
     * The URI of the source.
     * 
     * @return the URI to access the source directly
     */
    public URI getUri();

    /**
     * Get the name (simple file name) of the source
     * 
     * @return name of the source
     */
    public String getName();

}

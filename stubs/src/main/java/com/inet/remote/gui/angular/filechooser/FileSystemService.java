// Stand-in for the host platform: a file system that the file chooser of the web GUI can browse and save to.
package com.inet.remote.gui.angular.filechooser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.plugin.NamedExtension;

/**
 * A file system for the file chooser.
 */
public interface FileSystemService extends NamedExtension
{
    /**
     * @return the root folders or null if the user has no access
     */
    public List<FSFile> getRoots();

    /**
     * @param iconid the id of an icon
     * @return the icon image or null
     */
    public byte[] getFileImage( String iconid );

    /**
     * @param folderpath the folder
     * @param directoryOnly true to list only folders
     * @return the children
     */
    public List<FSFile> getFileSystemFiles( String folderpath, boolean directoryOnly );

    /**
     * @param path the path
     * @return the file or null
     */
    public FSFile getFile( String path );

    /**
     * @param path the path
     * @return the parent folder or null
     */
    public FSFile getParent( String path );

    /**
     * @param folderpath the path
     * @return the folder or null
     */
    public FSFile getFolder( String folderpath );

    /**
     * @param folderContext the current folder or null
     * @param folderpath a path, relative or absolute
     * @return the normalized path
     */
    public String normalizePath( String folderContext, String folderpath );

    /**
     * @param path a path
     * @return true if this file system serves the path
     */
    public boolean isResponsible( String path );

    /**
     * @return the permission needed or null
     */
    public Permission getRequiredPermission();

    /**
     * @param saveurl where to save
     * @return the stream to write to
     * @throws IOException if the file can not be written
     * @throws AccessDeniedException if the user may not write
     */
    public OutputStream getOutputStream( URL saveurl ) throws IOException, AccessDeniedException;

    /**
     * @param path the path
     * @return the preview or null
     */
    public FSPreview getPreviewData( String path );
}

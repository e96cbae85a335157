// Stand-in for the host platform: one file or folder of a file system shown in the file chooser of the web GUI.
package com.inet.remote.gui.angular.filechooser;

/**
 * A file in the file chooser.
 */
public class FSFile
{
    private String fileSystem;

    private String path;

    private String name;

    private String id;

    private String groupKey;

    private boolean hasChildren;

    private boolean hidden;

    /**
     * @param fileSystem the name of the file system
     * @param path the path
     * @param name the display name
     * @param id the id
     * @param groupKey the key of the group (e.g. the kind of file)
     * @param hasChildren true for a folder
     * @param hidden true if the file is hidden
     */
    public FSFile( String fileSystem, String path, String name, String id, String groupKey, boolean hasChildren, boolean hidden )
    {
        this.fileSystem = fileSystem;
        this.path = path;
        this.name = name;
        this.id = id;
        this.groupKey = groupKey;
        this.hasChildren = hasChildren;
        this.hidden = hidden;
    }

    /**
     * @return the name of the file system
     */
    public String getFileSystem()
    {
        return fileSystem;
    }

    /**
     * @return the path
     */
    public String getPath()
    {
        return path;
    }

    /**
     * @return the display name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the id
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the group key
     */
    public String getGroupKey()
    {
        return groupKey;
    }

    /**
     * @return true for a folder
     */
    public boolean hasChildren()
    {
        return hasChildren;
    }

    /**
     * @return true if hidden
     */
    public boolean isHidden()
    {
        return hidden;
    }
}

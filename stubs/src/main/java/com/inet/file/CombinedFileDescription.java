// Stand-in for the host platform: registers a combined file under a name in a web module (e.g. "remotegui");
// files with the same name are concatenated by priority.
package com.inet.file;

import javax.annotation.Nonnull;

import com.inet.file.FileCombiner.CombinedFile;

/**
 * A combined file for a web module.
 */
public class CombinedFileDescription
{
    private final String       module;

    private final int          priority;

    private final String       name;

    private final CombinedFile file;

    /**
     * @param module the web module, e.g. "remotegui"
     * @param priority the order among files of the same name
     * @param name the file name, e.g. "drive.js"
     * @param file the content
     */
    public CombinedFileDescription( @Nonnull String module, int priority, @Nonnull String name, @Nonnull CombinedFile file )
    {
        this.module = module;
        this.priority = priority;
        this.name = name;
        this.file = file;
    }

    /**
     * Creates a description with the default priority 0.
     * @param module the web module
     * @param name the file name
     * @param file the content
     */
    public CombinedFileDescription( @Nonnull String module, @Nonnull String name, @Nonnull CombinedFile file )
    {
        this( module, 0, name, file );
    }

    /** @return the web module */
    public String getModule()
    {
        return module;
    }

    /** @return the order among files of the same name */
    public int getPriority()
    {
        return priority;
    }

    /** @return the file name */
    public String getName()
    {
        return name;
    }

    /** @return the content */
    public CombinedFile getFile()
    {
        return file;
    }
}

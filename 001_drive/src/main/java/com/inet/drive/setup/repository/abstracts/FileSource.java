package com.inet.drive.setup.repository.abstracts;

import java.io.InputStream;
import java.util.List;

/**
 * The source of the file content in a {@link FileEntry}. The source may implement the file access without any security
 * checks, which are applied to the {@link FileEntry}.
 *
 */
public interface FileSource
{

    /**
     * @return true if the source exists
     */
    public boolean exists();

    /**
     * @return the data of this file as an input stream
     */
    public InputStream openStream();

    /**
     * Returns the names of the children of this file.
     *
     * @return a list of children names
     */
    public List<String> getChildNames();

    /**
     * FileEntry uses this simple name for its own name, path and URI, and as the asset name in
     * access checks.
     */
    public String getName();
}

package com.inet.drive.setup.repository.abstracts;

import java.io.InputStream;
import java.util.List;

/**
 * The backing source of a repository item.
 */
public interface RepositorySource
{

    /**
     * Tests whether the source exists.
     *
     * @return true, if the source exists.
     */
    boolean exists();

    /**
     * Open a new stream on the file backed by this source. All streams should be closed after use. <br>
     * {@link #exists()} should be called before trying to open a {@link InputStream} from a source.
     *
     * @return the stream on the data.
     */
    InputStream openStream();

    /**
     * Get a list of all names of children in this item. If there are no sub folders, an empty list is returned.
     * 
     * @return list of all names of children
     */
    List<String> getChildNames();

    /**
     * @return the name of the underlying backend.
     */
    String getName();
}

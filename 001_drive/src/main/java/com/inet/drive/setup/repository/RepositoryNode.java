package com.inet.drive.setup.repository;

import java.net.URI;

/**
 * A node of a repository.
 *
 */
public interface RepositoryNode
{
    /**
     * Get the name (identifier) of the Node
     *
     * @return the name
     */
    public String getName();

    /**
     * Get The URI of this node
     *
     * @return the URI
     */
    public URI getUri();

    /**
     * Get the parent folder of this node
     *
     * @return the parent folder or null if this folder is the top folder
     */
    public RepositoryFolder getParent();

    /**
     * Is this node still exists
     *
     * @return true if the node exists
     */
    public boolean exists();

    /**
     * Get the path of this node
     *
     * @return the path
     */
    public String getPath();
}

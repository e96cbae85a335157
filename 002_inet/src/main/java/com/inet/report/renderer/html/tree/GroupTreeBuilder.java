package com.inet.report.renderer.html.tree;

/**
 * Helper class for creating the tree overview
 */
public interface GroupTreeBuilder
{

    /**
     * Create the group tree representation
     *
     * @return the json string
     */
    public String toJson2();

    /**
     * Add a group to the tree with the id
     *
     * @param level The level of the group
     * @param text The display text for the group
     * @param link The link of the group
     * @param target The link target
     * @return The id of the group
     */
    public String addGroup( int level, String text, String link, String target );
}

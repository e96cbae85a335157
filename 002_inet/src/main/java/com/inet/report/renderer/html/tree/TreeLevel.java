package com.inet.report.renderer.html.tree;

import java.util.ArrayList;

/**
 * A level of the group tree that holds group nodes: the root or a group.
 */
public abstract class TreeLevel
{
    /** the group nodes below this level; serialized as "children" */
    private final ArrayList<GroupNode> children = new ArrayList<GroupNode>();

    /**
     * Adds a group node below this level.
     *
     * @param link the link of the group
     * @param target the link target, "" for none
     * @return the new node
     */
    GroupNode addGroupNode( String link, String target )
    {
        GroupNode node = new GroupNode( link, target );
        children.add( node );
        return node;
    }

    /**
     * @return the count of group nodes below this level
     */
    int size()
    {
        return children.size();
    }
}

package com.inet.report.renderer.html.tree;

import com.inet.lib.json.Json;

import java.util.ArrayList;

/**
 * Helper class for creating the tree overview
 */
public class HtmlGroupTree implements GroupTreeBuilder
{

    /**
     * the level of the root node
     */
    private int       rootLevel  = -1;

    /**
     * Holds the path from the root to the most recently added node. Index 0 is the root, and index
     * n is the last node added at relative level n.
     */
    private final ArrayList<TreeLevel> groupNodes = new ArrayList<TreeLevel>();


    /**
     * Create a new object.
     */
    public HtmlGroupTree()
    {
        groupNodes.add( new RootTreeLevel() );
    }

    @Override
    public String addGroup( int level, String text, String link, String target )
    {
        if( level <= 0 )
        {
            throw new IllegalArgumentException( "invalid node level: " + level );
        }
        // The first level passed becomes the root level, and later levels are shifted so it maps
        // to 1. For example, a first call with 3 and a later call with 4 give relative levels 1
        // and 2.
        if( rootLevel == -1 )
        {
            rootLevel = level;
        }
        if( target == null )
        {
            target = "";
        }
        // A later level below the first one gives an index under zero, and the get below fails.
        level = level - rootLevel + 1;
        // Drops the previous path from this level down, so index level-1 is the parent of the new
        // node.
        removeNodesFrom(level);
        TreeLevel lastNode = groupNodes.get( level - 1 );
        GroupNode newNode = lastNode.addGroupNode( link, target );
        groupNodes.add( newNode );

        //create the anchor of the group tree element
        final String groupId = buildGroupId(level);
        newNode.setLink(new LinkHtml(text, groupId));
        return groupId;
    }

    /**
     * Builds the group id. E.g. "G1-1-3". Every number is the child count of a group
     * level.
     *
     * @param level the level of the node
     * @return the id
     */
    private String buildGroupId( int level )
    {
        StringBuilder groupId = new StringBuilder("G");
        for( int i = 0; i < level; i++ )
        {
            if( i != 0 )
            {
                groupId.append('-');
            }
            // Child count of the ancestor at depth i.
            groupId.append( groupNodes.get( i ).size() );
        }

        return groupId.toString();
    }

    private void removeNodesFrom( int level )
    {
        for( int i = groupNodes.size() - 1; i >= level; i-- )
        {
            groupNodes.remove( i );
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.renderer.html.tree.GroupTreeBuilder#toJson2()
     */
    @Override
    public String toJson2()
    {
        StringBuilder json = new StringBuilder();
        new Json().toJson( groupNodes.get( 0 ), json );
        return json.toString();
    }
}

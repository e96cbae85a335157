package com.inet.report.renderer.html.tree;

/**
 *  An unique section.
 */
public class TreeSection
{

    private String  name;                   // unique name of this section

    /**
     * Number of nodes created so far; it drives the suffix of each new node name.
     */
    private int     counter;                // counter for unique section names

    private int     level;

    private boolean group;                  // Ist Sektion Gruppe

    private boolean changed;                // Wurde Sektion verändert/verschoben

    /**
     * Creates the new object.
     *
     * @param name the sectionName
     * @param level the group level
     */
    public TreeSection( String name, int level )
    {
        this.name = name;
        this.level = level;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Creates a new tree node for this section.
     *
     * @param group true if this is a group section
     * @param parent the parent node
     * @return the new tree node
     */
    public TreeNode createNode( boolean group, TreeNode parent )
    {
        // update group state
        this.group = group;

        // Both names are read before the counter is increased. The first node of section "G" gets
        // "G", the next ones "G_1", "G_2".
        String uniqueName = getUniqueName();
        String anchorName = getAnchorName();
        counter++;
        return new TreeNode( this, uniqueName, anchorName, parent, group );
    }
    public String getUniqueName()
    {
        return counter != 0 ? name + '_' + counter : name;
    }

    private String getAnchorName()
    {
        // Same scheme as getUniqueName, so a node's anchor equals its name.
        return counter != 0 ? name + '_' +  counter : name;
    }

    /**
     * Sets the changed state.
     *
     * @param changed the new value
     */
    void setChanged( boolean changed )
    {
        this.changed = changed;
    }

    /**
     * Returns if this section is a group section.
     *
     * @return true if this section is a group section
     */
    boolean isGroup()
    {
        return group;
    }

    /**
     * Returns if this section was changed. E.g. moved.
     *
     * @return true if this section was changed
     */
    boolean isChanged()
    {
        return changed;
    }
}

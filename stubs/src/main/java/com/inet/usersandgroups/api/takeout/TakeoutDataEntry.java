// Stand-in for the host platform: one part of the data export ("takeout") of a user.
package com.inet.usersandgroups.api.takeout;

/**
 * A labelled part of a user's data export.
 */
public abstract class TakeoutDataEntry
{
    private final String label;

    /**
     * @param label the label, may be null
     */
    protected TakeoutDataEntry( String label )
    {
        this.label = label;
    }

    /**
     * @return the label, may be null
     */
    public String getLabel()
    {
        return label;
    }
}

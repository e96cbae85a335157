// Stand-in for the host platform: a part of a user's data export made of lines of text.
package com.inet.usersandgroups.api.takeout;

/**
 * Lines of text of a user's data export.
 */
public class TextTakeoutDataEntry extends TakeoutDataEntry
{
    private final String[] lines;

    /**
     * @param label the label, may be null
     * @param lines the lines
     */
    public TextTakeoutDataEntry( String label, String[] lines )
    {
        super( label );
        this.lines = lines.clone();
    }

    /**
     * @return the lines
     */
    public String[] getLines()
    {
        return lines.clone();
    }
}

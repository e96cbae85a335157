// Stand-in for the host platform: one page of the online help, identified by its key.
package com.inet.plugin.help;

/**
 * A help page.
 */
public class HelpPage
{
    private final String key;

    /**
     * @param key the page key
     */
    public HelpPage( String key )
    {
        this.key = key;
    }

    /**
     * @return the page key
     */
    public String getKey()
    {
        return key;
    }
}

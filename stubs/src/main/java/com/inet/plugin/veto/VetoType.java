// Stand-in for the host platform: the type of a veto, a job that holds back parts of the start (key and priority).
package com.inet.plugin.veto;

/**
 * Type of a veto.
 */
public class VetoType
{
    private final String key;

    private final int priority;

    /**
     * @param key the key
     * @param priority the priority
     */
    public VetoType( String key, int priority )
    {
        this.key = key;
        this.priority = priority;
    }

    /**
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the priority
     */
    public int getPriority()
    {
        return priority;
    }

    @Override
    public String toString()
    {
        return key;
    }
}

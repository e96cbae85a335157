// Stand-in for the host platform: the order of a setup step; lower values run first.
package com.inet.setupwizard.api;

/**
 * Priority of a step; steps run in ascending order.
 */
public class SetupStepPriority implements Comparable<SetupStepPriority>
{
    private final int value;

    /**
     * @param value the priority, lower runs first
     */
    public SetupStepPriority( int value )
    {
        this.value = value;
    }

    /**
     * @return the priority
     */
    public int getValue()
    {
        return value;
    }

    @Override
    public int compareTo( SetupStepPriority other )
    {
        return Integer.compare( value, other.value );
    }
}

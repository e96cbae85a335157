// Stand-in for the host platform: a numeric configuration property with a choice of units.
package com.inet.config.structure.model;

import java.util.List;

/**
 * A number with a unit.
 */
public class UnitConfigProperty extends ConfigProperty
{
    private final List<Unit> units;

    /**
     * @param position the sort order
     * @param key the key
     * @param label the localized label
     * @param value the current value
     * @param units the units to choose from
     */
    public UnitConfigProperty( int position, String key, String label, String value, List<Unit> units )
    {
        super( position, key, "Unit", label, value, null, null );
        this.units = units;
    }

    /**
     * @return the units
     */
    public List<Unit> getUnits()
    {
        return units;
    }

    /**
     * A unit: the stored value is multiplied by the factor to show it in this unit.
     * @param factor the factor
     * @param label the unit label
     */
    public record Unit( double factor, String label )
    {
    }
}

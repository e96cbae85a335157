// Stand-in for the host platform: one choice of a selection field: a value and its display name (sent as JSON).
package com.inet.field;

import javax.annotation.Nonnull;

import com.inet.annotations.JsonData;

/**
 * A choice of a selection field.
 */
@JsonData
public class SelectOption
{
    private String value;

    private String displayName;

    private SelectOption()
    {
    }

    /**
     * @param value the value
     * @param displayName the display name
     */
    public SelectOption( @Nonnull String value, @Nonnull String displayName )
    {
        this.value = value;
        this.displayName = displayName;
    }

    /**
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @return the display name
     */
    public String getDisplayName()
    {
        return displayName;
    }
}

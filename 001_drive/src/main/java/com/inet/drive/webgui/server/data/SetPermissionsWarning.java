package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

/**
 * the warning text
 *
 */
@JsonData
public class SetPermissionsWarning
{

    private String warningText;

    /**
     * @param warningText the warning
     */
    public SetPermissionsWarning( String warningText )
    {
        // Stored as given; null is not replaced.
        this.warningText = warningText;
    }

    /**
     * @return the warning
     */
    public String getWarningText()
    {
        return warningText;
    }

}

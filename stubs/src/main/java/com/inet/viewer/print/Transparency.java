// Stand-in for the host platform: the print attribute that asks the viewer to keep the page background transparent.
package com.inet.viewer.print;

import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttribute;

/**
 * Print attribute: transparent background.
 */
public class Transparency implements PrintRequestAttribute
{
    @Override
    public Class<? extends Attribute> getCategory()
    {
        return Transparency.class;
    }

    @Override
    public String getName()
    {
        return "transparency";
    }
}

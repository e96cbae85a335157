package com.inet.report.chart.format;

import com.inet.annotations.PublicApi;

import org.w3c.dom.Element;

/**
 * A format of the numbers or dates on a chart axis or label that can be saved to and read from the XML of a report.
 */
@PublicApi
public interface ChartFormat
{
    /**
     * Sets the properties (such as the locale) that the format uses.
     *
     * @param properties the properties, not null
     */
    void setFormatingProperties( FormatingProperties properties );

    /**
     * Writes the format as XML.
     *
     * @param out the target
     * @param topSpaces the indent of the tag
     */
    void saveProperties( StringBuilder out, int topSpaces );

    /**
     * Reads the settings of the format from the XML written by {@link #saveProperties(StringBuilder, int)}.
     *
     * @param rootNode the element of the format
     */
    void readProperties( Element rootNode );
}

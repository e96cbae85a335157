package com.inet.report.database.xml;

import java.io.Closeable;
import java.io.IOException;

/**
 * Pull reader over a tree-shaped data file. The events are those of StAX ({@link javax.xml.stream.XMLStreamConstants}):
 * 1 start of an element, 2 end of an element, 4 text, 8 end of the document.
 */
public interface DataReader extends Closeable
{
    /**
     * Moves to the next event.
     *
     * @return the event: 1 start element, 2 end element, 4 text, 8 end of document
     * @throws IOException if the data can not be read or is invalid
     */
    int next() throws IOException;

    /**
     * @return the name of the current element
     */
    String getLocalName();

    /**
     * @return the text of a text event; null for a null value
     */
    String getText();

    /**
     * @return true if the text was written in quotes, so it is a string whatever it looks like
     */
    boolean isQuoted();

    /**
     * @param name the local name of an attribute
     * @return the value of the attribute of the current element, null if it has none
     */
    String getAttributeValue( String name );

    /**
     * @return the namespace of the current element, null if none
     */
    String getNamespaceURI();
}

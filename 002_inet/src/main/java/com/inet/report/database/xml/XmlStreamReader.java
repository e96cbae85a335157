package com.inet.report.database.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads XML as data events. The attributes of an element are reported as child elements with a text right after the
 * start of the element, so they become columns like child elements. Text that is only white space is skipped.
 */
public class XmlStreamReader implements DataReader
{
    private final InputStream in;

    private final XMLStreamReader reader;

    /** events of attributes not yet delivered: name, value pairs */
    private final ArrayDeque<String[]> pendingAttributes = new ArrayDeque<>();

    /** the step of the attribute being delivered: 0 none, 1 start sent, 2 text sent */
    private int attributeStep;

    private String localName;

    private String text;

    /**
     * Creates a reader. External entities and DTDs are not loaded.
     *
     * @param in the XML data
     * @throws IOException if the data can not be read
     */
    public XmlStreamReader( InputStream in ) throws IOException
    {
        this.in = in;
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty( XMLInputFactory.SUPPORT_DTD, Boolean.FALSE );
        factory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE );
        factory.setProperty( XMLInputFactory.IS_COALESCING, Boolean.TRUE );
        try
        {
            reader = factory.createXMLStreamReader( in );
        }
        catch( XMLStreamException e )
        {
            throw new IOException( e );
        }
    }

    @Override
    public int next() throws IOException
    {
        if( !pendingAttributes.isEmpty() )
        {
            String[] attribute = pendingAttributes.peek();
            switch( attributeStep )
            {
                case 0:
                    attributeStep = 1;
                    localName = attribute[0];
                    return XMLStreamConstants.START_ELEMENT;
                case 1:
                    attributeStep = 2;
                    text = attribute[1];
                    return XMLStreamConstants.CHARACTERS;
                default:
                    attributeStep = 0;
                    pendingAttributes.poll();
                    localName = attribute[0];
                    return XMLStreamConstants.END_ELEMENT;
            }
        }
        try
        {
            while( reader.hasNext() )
            {
                int event = reader.next();
                switch( event )
                {
                    case XMLStreamConstants.START_ELEMENT:
                        localName = reader.getLocalName();
                        for( int i = 0; i < reader.getAttributeCount(); i++ )
                        {
                            if( !XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals( reader.getAttributeNamespace( i ) ) )
                            {
                                pendingAttributes.add( new String[] { reader.getAttributeLocalName( i ), reader.getAttributeValue( i ) } );
                            }
                        }
                        return event;
                    case XMLStreamConstants.END_ELEMENT:
                        localName = reader.getLocalName();
                        return event;
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.CDATA:
                        if( reader.isWhiteSpace() )
                        {
                            continue;
                        }
                        text = reader.getText();
                        return XMLStreamConstants.CHARACTERS;
                    case XMLStreamConstants.END_DOCUMENT:
                        return event;
                    default:
                        // comments, processing instructions, white space and the document start carry no data
                }
            }
            return XMLStreamConstants.END_DOCUMENT;
        }
        catch( XMLStreamException e )
        {
            throw new IOException( e );
        }
    }

    @Override
    public String getLocalName()
    {
        return localName;
    }

    @Override
    public String getText()
    {
        return text;
    }

    @Override
    public boolean isQuoted()
    {
        return false;
    }

    @Override
    public String getAttributeValue( String name )
    {
        return reader.getEventType() == XMLStreamConstants.START_ELEMENT ? reader.getAttributeValue( null, name ) : null;
    }

    @Override
    public String getNamespaceURI()
    {
        int event = reader.getEventType();
        return event == XMLStreamConstants.START_ELEMENT || event == XMLStreamConstants.END_ELEMENT ? reader.getNamespaceURI() : null;
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            reader.close();
        }
        catch( XMLStreamException e )
        {
            throw new IOException( e );
        }
        finally
        {
            in.close();
        }
    }
}

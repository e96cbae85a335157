// Stand-in for the host platform: the report engine's helpers that write the XML of a report file (indented tags with escaped attribute values).
package com.inet.report.chart;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writes indented XML tags of the report file format, one tag per line.
 */
public class XmlTagWriter
{
    /**
     * Writes an opening tag ({@code <tag attributes>}) or a closing tag ({@code </tag>}).
     * @param out the target
     * @param indent the indent (count of tabs)
     * @param tag the tag name
     * @param attributes the attributes as written in the tag, null for none (ignored for a closing tag)
     * @param close true for the closing tag
     */
    public static void appendTag( @Nonnull StringBuilder out, int indent, @Nonnull String tag, @Nullable String attributes, boolean close )
    {
        writeTag( out, indent( indent ), tag, attributes, close );
    }

    /**
     * Writes an opening tag ({@code <tag attributes>}) or a closing tag ({@code </tag>}).
     * @param out the target
     * @param indent the indent text
     * @param tag the tag name
     * @param attributes the attributes as written in the tag, null for none (ignored for a closing tag)
     * @param close true for the closing tag
     */
    public static void writeTag( @Nonnull StringBuilder out, @Nonnull String indent, @Nonnull String tag, @Nullable String attributes, boolean close )
    {
        out.append( indent ).append( close ? "</" : "<" ).append( tag );
        if( !close && attributes != null && !attributes.isEmpty() )
        {
            out.append( ' ' ).append( attributes );
        }
        out.append( ">\n" );
    }

    /**
     * Writes an opening tag with one attribute: {@code <tag name="value">}.
     * @param out the target
     * @param indent the indent (count of tabs)
     * @param tag the tag name
     * @param name the attribute name
     * @param value the attribute value
     */
    public static void appendTagWithAttribute( @Nonnull StringBuilder out, int indent, @Nonnull String tag, @Nonnull String name, @Nullable String value )
    {
        StringBuilder attribute = new StringBuilder();
        appendAttribute( attribute, name, value );
        writeTag( out, indent( indent ), tag, attribute.toString().trim(), false );
    }

    /**
     * Writes an empty tag with the attribute "value": {@code <tag value="..."/>}.
     * @param out the target
     * @param indent the indent (count of tabs)
     * @param tag the tag name
     * @param value the value
     */
    public static void appendValueTag( @Nonnull StringBuilder out, int indent, @Nonnull String tag, @Nullable String value )
    {
        out.append( indent( indent ) ).append( '<' ).append( tag );
        appendAttribute( out, "value", value );
        out.append( "/>\n" );
    }

    /**
     * Writes an attribute with a leading space: {@code  name="value"}; a null value writes nothing.
     * @param out the target
     * @param name the attribute name
     * @param value the value
     */
    public static void appendAttribute( @Nonnull StringBuilder out, @Nonnull String name, @Nullable String value )
    {
        if( value == null )
        {
            return;
        }
        out.append( ' ' ).append( name ).append( "=\"" );
        for( int i = 0; i < value.length(); i++ )
        {
            char c = value.charAt( i );
            switch( c )
            {
                case '&':
                    out.append( "&amp;" );
                    break;
                case '<':
                    out.append( "&lt;" );
                    break;
                case '>':
                    out.append( "&gt;" );
                    break;
                case '"':
                    out.append( "&quot;" );
                    break;
                default:
                    if( c < 0x20 )
                    {
                        out.append( "&#" ).append( (int)c ).append( ';' );
                    }
                    else
                    {
                        out.append( c );
                    }
            }
        }
        out.append( '"' );
    }

    private static String indent( int count )
    {
        return "\t".repeat( Math.max( count, 0 ) );
    }
}

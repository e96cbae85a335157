package com.inet.report.crosstab;

import com.inet.report.CrossTabHeader;
import com.inet.report.Element;
import com.inet.report.rowsource.RowSourceUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Key for a entry in the cross tab axis.
 */
public class CellKey implements Comparable<Object>
{
    private final CrossTabHeader header;

    private final boolean summary;

    private final Comparable<?> value;

    private final int elementIndex;

    private final int textIndex;

    /**
     * The position is the only mutable state. It is not part of equals or hashCode, so changing it
     * leaves lookups unaffected.
     */
    private int position;

    /**
     * Create a new instance of {@link CellKey}.
     * 
     * @param value the value for the key
     * @param isSummary true if the value is part of a summary
     * @param header the header of this value
     * @param elementIndex the elementIndex to build a unique key.
     */
    public CellKey( Comparable<?> value, boolean isSummary, @Nonnull CrossTabHeader header, int elementIndex )
    {
        this( value, isSummary, header, elementIndex, 0 );
    }

    /**
     * Create a new instance of {@link CellKey}.
     * 
     * @param value the value for the key
     * @param isSummary true if the value is part of a summary
     * @param header the header of this value
     * @param elementIndex the elementIndex to build a unique key.
     * @param textIndex the index of the text (in case of several summaries)
     */
    public CellKey( Comparable<?> value, boolean isSummary, @Nonnull CrossTabHeader header, int elementIndex, int textIndex )
    {
        this.header = header;
        this.value = value;
        this.summary = isSummary;

        this.elementIndex = elementIndex;
        this.textIndex = textIndex;
    }

    /**
     * Compare two keys against each other.
     * 
     * @param other the other key
     * @return Comparable compare result
     */
    public int compareKey( @Nonnull CellKey other )
    {
        // Summary keys always sort after non-summary keys. Keys of the same kind compare by value.
        // The text index is not considered here.
        if( this.summary && !other.summary )
        {
            return 1;
        }
        if( !this.summary && other.summary )
        {
            return -1;
        }
        return RowSourceUtils.compare( this.value, other.value, 0 );
    }

    @Override
    public boolean equals( @Nullable Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        if( ! ( obj instanceof CellKey ) )
        {
            return false;
        }
        // Equality checks the summary flag, the text index and the value. The header and the
        // element index are ignored, so equal values from different headers count as equal keys.
        CellKey other = (CellKey)obj;
        if( this.summary != other.summary )
        {
            return false;
        }
        if( this.textIndex != other.textIndex )
        {
            return false;
        }
        return RowSourceUtils.equalValues( this.value, other.value );
    }

    @Override
    public int hashCode()
    {
        // The hash uses only the value, with 233 for null. Keys that differ only in summary flag
        // or text index share a hash.
        return this.value == null ? 233 : this.value.hashCode();
    }

    /**
     * Get the value of this key.
     * 
     * @return value of the key
     */
    public Comparable getValue()
    {
        return this.value;
    }

    /**
     * Get the element of this key.
     * 
     * @return element of the key
     */
    public Element getElement()
    {
        // Summary keys resolve to the header text at textIndex. Other keys resolve to the header's
        // field element.
        return this.summary ? this.header.getText( this.textIndex ) : this.header.getFieldElement();
    }

    /**
     * Get the header for this key.
     * 
     * @return header of the key
     */
    public CrossTabHeader getHeader()
    {
        return this.header;
    }

    @Override
    public int compareTo( @Nonnull Object obj )
    {
        // Comparing with anything other than a CellKey throws ClassCastException.
        return compareKey( (CellKey)obj );
    }

    /**
     * Return true if this is a summary field.
     * 
     * @return boolean true for a summary
     */
    public boolean isSummary()
    {
        return this.summary;
    }

    /**
     * Get the position of this key in the axis.
     * 
     * @return position the position inside the axis
     */
    public int getPosition()
    {
        return this.position;
    }

    /**
     * Set position in the axis.
     * 
     * @param position the position
     */
    public void setPosition( int position )
    {
        this.position = position;
    }

    /**
     * Index of the element to create a unique key.
     * 
     * @return elementIndex the index
     */
    public int getElementIndex()
    {
        return this.elementIndex;
    }

    /**
     * The index of the summary text.
     * 
     * @return textIndex the index
     */
    public int getTextIndex()
    {
        return this.textIndex;
    }

}

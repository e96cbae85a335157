package com.inet.report.crosstab;

/**
 * A Key used for combined cross tab entries.
 */
public class CombinedKey extends CellKey
{
    private final CellKey first;

    private final CellKey second;

    /**
     * Create a new instance of
     * <code>CombinedKey</code>.
     * @param first first key
     * @param second second key
     */
    public CombinedKey( CellKey first, CellKey second )
    {
        // The superclass state comes from the second key, so value, summary flag, header and
        // element index behave like the second key's.
        super( second.getValue(), second.isSummary(), second.getHeader(), second.getElementIndex() );
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof CombinedKey) )
        {
            return false;
        }
        // Two combined keys are equal only when both parts are equal.
        return second.equals( ( (CombinedKey)obj ).second ) && first.equals( ( (CombinedKey)obj ).first );
    }

    @Override
    public int hashCode()
    {
        // The hash is the sum of the two part hashes, so it stays consistent with equals.
        return second.hashCode() + first.hashCode();
    }
}

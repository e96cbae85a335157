package com.inet.report.layout;

import com.inet.annotations.InternalApi;

/**
 * Internal class for representing list chunks.
 */
@InternalApi
public class ListChunk
    extends Chunk
{

    /**
     * Indent for one list level in inet units.
     */
    public final static int INDENT_PER_LEVEL = 300;


    /**
     * Type of a disc bullet point.
     */
    public final static int DISK = 0;

    /**
     * Type of a square bullet point.
     */
    public final static int SQUARE = 1;

    /**
     * Type of a circle bullet point.
     */
    public final static int CIRCLE = 2;

    /**
     * Max value for a graphical bullet point.
     */
    public final static int GRAPHICAL_MAX = 2;

    /**
     * Min value for a textual bullet point.
     */
    public final static int TEXTUAL_MIN = 5;

    /**
     * Numeric bullet point.
     */
    public final static int NUMERIC = 5;

    /**
     * Upper case Roman symbols.
     */
    public final static int U_ROMAN = 6;

    /**
     * Lower case Roman symbols.
     */
    public final static int L_ROMAN = 7;

    /**
     * Upper case Latin symbols.
     */
    public final static int U_ALPHA = 8;

    /**
     * Lower case Latin symbols.
     */
    public final static int L_ALPHA = 9;

    /**
     * Radius of a bullet in inet units.
     */
    public final static int DISC_RADIUS = 45;

    private boolean beginningTag;

    private int listType;


    /**
     * @return returns type of a list with one of predefined listTypes
     */
    public int getListType()
    {
        return listType;
    }

    /**
     * @return boolean
     */
    public boolean isBeginningTag()
    {
        return beginningTag;
    }



    /**
     * Creates new instance of the list chunk.
     * 
     * @param listType What kind of list: numbered, bullet, alphabetical
     * @param beginningTag we are at the begin of list
     * @param indentLevel level of nesting
     */
    public ListChunk( int listType, boolean beginningTag, int indentLevel )
    {
        // Only the type and the tag flag are kept. The nesting level passed in is not stored.
        chunkType = LIST_CHUNK;
        this.beginningTag = beginningTag;
        this.listType = listType;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "ListChunk, type: " + listType + " beginning: " + beginningTag;
    }

    /**
     * @param num num
     * @param listType list type
     * @return string
     */
    public final static String convertNumber( int num, int listType )
    {
        // Graphical types and any value not handled below give an empty string.
        String result = "";
        if( listType == NUMERIC )
        {
            result = num + "";
        }
        else if( listType == U_ROMAN )
        {
            result = calculateRomanNumerals( num );
        }
        else if( listType == L_ROMAN )
        {
            result = calculateRomanNumerals( num ).toLowerCase();
        }
        else if( listType == U_ALPHA )
        {
            result = getLatinListValue( num, false );
        }
        else if( listType == L_ALPHA )
        {
            result = getLatinListValue( num, true );
        }
        return result;
    }

    /**
     * Convert a list item number to its associated item name.
     * 
     * @param number the list item index
     * @param lowerCase if lower case is to be used
     * @return the associated list item name
     */
    public static String getLatinListValue( int number, boolean lowerCase )
    {
        // Zero and negative numbers have no letter form.
        if( number <= 0 )
        {
            return "";
        }
        // 97 and 65 are the character codes of 'a' and 'A'.
        final int base = lowerCase ? 97 : 65;

        final int DIGET_COUNT = 25 + 1;
        StringBuilder result = new StringBuilder();

        while( number > 0 )
        {
            // Decrementing first gives bijective base 26 with no zero digit: 1 gives A, 26 gives
            // Z, 27 gives AA, 702 gives ZZ and 703 gives AAA.
            number--;
            result.insert( 0, (char)( ( number % DIGET_COUNT ) + base ) );
            number /= DIGET_COUNT;
        }

        return result.toString();
    }

    /**
     * @param num num
     * @return string
     */
    public final static String calculateRomanNumerals( int num )
    {
        int i;
        String r = "";
        String rn = "IVXLCDM";
        int r1 = 1000;

        // Numbers outside 1 to 4999 give the string "0".
        if( num < 1 || num >= 5000 )
        {
            return "0";
        }
        // 4000 to 4999 get one extra M up front, so the loop only sees 3000 to 3999. For example,
        // 4999 gives MMMMCMXCIX.
        if( num > 3999 )
        {
            r = r + rn.charAt( 6 );
            num = num - 1000;
        }
        // The loop walks thousands, hundreds, tens and units. Indexes 2i, 2i+1 and 2i+2 are the
        // one, five and ten letters of that place; for example, i = 1 gives X, L and C. At i = 3
        // the count is at most 3, so indexes past M are never read. For example, 1994 gives M, CM,
        // XC, IV.
        for( i = 3; i >= 0; i-- )
        {
            int cnt = num / r1;
            num = num % r1;
            switch( cnt )
            {
                case 4:
                    r = r + rn.charAt( 2 * i );
                    r = r + rn.charAt( 2 * i + 1 );
                    break;
                case 9:
                    r = r + rn.charAt( 2 * i );
                    r = r + rn.charAt( 2 * i + 2 );
                    break;
                case 0:
                    break;
                case 5:
                    r = r + rn.charAt( 2 * i + 1 );
                    break;
                default:
                    if( cnt > 5 )
                    {
                        r = r + rn.charAt( 2 * i + 1 );
                        cnt = cnt - 5;
                    }
                    for( int j = 0; j < cnt; j++ )
                    {
                        r = r + rn.charAt( 2 * i );
                    }
                    break;
            }
            r1 = r1 / 10;
        }
        return r;
    }
}

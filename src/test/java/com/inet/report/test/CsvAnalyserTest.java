/*
 * Tests the CSV Analyser. It takes the raw bytes of a file and a locale, and yields the headers, a
 * numeric type code per column and the parsed rows. The cases cover delimiter detection for
 * semicolon, comma and tab, and locale-dependent numbers and dates. Quoted fields with delimiters,
 * line breaks and doubled quotes are covered too, as are files without a header row and a long
 * file where two delimiters tie on every line.
 */
package com.inet.report.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.inet.report.database.csvdata.Analyser;

/**
 * CSV analysis: delimiter, header and column types.
 */
public class CsvAnalyserTest
{
    /**
     * Turns the text into UTF-8 bytes, the form the Analyser reads, and leaves the last two
     * constructor arguments at null and '\0'.
     */
    private static Analyser analyse( String csv, Locale locale )
    {
        return new Analyser( csv.getBytes( StandardCharsets.UTF_8 ), locale, null, '\0' );
    }

    @Test
    public void detectsDelimiterHeaderAndTypes()
    {
        // The German locale makes 1,5 and 1.234,25 decimal numbers and 01.02.2024 a date. The
        // quoted "Bob; Jr." keeps its semicolon inside one field.
        Analyser a = analyse( "name;amount;day;active;time\n" + "Alice;1,5;01.02.2024;true;10:15:00\n"
                        + "\"Bob; Jr.\";1.234,25;15.03.2024;false;23:59:59\n", Locale.GERMANY );
        assertArrayEquals( new String[] { "name", "amount", "day", "active", "time" }, a.getHeaders() );
        // The codes match the type names the next test gets as headers: 6 for numbers and 11 for
        // strings.
        assertArrayEquals( new int[] { 11, 6, 9, 8, 10 }, a.getColumnTypes() );
        List<Object[]> rows = a.getRows();
        assertEquals( 2, rows.size() );
        assertEquals( "Bob; Jr.", rows.get( 1 )[0] );
        // With German grouping and decimal signs, 1.234,25 gives 1234.25.
        assertEquals( 1234.25, ((Number)rows.get( 1 )[1]).doubleValue() );
        assertEquals( Date.valueOf( "2024-03-15" ), rows.get( 1 )[2] );
        assertEquals( Boolean.FALSE, rows.get( 1 )[3] );
    }

    @Test
    public void withoutHeaderNamesComeFromTypes()
    {
        // The first line holds a number and a datetime like every other line, and the expected
        // headers are the type names. The quoted last field spans a line break.
        Analyser a = analyse( "1,2024-01-05 10:00:00,x\n2,2024-01-06 11:30:00,y\n3,2024-01-07 12:00:00,\"multi\nline\"\n", Locale.US );
        assertArrayEquals( new String[] { "Number", "Datetime", "String" }, a.getHeaders() );
        assertArrayEquals( new int[] { 6, 15, 11 }, a.getColumnTypes() );
        assertEquals( 3, a.getRows().size() );
        assertEquals( "multi\nline", a.getRows().get( 2 )[2] );
    }

    @Test
    public void headerOfStringsIsDataIfRepeated()
    {
        // all columns are strings and a value equals the header name: the first row is data
        Analyser a = analyse( "a\tb\nc\td\na\tx\n", Locale.US );
        // The second string column is named String2 so that the two headers stay distinct.
        assertArrayEquals( new String[] { "String", "String2" }, a.getHeaders() );
        assertEquals( 3, a.getRows().size() );
    }

    @Test
    public void delimiterDetectionOverALongFileKeepsEveryRecord()
    {
        // comma and semicolon keep equal counts on every line, so detection compares the lines up to the end
        Analyser a = analyse( "x,y;z\n".repeat( 6000 ), Locale.US );
        // Either delimiter splits each line into two fields; the test only asks for two columns
        // and all 6000 lines as rows.
        assertEquals( 2, a.getHeaders().length );
        assertEquals( 6000, a.getRows().size() );
    }

    @Test
    public void doubledQuoteBeforeLineBreakKeepsFieldOpen()
    {
        // Each doubled quote stands for one quote, so the "" just before the line break must not
        // end the field, and the break stays inside the note.
        Analyser a = analyse( "name;note\nAlice;\"say \"\"hi\"\"\nthere\"\nBob;x\n", Locale.US );
        assertEquals( 2, a.getRows().size() );
        assertEquals( "say \"hi\"\nthere", a.getRows().get( 0 )[1] );
    }
}

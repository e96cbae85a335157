// Stand-in for the host platform: the storage of one named event log: a text file with one entry per line, the
// values separated by tabs (tab, newline, carriage return and backslash escaped with a backslash).
package com.inet.persistence;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The entries of one event log.
 */
public class EventLogPersistence
{
    private final Path file;

    EventLogPersistence( @Nonnull Path file )
    {
        this.file = file;
    }

    /**
     * Appends an entry.
     * @param values the values of the entry
     */
    public synchronized void append( @Nonnull String[] values )
    {
        StringBuilder line = new StringBuilder();
        for( int i = 0; i < values.length; i++ )
        {
            if( i > 0 )
            {
                line.append( '\t' );
            }
            String value = values[i] == null ? "" : values[i];
            for( int k = 0; k < value.length(); k++ )
            {
                char c = value.charAt( k );
                switch( c )
                {
                    case '\\':
                        line.append( "\\\\" );
                        break;
                    case '\t':
                        line.append( "\\t" );
                        break;
                    case '\n':
                        line.append( "\\n" );
                        break;
                    case '\r':
                        line.append( "\\r" );
                        break;
                    default:
                        line.append( c );
                }
            }
        }
        line.append( '\n' );
        try
        {
            Files.createDirectories( file.getParent() );
            try( BufferedWriter writer = Files.newBufferedWriter( file, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND ) )
            {
                writer.write( line.toString() );
            }
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * @return all entries, oldest first (a snapshot)
     */
    @Nonnull
    public synchronized Iterator<String[]> getEvents()
    {
        List<String[]> events = new ArrayList<>();
        List<String> lines;
        try
        {
            lines = Files.readAllLines( file, StandardCharsets.UTF_8 );
        }
        catch( NoSuchFileException e )
        {
            return events.iterator();
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
        for( String line : lines )
        {
            List<String> values = new ArrayList<>();
            StringBuilder value = new StringBuilder();
            for( int k = 0; k < line.length(); k++ )
            {
                char c = line.charAt( k );
                if( c == '\t' )
                {
                    values.add( value.toString() );
                    value.setLength( 0 );
                }
                else if( c == '\\' && k + 1 < line.length() )
                {
                    char next = line.charAt( ++k );
                    value.append( next == 't' ? '\t' : next == 'n' ? '\n' : next == 'r' ? '\r' : next );
                }
                else
                {
                    value.append( c );
                }
            }
            values.add( value.toString() );
            events.add( values.toArray( new String[0] ) );
        }
        return events.iterator();
    }
}

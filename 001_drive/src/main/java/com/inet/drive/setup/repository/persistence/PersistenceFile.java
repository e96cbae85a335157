package com.inet.drive.setup.repository.persistence;

import com.inet.drive.setup.repository.abstracts.RepositorySource;
import com.inet.persistence.PersistenceEntry;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * This Class represents a persistence file in a persistence folder
 */
public class PersistenceFile implements RepositorySource
{
    private String name;

    /**
     * Base against which stored names are resolved; a trailing "/" makes resolve append the name.
     */
    private final URI folderUri;

    PersistenceFile( URI uri, String name )
    {
        this.folderUri = uri;
        this.name = name;
    }

    /**
     * Checks if the item exists as a file
     *
     * @return true if the file exists, false if it doesn't
     */
    @Override
    public boolean exists()
    {
        PersistenceEntry entry = findEntry();
        return entry != null && entry.exists();
    }


    protected PersistenceEntry findEntry()
    {
        String fileName = this.name;
        // Names starting with "." are stored verbatim, except ".~" names. Those and all other
        // names are stored as URL-safe Base64 without padding.
        if( !fileName.startsWith( "." ) || fileName.startsWith( ".~" ) /* ignore hidden names, except for virtual entries */ )
        {
            fileName = Base64.getUrlEncoder().withoutPadding().encodeToString( this.name.getBytes( StandardCharsets.UTF_8 ) );
        }
        PersistenceEntry entry = PersistenceRoot.resolveEntry( folderUri.resolve( fileName ).toString() );
        if( !entry.exists() )
        {
            // A missing entry is reported as null, so callers never get an entry that does not
            // exist.
            return null;
        }
        return entry;
    }

    /**
     * Gets the inputstream of the file
     *
     * @return the stream from the file
     */
    @Override
    public InputStream openStream()
    {
        String fileName = name;
        // Uses the same name encoding as findEntry, but without the existence check.
        if( !fileName.startsWith( "." ) || fileName.startsWith( ".~" ) /* ignore hidden names, except for virtual entries */ )
        {
            fileName = Base64.getUrlEncoder().withoutPadding().encodeToString( fileName.getBytes( StandardCharsets.UTF_8 ) );
        }
        PersistenceEntry entry = PersistenceRoot.resolveEntry( folderUri.resolve( fileName ).toString() );
        return entry.getInputStream();
    }

    /**
     * Reads the comma separated list of names stored in the hidden entry that belongs to this file.
     *
     * @return the list of names, empty for hidden files or if no names are stored
     */
    @Override
    public List<String> getChildNames()
    {
        List<String> names = new ArrayList<>();
        // Hidden names have no name list.
        if( name.startsWith( "." ) )
        {
            return names;
        }
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString( name.getBytes( StandardCharsets.UTF_8 ) );
        // The name list lives in a sibling entry named "." plus the encoded name: "ab" is encoded
        // as "YWI", so the entry is ".YWI".
        PersistenceEntry nameList = PersistenceRoot.resolveEntry( folderUri.resolve( "." + encoded ).toString() );
        byte[] bytes = nameList.getBytes();
        if( bytes != null )
        {
            String namelist;
            try
            {
                // UTF-8 is always available on the Java platform.
                namelist = new String( bytes, "UTF-8" );
            }
            catch( UnsupportedEncodingException e )
            {
                namelist = new String( bytes );
            }
            // Splitting an empty string yields one empty name. Trailing empty names after commas
            // are dropped, and a list of only commas yields none.
            String[] splitted = namelist.split( "," );
            if( splitted.length > 0 )
            {
                names.addAll( Arrays.asList( splitted ) );
                return names;
            }
        }
        return names;
    }

    @Override
    public String getName()
    {
        return name;
    }
}

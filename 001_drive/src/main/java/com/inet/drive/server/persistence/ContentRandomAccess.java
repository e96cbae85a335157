/*
 * Gives random read access to a drive entry's stored content by resolving a separate persistence
 * entry once, when the object is built.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.api.feature.RandomAccess;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;

import java.io.IOException;

public class ContentRandomAccess implements RandomAccess
{

    private PersistenceEntry contentEntry;

    public ContentRandomAccess( PersistentDriveEntry entry )
    {
        // The content is stored next to the entry, under its storage path plus ".content".
        contentEntry = Persistence.getRecoveryEnabledInstance( ).resolve( entry.storagePath() + ".content" );
    }

    @Override
    public RandomAccessRead getRandomAccess( ) throws IOException
    {
        // With no stored content, the result is null rather than an exception, so callers must
        // check for null before reading.
        if( contentEntry == null || !contentEntry.exists( ) )
        {
            return null;
        }
        return contentEntry.getRandomAccessRead( );
    }
}

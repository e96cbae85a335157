package com.inet.drive.server.mount.file;

import com.inet.drive.api.feature.RandomAccess;
import com.inet.persistence.RandomAccessRead;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * RandomAccess implementation to access in local File objects
 */
public class FileRandomAccess implements RandomAccess
{

    private File file;

    /**
     * @param file the target file
     */
    public FileRandomAccess( @Nonnull File file )
    {
        this.file = file;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public RandomAccessRead getRandomAccess() throws IOException
    {
        // Returns null instead of throwing when no file was given.
        return file != null ? RandomAccessRead.wrap( file ) : null;
    }

}

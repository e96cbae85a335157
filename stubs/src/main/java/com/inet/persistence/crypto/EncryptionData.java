// Stand-in for the host platform: the header of encrypted persistence data. STAND-IN: this host never encrypts
// (PersistenceEntry.getCryptoInstance is a pass-through that stores plain data), so every value reads as
// "not encrypted" with a header size of 0.
package com.inet.persistence.crypto;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * The encryption header of stored data.
 */
public class EncryptionData
{
    private final boolean encrypted;

    private final int     headerSize;

    private EncryptionData( boolean encrypted, int headerSize )
    {
        this.encrypted = encrypted;
        this.headerSize = headerSize;
    }

    /**
     * Reads the header of stored data. This host stores no encrypted data, so nothing is read.
     * @param in the data
     * @return the header: not encrypted
     * @throws IOException never here
     */
    @Nonnull
    public static EncryptionData get( @Nonnull InputStream in ) throws IOException
    {
        return new EncryptionData( false, 0 );
    }

    /**
     * @return true if the data is encrypted (never on this host)
     */
    public boolean isEncrypted()
    {
        return encrypted;
    }

    /**
     * @return the size of the header in bytes before the encrypted data
     */
    public int getHeaderSize()
    {
        return headerSize;
    }
}

// Stand-in for the host platform: decrypts persistence data. STAND-IN: a pass-through, because this host stores
// the data unencrypted.
package com.inet.persistence.crypto;

import java.security.GeneralSecurityException;

import javax.annotation.Nonnull;

/**
 * An algorithm for encrypted persistence data.
 */
public class CryptoAlgorithm
{
    private final EncryptionData data;

    CryptoAlgorithm( @Nonnull EncryptionData data )
    {
        this.data = data;
    }

    /**
     * @return the header this algorithm was created for
     */
    @Nonnull
    public EncryptionData getEncryptionData()
    {
        return data;
    }

    /**
     * Decrypts a block. STAND-IN: returns the data unchanged (nothing is encrypted on this host).
     * @param blockIndex the index of the block
     * @param data the block
     * @param last true for the last block
     * @return the plain data
     * @throws GeneralSecurityException never here
     */
    @Nonnull
    public byte[] decryptBlock( int blockIndex, @Nonnull byte[] data, boolean last ) throws GeneralSecurityException
    {
        return data;
    }
}

// Stand-in for the host platform: creates the algorithm for encrypted persistence data. STAND-IN: a pass-through
// (this host stores the data unencrypted).
package com.inet.persistence.crypto;

import java.security.GeneralSecurityException;

import javax.annotation.Nonnull;

/**
 * Factory of crypto algorithms.
 */
public final class Crypto
{
    private Crypto()
    {
    }

    /**
     * @param password the password
     * @param salt the salt
     * @param data the header of the data
     * @return the algorithm (a pass-through)
     * @throws GeneralSecurityException never here
     */
    @Nonnull
    public static CryptoAlgorithm create( @Nonnull char[] password, @Nonnull byte[] salt, @Nonnull EncryptionData data ) throws GeneralSecurityException
    {
        return new CryptoAlgorithm( data );
    }
}

/*
 * Loads a user's mount description from the persistence entry under the mount manager path for
 * that user ID, decrypting it when its header says it is encrypted. To avoid accepting data that
 * was rewritten mid-read, the bytes are copied under a read lock, decrypted and parsed outside it,
 * then compared with a fresh read under a second lock. Only an unchanged result is returned and
 * passed to the consumer. A missing entry yields null, a failed decryption yields null without
 * calling the consumer, and repeated changes end in a DriveIOException.
 */
package com.inet.drive.api.mount;

import com.inet.drive.api.DriveIOException;
import com.inet.error.ErrorCode;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.crypto.Crypto;
import com.inet.persistence.crypto.CryptoAlgorithm;
import com.inet.persistence.crypto.EncryptionData;
import com.inet.thread.ServerLock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A helper class to load an encrypted {@link MountDescription} from the persistence. The data is only accepted if it
 * did not change while it was decrypted.
 */
final class MountDescriptionLoader
{
    static @Nullable MountDescription load( @Nonnull String userId, @Nonnull Consumer<MountDescription> consumer )
    {
        Persistence persistence = Persistence.getRecoveryEnabledInstance();
        String path = "/drive/mountmanager/" + userId;
        PersistenceEntry entry = persistence.resolve( path );
        // retry because the entry can be rewritten while it is decrypted
        for( int i = 0; i < 3; i++ )
        {
            byte[] bytes;
            try( ServerLock readLock = persistence.getReadLock( path, 200 ) )
            {
                byte[] pureBytes = entry.getBytes();
                if( pureBytes == null )
                {
                    return null;
                }
                // A separate copy is kept so the later comparison checks against the bytes
                // actually decrypted, independent of the array returned by the next read.
                bytes = pureBytes.clone();
            }
            // Decryption and JSON parsing run without holding the lock, which is why the bytes
            // must be checked again afterwards.
            String json = decryptDescription( userId, bytes );
            MountDescription config = json == null ? null
                                                   : new Json().fromJson( json, MountDescription.class );

            try( ServerLock readLock = persistence.getReadLock( path, 200 ) )
            {
                byte[] pureBytes = entry.getBytes();
                // The entry may have been removed while decrypting; that counts as having no
                // description.
                if( pureBytes == null || !entry.exists() )
                {
                    return null;
                }
                // Any difference means a concurrent rewrite, so this result is discarded and the
                // next attempt starts.
                if( !Arrays.equals( bytes, pureBytes ) )
                {
                    continue;
                }
                // The consumer only receives a description whose bytes were verified unchanged; if
                // decryption failed, null is returned without calling it.
                if( json != null )
                {
                    consumer.accept( config );
                }
                return config;
            }
        }
        // Reached only when all three attempts saw the bytes change between the two reads.
        throw new DriveIOException( "Mount description changed while loading: " + userId );
    }

    /**
     * Turns the stored bytes into JSON text, using the encryption header at the start of the bytes
     * and the user ID to build the cipher; returns null only when decryption itself fails.
     */
    private static @Nullable String decryptDescription( @Nonnull String userId, byte[] bytes )
    {
        EncryptionData encData;
        CryptoAlgorithm crypto;
        try( InputStream in = new ByteArrayInputStream( bytes ) )
        {
            encData = EncryptionData.get( in );
            crypto = Crypto.create( userId.toCharArray(), userId.getBytes( StandardCharsets.UTF_8 ), encData );
        }
        catch( IOException | GeneralSecurityException ex )
        {
            // Header or cipher setup failures are rethrown unchecked rather than treated like a
            // failed decryption.
            throw ErrorCode.throwAny( ex );
        }
        // Unencrypted data is taken as UTF-8 text in full, without removing any header bytes.
        byte[] jsonBytes = bytes;
        if( encData.isEncrypted() )
        {
            int headerSize = crypto.getEncryptionData().getHeaderSize();
            try
            {
                // The header is cut off and the rest decrypted as block 0; for example, with a
                // 16-byte header and 100 stored bytes, bytes 16 to 99 are decrypted.
                jsonBytes = crypto.decryptBlock( 0, Arrays.copyOfRange( bytes, headerSize, bytes.length ), true );
            }
            catch( GeneralSecurityException e )
            {
                // no description is returned if the decryption fails
                LogManager.getConfigLogger().error( e );
                return null;
            }
        }
        return new String( jsonBytes, StandardCharsets.UTF_8 );
    }
}

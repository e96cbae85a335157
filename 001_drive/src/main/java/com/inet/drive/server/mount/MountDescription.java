package com.inet.drive.server.mount;

import com.inet.annotations.JsonData;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.server.oauth.OAuthConfig;
import com.inet.drive.server.oauth.OAuthProvider;
import com.inet.drive.server.persistence.PersistenceFolder;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ServerLock;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is a property storage for a mounted folder. The provider key selects the
 * MountProvider that is registered in the ProviderRegistry, for example a provider configuration like
 * { url: "https://cloud.example/remote.php/dav/files/user/test", user: user, password: password }.
 *
 */
@JsonData
public class MountDescription
{
    public static final String REFRESH_TOKEN = "refreshToken";

    /**
     * The file path of an entry inside the mounted provider
     */
    public static final String PROVIDER_PATH = "MOUNT_PATH";

    /**
     * A unique id for an entry in the mounted provider
     */
    public static final String INNERPROVIDER_ID = "MOUNT_ID";

    /**
     * Cached result of the registry lookup. getProviderInstance rebuilds it from the provider key
     * when it is null.
     */
    private transient MountProvider<?> mountProvider;

    private String name;

    private String id;

    private GUID userID;

    private String provider;

    private Map<String, Object> providerConfig;

    private MountDescription()
    {

    }

    /**
     * Constructor, a new internal id is always generated.
     *
     * @param provider       The key for the provider, for example PERSISTENCE_PROVIDER for persistence
     * @param providerConfig The mount properties.
     * @param userID         The id of the user who owns the mount point.
     * @param path           The path of the mount point.
     */
    MountDescription( String provider, Map<String, Object> providerConfig, GUID userID, String path )
    {
        this.provider = provider;
        this.providerConfig = providerConfig;
        this.userID = userID;
        // The id has to be set before setPath, because setPath calls save(), which stores the
        // entry under a key built from the id.
        this.id = GUID.generateNew().toString();

        // This stores the new mount right away, so every constructed instance already has a stored
        // entry.
        setPath( path );
    }

    @Nonnull
    public Map<String, Object> getProviderConfig()
    {
        if( providerConfig == null )
        {
            providerConfig = new HashMap<>();
        }
        return providerConfig;
    }

    @Nonnull
    @SuppressWarnings( "unchecked" )
    private MountProvider<Object> getProviderInstance()
    {
        if( mountProvider == null )
        {
            // An unregistered provider key throws IllegalStateException instead of returning null.
            MountProvider found = ProviderRegistry.providers.get( provider );
            if( found == null )
            {
                throw new IllegalStateException( "Provider not found for: " + provider );
            }
            else
            {
                mountProvider = found;
            }
        }
        return (MountProvider<Object>)mountProvider;
    }

    /**
     * @return The provider key.
     */
    public String getProvider()
    {
        return provider;
    }


    public OAuthConfig getOAuthConfig( OAuthProvider<?> provider )
    {
        // The updater writes into this same map, so a renewed refresh token shows up in later
        // getOAuthConfig calls.
        final Map<String, Object> providerConfig = getProviderConfig();
        // stores a renewed refresh token in the mount properties
        final Consumer<OAuthConfig> updater = (oauthConfig) ->
        {
            // A renewed refresh token is stored and saved at once, so it is kept across restarts.
            providerConfig.put( MountDescription.REFRESH_TOKEN, oauthConfig.getRefreshToken() );
            save();
        };

        final String refreshToken = (String)providerConfig.get( REFRESH_TOKEN );
        return new OAuthConfig( provider, refreshToken, updater );
    }

    /**
     * Return the root of the mounted folder.
     *
     * @param parent An optional parenting {@link PersistenceFolder}.
     * @return The drive entry.
     */
    @Nonnull
    public DriveEntry resolve(@Nullable PersistenceFolder parent )
    {
        return resolvePath( parent, "" );
    }


    /**
     * Return the {@link DriveEntry} for the given id.
     *
     * @param parent An optional parenting {@link PersistenceFolder}.
     * @param id The id can be different to the path, depending on the provider
     * @return The drive entry.
     */
    @Nullable
    public DriveEntry resolveID( @Nullable PersistenceFolder parent, String id)
    {
        try
        {
            return getProviderInstance().resolveID( parent, this, id );
        }
        catch( Throwable e )
        {
            // Failures from the persistence provider are rethrown. Other providers return an
            // ErrorDriveEntry, so one failing mount does not break the listing.
            if( getProvider().equals( "PERSISTENCE_PROVIDER" ))
            {
                throw e;
            }
            return new ErrorDriveEntry( this, e );
        }
    }

    /**
     * Return the {@link DriveEntry} for the given path.
     *
     * @param parent An optional parenting {@link PersistenceFolder}.
     * @return The drive entry.
     */
    @Nullable
    public DriveEntry resolvePath(@Nullable PersistenceFolder parent, String path )
    {
        try
        {
            return getProviderInstance().resolvePath( parent, this, path );
        }
        catch( Throwable e )
        {
            // Same error rule as resolveID: persistence failures are rethrown, and other providers
            // get an ErrorDriveEntry.
            if( getProvider().equals( "PERSISTENCE_PROVIDER" ))
            {
                throw e;
            }
            return new ErrorDriveEntry( this, e );
        }
    }

    /**
     * @return The mounted name.
     */
    @Nonnull
    public String getName()
    {
        if( name == null )
        {
            return "";
        }
        else
        {
            return name;
        }
    }

    /**
     * @return The unique id of the mount point.
     */
    @Nonnull
    public GUID getID()
    {
        // The id is kept as a string and parsed on each call.
        return GUID.valueOf( id );
    }

    /**
     * @return The path of the mounted folder.
     */
    @Nonnull
    public String getPath()
    {
        return providerConfig.get( PROVIDER_PATH ) == null ? "" : providerConfig.get( PROVIDER_PATH ).toString();
    }

    /**
     * @return The userID they opened the mountPoint
     */
    public GUID getUserID()
    {
        return userID;
    }


    /**
     * Sets the path property.
     *
     * @param path The path of the mount point.
     */
    public void setPath(@Nonnull String path )
    {
        // Each setter saves the whole object right away.
        providerConfig.put( PROVIDER_PATH, path );
        save();
    }

    public void setInnerProviderID(@Nonnull String startID )
    {
        providerConfig.put( INNERPROVIDER_ID, startID );
        save();
    }

    /**
     * Sets the folder name.
     * @param name The mount point name.
     */
    public void setName(String name )
    {
        this.name = name;
        save();
    }

    @Override
    public String toString()
    {
        return "MountDescription{" + "name='" + name + '\'' + ", id=" + id + ", path='" + getPath() + '\'' + ", inner provider id='" + getProviderConfig().get( INNERPROVIDER_ID ) + '\'' + ", userID=" + userID + ", provider='" + getProvider() + "\'}";
    }

    /**
     * Writes the mount point properties into the database.
     */
    void save()
    {
        // Get the entry from persistence
        final PersistenceEntry entry =
            Persistence.getRecoveryEnabledInstance().resolve( "/drive/mountmanager/" + id );
        // Stored JSON is replaced only while holding the write lock for this mount's key.
        try (ServerLock writeLock = Persistence.getRecoveryEnabledInstance().getWriteLock( "/drive/mountmanager/" + id, 100 ))
        {
            entry.setString( new Json().toJson( this ) );
        }
    }

    /**
     * Deletes the mount properties from the database.
     */
    void delete()
    {
        final PersistenceEntry entry =
                Persistence.getRecoveryEnabledInstance().resolve( "/drive/mountmanager/" + id );
        // Uses the same key and lock as save(), so a delete cannot interleave with a write.
        try (ServerLock writeLock = Persistence.getRecoveryEnabledInstance().getWriteLock( "/drive/mountmanager/" + id, 100 ))
        {
            entry.deleteValue();
        }
    }
}

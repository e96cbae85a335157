package com.inet.drive.api.feature;

import com.inet.annotations.JsonData;
import com.inet.drive.api.DriveIDUtils;
import com.inet.id.GUID;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ShareLink
 */
@JsonData
@SuppressWarnings("unused")
public class ShareAnonymLink
{

    @Nonnull
    private String id;

    @Nonnull
    private List<String> permissions;

    private long creationTime;

    @Nullable
    private String password;

    private long expirationTime;

    @Nonnull
    private GUID owner;

    @Nonnull
    private String entryID;

    /**
     * Used only for JSON deserialization. This path skips the ID check and the password and
     * expiration normalization done by the public constructor, so the fields hold whatever was
     * stored.
     */
    @SuppressWarnings("unused") // Used by json processor
    private ShareAnonymLink()
    {
        // Required for framework
    }

    /**
     * Creates a link to the shared root.
     *
     * @param linkID the id of the link
     * @param owner the guid of the owner who shared the link
     * @param entryID the drive entry id of the shared entry
     * @param permissions the permissions to restrict the access
     * @param creationTime the creation time
     * @param password a password or null
     * @param expirationTime a timstamp where this link gets invalid or 0
     */
    public ShareAnonymLink( @Nonnull String linkID, @Nonnull GUID owner, @Nonnull String entryID, @Nonnull List<String> permissions, long creationTime, @Nullable String password, long expirationTime )
    {
        this.entryID = entryID;
        this.id = linkID;
        this.owner = owner;
        this.permissions = permissions;
        this.creationTime = creationTime;
        // Trimmed, and null when blank. For example, "  abc " becomes "abc" and "   " means no
        // password.
        this.password = normalizePassword( password );
        // Any value of 0 or below is stored as 0, which means the link never expires. For example,
        // -5 becomes 0.
        setExpirationTime( expirationTime );

        // Runs after all fields are assigned. The link ID must yield a shared root ID that
        // DriveIDUtils accepts, otherwise construction fails with an exception naming the ID.
        if( DriveIDUtils.getSharedRootID( this.id ) == null || !DriveIDUtils.isID( DriveIDUtils.getSharedRootID( this.id ) ) )
        {
            throw new RuntimeException( "Shared ID is not valid -> \"" + this.id + "\"" );
        }
    }

    /**
     * Returns the timestamp of creation
     *
     * @return the timestamp of creation
     */
    public long getCreationTime()
    {
        return creationTime;
    }

    /**
     * Returns the password of this share or null
     *
     * @return the password of this share or null
     */
    @Nullable
    public String getPassword()
    {
        return password;
    }

    /**
     * Gets the timestamp when this share is expiring.
     *
     * @return the date when this share is expiring or 0 for never expiring
     */
    public long getExpirationTime()
    {
        // Clamps again because a deserialized instance may hold a negative value that never went
        // through setExpirationTime.
        if( expirationTime <= 0 )
        {
            return 0L;
        }
        return expirationTime;
    }

    /**
     * Returns the permissions for this share.
     *
     * @return the permissions for this share
     */
    @Nonnull
    public List<String> getPermissions()
    {
        return permissions;
    }

    /**
     * Gets the unique id of this link
     * 
     * @return id
     */
    @Nonnull
    public String getId()
    {
        return id;
    }

    /**
     * Gets the owner of this share.
     *
     * @return the owner of this share
     */
    @Nonnull
    public GUID getOwner()
    {
        return owner;
    }

    /**
     * Overwrite the permissions of this share
     *
     * @param permissions the permissions
     */
    public void setPermissions( @Nonnull List<String> permissions )
    {
        // Stored by reference and not copied, so later changes the caller makes to the list are
        // visible through getPermissions.
        this.permissions = permissions;
    }

    /**
     * Overwrite the password of this share
     *
     * @param password the password or null
     */
    public void setPassword( @Nullable String password )
    {
        this.password = normalizePassword( password );
    }

    /**
     * Overwrite the expiration time of this share
     *
     * @param expirationTime 0 for no expiration time otherwise an timestamp
     */
    public void setExpirationTime( long expirationTime )
    {
        if( expirationTime <= 0 )
        {
            this.expirationTime = 0;
        }
        else
        {
            this.expirationTime = expirationTime;
        }
    }

    /**
     * Get the id of the drive entry that is the root of this shared entry
     *
     * @return drive entry id
     */
    @Nonnull
    public String getDriveEntryID()
    {
        return entryID;
    }

    /**
     * True if the share expiration time is reached (server time)
     *
     * @return true if the share expiration time is reached (server time)
     */
    public boolean isExpired()
    {
        // A value of 0 or below never expires. The comparison is strict, so the link is still
        // valid in the exact millisecond of its expiration time.
        if( expirationTime <= 0 )
        {
            return false;
        }
        return System.currentTimeMillis() > getExpirationTime();
    }

    private static @Nullable String normalizePassword( @Nullable String password )
    {
        if( password == null )
        {
            return null;
        }
        password = password.trim();
        if( password.isEmpty() )
        {
            return null;
        }
        return password;
    }

    @Override
    public int hashCode()
    {
        // Hash and equality use only the ID. A link whose password, permissions or expiration have
        // changed still equals the old one; use equalsObject to compare all values.
        return Objects.hash( id );
    }

    @Override
    public boolean equals( @Nullable Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        // Uses instanceof, so subclass instances with the same ID are equal as well.
        if( !(obj instanceof ShareAnonymLink) )
        {
            return false;
        }
        ShareAnonymLink other = (ShareAnonymLink)obj;
        return Objects.equals( id, other.id );
    }

    /**
     * True if this object has the same value as the provided shared link object.
     *
     * @param obj another object
     * @return true if this object has the same value as the provided shared link object.
     */
    public final boolean equalsObject( Object obj )
    {
        if( !(obj instanceof ShareAnonymLink) )
        {
            return false;
        }
        ShareAnonymLink other = (ShareAnonymLink)obj;
        // Compares the raw expiration field rather than getExpirationTime(). A deserialized -1 and
        // a 0 therefore differ here even though both mean never. The permissions lists must match
        // in order. The ID, owner and entry ID of this object must not be null.
        return creationTime == other.creationTime && expirationTime == other.expirationTime
               && id.equals( other.id ) && Objects.equals( permissions, other.permissions )
               && Objects.equals( password, other.password ) && owner.equals( other.owner )
               && entryID.equals( other.entryID );
    }
}

package com.inet.drive.api.feature;

import com.inet.annotations.JsonData;
import com.inet.drive.api.DriveIDUtils;
import com.inet.id.GUID;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * implements the logic of anonymous links that were not shared with any user or group in general these were only just
 * links for the extent of an anonym user.
 */
@JsonData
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

    @SuppressWarnings("unused") // used by JSON
    private ShareAnonymLink()
    {
    }

    /**
     * Create a new instance.
     *
     * @param linkID the link ID
     * @param owner the owner of the link
     * @param entryID the entry id of a link that the owner wants to share.
     * @param permissions the link permissions or an empty list
     * @param creationTime the creation time in milliseconds
     * @param password a password that is required to access the link or null
     * @param expirationTime the time in milliseconds if and when the validity of the link expires
     */
    public ShareAnonymLink( @Nonnull String linkID, @Nonnull GUID owner, @Nonnull String entryID, @Nonnull List<String> permissions, long creationTime, @Nullable String password, long expirationTime )
    {
        this.entryID = entryID;
        this.id = linkID;
        this.owner = owner;
        // Stores the caller's list itself rather than a copy, so later changes to that list show
        // up in this link.
        this.permissions = permissions;
        this.creationTime = creationTime;
        this.password = password;
        // Goes through the setter so that a non-positive time is stored as 0, for example -5
        // becomes 0.
        setExpirationTime( expirationTime );

        // Checked after all fields are assigned. An id without a valid shared root ID throws a
        // RuntimeException, so no invalid link is ever constructed this way.
        if( DriveIDUtils.getSharedRootID( id ) == null || !DriveIDUtils.isID( DriveIDUtils.getSharedRootID( id ) ) )
        {
            throw new RuntimeException( "Shared ID is not valid -> \"" + id + "\"" );
        }
    }

    /**
     * Returns the creation time in milliseconds
     *
     * @return the creation time in milliseconds
     */
    public long getCreationTime()
    {
        return creationTime;
    }

    /**
     * Returns the password used to access the link or null if no password is required
     *
     * @return the password string
     */
    @Nullable
    public String getPassword()
    {
        return password;
    }

    /**
     * Returns the date and time if and when the validity of the anonymous link expires (0 if no expiration specified).
     * the time is specified in milliseconds
     *
     * @return the expiration time in milliseconds
     */
    public long getExpirationTime()
    {
        // Normalizes again here because deserialization can set the field without going through
        // setExpirationTime.
        if( expirationTime <= 0 )
        {
            return 0;
        }
        return expirationTime;
    }

    /**
     * lists the provided permissions of the link
     *
     * @return permissions of {@link com.inet.drive.api.feature.Permissions} or empty list
     */
    @Nonnull
    public List<String> getPermissions()
    {
        return permissions;
    }

    /**
     * the whole link ID including shared rootID
     *
     * @return link ID
     */
    @Nonnull
    public String getId()
    {
        return id;
    }

    /**
     * the owner of the link
     *
     * @return the owner of the link
     */
    @Nonnull
    public GUID getOwner()
    {
        return owner;
    }

    /**
     * Set the permissions of the link
     *
     * @param permissions list of {@link com.inet.drive.api.feature.Permissions}
     */
    public void setPermissions( @Nonnull List<String> permissions )
    {
        this.permissions = permissions;
    }

    /**
     * Sets a new password for this link.
     *
     * @param password or null
     */
    public void setPassword( @Nullable String password )
    {
        this.password = password;
    }

    /**
     * set a new expiration time
     *
     * @param expirationTime new expiration time
     */
    public void setExpirationTime( long expirationTime )
    {
        // Stores 0 to mean no expiration. Any negative input collapses to 0.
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
     * @return the id of the drive entry that is descriped by this instance.
     */
    @Nonnull
    public String getDriveEntryID()
    {
        return entryID;
    }

    /**
     * Test whether this link is expired.
     *
     * @return true if this link expire and is not active.
     */
    public boolean isExpired()
    {
        // A time of 0 or less never expires. The strict comparison keeps the link valid for the
        // exact expiration millisecond: with expirationTime 1000, a now of 1000 is not expired and
        // 1001 is expired.
        if( expirationTime <= 0 )
        {
            return false;
        }
        return System.currentTimeMillis() > getExpirationTime();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Hashes only the id, which matches equals. Links that differ only in permissions or
        // password land in the same hash bucket and are equal.
        return Objects.hash( id );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( @Nullable Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        // Uses instanceof, so a subclass instance with the same id also counts as equal.
        if( !( obj instanceof ShareAnonymLink ) )
        {
            return false;
        }
        ShareAnonymLink other = (ShareAnonymLink)obj;
        return Objects.equals( id, other.id );
    }

    /**
     * Compares all fields of this link with the given object.
     */
    public final boolean equalsObject( Object o )
    {
        if( o instanceof ShareAnonymLink )
        {
            ShareAnonymLink temp = (ShareAnonymLink)o;
            // Compares every field, unlike equals. The password and permissions are compared with
            // null-safe checks, while id, owner and entryID are expected to be non-null.
            return creationTime == temp.creationTime && expirationTime == temp.expirationTime &&
                id.equals( temp.id ) && Objects.equals( permissions, temp.permissions ) &&
                Objects.equals( password, temp.password ) && owner.equals( temp.owner ) && entryID.equals( temp.entryID );
        }
        else
        {
            return false;
        }
    }
}

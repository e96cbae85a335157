/*
 * Maps the Google capability flags of one entry onto two permission types, VIEWER and EDITOR,
 * which are reported for one owner id only. Permissions cannot be changed, so every mutator throws
 * UnsupportedOperationException.
 */
package com.inet.drive.server.google;

import com.inet.drive.api.feature.Permission;
import com.inet.drive.api.feature.Permissions;
import com.inet.id.GUID;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class GooglePermissions implements Permissions
{

    private GUID ownerID;
    private GoogleDriveEntry entry;
    /**
     * Passed to canWrite when the EDITOR permission is evaluated.
     */
    private boolean folder;

    public GooglePermissions( GUID ownerID, GoogleDriveEntry entry, boolean folder )
    {
        this.ownerID = ownerID;
        this.entry = entry;
        this.folder = folder;
    }

    @Override
    public boolean hasPermission( @Nonnull String permissionType )
    {
        if( "VIEWER".equals( permissionType ) )
        {
            return entry.getResource().canRead();
        }
        if( "EDITOR".equals( permissionType ) )
        {
            return entry.getResource().canWrite( folder );
        }
        // Any permission type other than VIEWER or EDITOR is reported as granted.
        return true;
    }

    @Override
    public void addPermissions( @Nonnull GUID userOrGroupId, boolean isGroup, @Nonnull Permission... permissions )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removePermission( @Nonnull GUID userOrGroupId, boolean isGroup, @Nonnull String... permissionTypes )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPermissions( boolean isGroup, @Nonnull Map<GUID, Map<String, Boolean>> permissions )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearPermission()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public @Nonnull Map<@Nonnull GUID, Map<String, Boolean>> getPermissions( boolean isGroup )
    {
        Map<GUID, Map<String, Boolean>> list = new HashMap<>();

        // Groups never hold permissions here, so the map stays empty.
        if( isGroup )
        {
            return list;
        }

        Map<String, Boolean> perm = new HashMap<>();
        perm.put( "VIEWER", entry.getResource().canRead() );
        perm.put( "EDITOR", entry.getResource().canWrite( folder ) );
        // The single map entry is keyed by the owner id, with both flags read from the current
        // resource.
        list.put( ownerID, perm );

        return list;
    }

    @Override
    public @Nonnull List<String> getAvailablePermissions()
    {
        return Arrays.asList( "VIEWER", "EDITOR" );
    }

}

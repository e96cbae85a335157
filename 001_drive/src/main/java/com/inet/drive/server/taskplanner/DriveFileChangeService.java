/*
 * Registers the drive as a task-planner file-change source under the name "drive". It requires the
 * drive permission, accepts every path, and creates a DriveFileChangeObserver for each watched
 * path.
 */
package com.inet.drive.server.taskplanner;

import com.inet.drive.api.DrivePermission;
import com.inet.permissions.Permission;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.trigger.filechange.FileChangeObserver;
import com.inet.taskplanner.server.api.trigger.filechange.FileChangeService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of the FileChangeService for drive
 */
public class DriveFileChangeService implements FileChangeService
{

    @Override
    public @Nonnull String getExtensionName()
    {
        return "drive";
    }

    @Override
    public @Nullable Permission getRequiredPermission()
    {
        return DrivePermission.DRIVE_PERMISSION;
    }

    @Override
    public void validatePath( @Nonnull String path ) throws ValidationException
    {
        // every path is accepted
    }

    @Override
    public @Nonnull FileChangeObserver createObserver( @Nonnull String path, boolean forFolder )
    {
        // The scheme prefix is optional: "drive:/Home/in" and "/Home/in" both yield the observer
        // path "/Home/in".
        String prefix = "drive:";
        if( path.startsWith( prefix ) )
        {
            path = path.substring( prefix.length() );
        }
        return new DriveFileChangeObserver( path, forFolder );
    }

}

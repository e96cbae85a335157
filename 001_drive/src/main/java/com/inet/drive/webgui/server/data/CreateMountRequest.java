/*
 * Carries the JSON fields of a mount creation request: the parent id, the mount name and the mount
 * description data. Each is read through its own getter and none has a setter.
 */
package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

/**
 * A request to create a new folder mount.
 *
 */
@JsonData
public class CreateMountRequest
{

    private String parentId;
    private String mountName;

    private MountDescriptionData description;

    private CreateMountRequest()
    {
    }

    public String getParentId()
    {
        return parentId;
    }

    public String getMountName()
    {
        return mountName;
    }

    public MountDescriptionData getDescription()
    {
        return description;
    }
}

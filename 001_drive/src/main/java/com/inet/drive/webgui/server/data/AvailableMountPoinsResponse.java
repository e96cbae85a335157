package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Response for a request to look up the available mount points.
 * <p/>
 * Contains three fields: The field "mounts" contains the available mount points. The field "newmounts" contains the
 * list of new mount points that are not configured. The field "hasConfigPermission" contains whether the user has the
 * configuration permission.
 */
@JsonData
public class AvailableMountPoinsResponse
{

    private List<MountDescriptionData> mounts;

    private List<MountDescriptionData> newmounts;

    private boolean hasConfigPermission;

    /**
     * @param mounts the list of available mount points
     * @param newmounts the list of new detected mount points
     * @param hasConfigPermission true if the user has the configuration permission
     */
    public AvailableMountPoinsResponse( List<MountDescriptionData> mounts, List<MountDescriptionData> newmounts,
                                        boolean hasConfigPermission )
    {
        // The lists are stored as passed in, not copied, so later changes by the caller show up in
        // the response.
        this.mounts = mounts;
        this.newmounts = newmounts;
        this.hasConfigPermission = hasConfigPermission;
    }

}

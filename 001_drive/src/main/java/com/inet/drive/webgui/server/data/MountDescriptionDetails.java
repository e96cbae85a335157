package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Model to represent the details of a mount description to the client
 */
@JsonData
public class MountDescriptionDetails
{

    private String id;

    private String remotePath;

    private List<String> localPaths;

    private boolean canConnect;

    private String providerName;

    /**
     * @param id the GUID
     * @param providerName the display name of the provider
     * @param remotePath the remote path (physical)
     * @param localPaths logical paths to request with /remoteFile and with /drive
     * @param canConnect true if the provider is reachable
     */
    public MountDescriptionDetails( String id, String providerName, String remotePath, List<String> localPaths,
                                    boolean canConnect )
    {
        this.id = id;
        this.providerName = providerName;
        this.remotePath = remotePath;
        // The list is stored as passed, not copied; the client can request each logical path with
        // /remoteFile and with /drive.
        this.localPaths = localPaths;
        this.canConnect = canConnect;
    }
}

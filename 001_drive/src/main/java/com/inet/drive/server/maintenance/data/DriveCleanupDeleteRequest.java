/*
 * JSON request body for the cleanup delete call, carrying the ids of the home folders picked for
 * deletion.
 */
package com.inet.drive.server.maintenance.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

@JsonData
public class DriveCleanupDeleteRequest {

    private List<String> selectedHomeFolders = new ArrayList<>();

    /**
     * @return selected home folders by id
     */
    public List<String> getSelectedHomeFolders() {
        return selectedHomeFolders;
    }
}

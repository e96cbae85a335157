/*
 * Holds the JSON state of one mount: its name, provider, type, path, refresh token and a
 * validation status with an error text.
 */
package com.inet.drive.structure;

import com.inet.annotations.JsonData;

@JsonData
public class DriveMountConfig {



    private DriveConfigStatus status;
    private String error;
    private String name;
    private String provider;
    private String type;

    private String refreshtoken;
    private String path;

    private DriveMountConfig() {

    }

    /**
     * Status and error are replaced together.
     */
    public void updateStatus(DriveConfigStatus status, String error ) {
        this.status = status;
        this.error = error;
    }

}

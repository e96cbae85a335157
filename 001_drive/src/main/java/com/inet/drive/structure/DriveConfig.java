/*
 * Holds one drive configuration as JSON data: its type, an active flag, a validation status with
 * an error text, and four string slots that are read by name.
 */
package com.inet.drive.structure;

import com.inet.annotations.JsonData;

@JsonData
public class DriveConfig {
    private transient String templates;

    private boolean active;
    private DriveConfigStatus status;
    private String error;
    private String key1;
    private String key2;
    private String key3;
    private String key4;
    private String type;

    private DriveConfig() {

    }

    public DriveConfig(String type, DriveConfigStatus status, String error, boolean active) {
        this.type = type;
        this.status = status;
        this.error = error;
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public String getType() {
        return type;
    }

    /**
     * Status and error are replaced together, so passing null as the error clears any earlier
     * message.
     */
    public void updateStatus(DriveConfigStatus status, String error ) {
        this.status = status;
        this.error = error;
    }

    /**
     * The parameter shadows the field key1, hence this.key1. Any name other than key1 to key4
     * returns an empty string, while an unset slot returns null. A null key throws
     * NullPointerException from the string switch.
     */
    public String getKeyValue( String key1 ) {
        switch (key1) {
            case "key1":
                return this.key1;
            case "key2":
                return this.key2;
            case "key3":
                return key3;
            case "key4":
                return key4;
        }
        return "";
    }
}

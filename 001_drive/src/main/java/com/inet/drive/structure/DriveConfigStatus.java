package com.inet.drive.structure;

import com.inet.annotations.JsonData;

/**
 * Valid is meant only for a successful test call. An expired session token alone does not make a
 * config Invalid.
 */
@JsonData
public enum DriveConfigStatus {
    /**
     * The config is fully valid and required data is present. This should be used only if a test call was successfully. An expired session token does not have to be the state of an invalid config.
     */
    Valid,
    /**
     * The config is not valid.
     */
    Invalid,
    /**
     * The config could not be validated.
     *
     */
    Locked,
    /**
     * The config is not known. Validity can not checked or required data is missing.
     */
    Unknown;

}

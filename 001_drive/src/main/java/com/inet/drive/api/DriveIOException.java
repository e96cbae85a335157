/*
 * Unchecked exception for failed drive I/O operations; besides a message and an optional cause it
 * can carry a text of details reported by a server.
 */
package com.inet.drive.api;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * General drive io operation exception.
 *
 */
@InternalApi
public class DriveIOException extends RuntimeException {

    private String serverDetails;

    public DriveIOException(@Nonnull String message){
        super(message);
    }

    public DriveIOException(@Nonnull String message, @Nonnull Throwable cause) {
        super(message, cause);
    }

    /**
     * Only this constructor sets serverDetails, so after the other two getServerDetails returns
     * null.
     */
    public DriveIOException(@Nonnull String message, @Nonnull Throwable cause, @Nullable String serverDetails) {
        super(message, cause);
        this.serverDetails = serverDetails;
    }

    @Nullable
    public String getServerDetails(){
        return serverDetails;
    }

}

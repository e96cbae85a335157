package com.inet.drive.server.eventlog;

import com.inet.annotations.JsonData;
import com.inet.drive.api.DriveOperationConflictException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An entry for an operation leading to a conflict choice with server side event logging
 */
@JsonData
public class OperationEntryForEventLog
{

    /**
     * Stored from the constructor's resourcepath parameter. The class has no getters, so the
     * fields exist only to be serialized into the event log.
     */
    @Nonnull
    private String path;

    @Nonnull
    private String newpath;

    /**
     * May be null; the constructor accepts a null resolution and stores it unchanged.
     */
    @Nullable
    private DriveOperationConflictException.RESOLUTION resolution;

    /**
     * Leaves every field null until the deserializer fills them in.
     */
    @SuppressWarnings("unused")
    private OperationEntryForEventLog()
    {
        // for deserialization by JSON and BON
    }

    /**
     * Create a new {@link OperationEntryForEventLog}
     * 
     * @param resourcepath the path of the affected resource
     * @param newpath the path of the target
     * @param resolution the resolution which was done or can be done during the operation
     */
    public OperationEntryForEventLog( @Nonnull String resourcepath, @Nonnull String newpath,
            @Nullable DriveOperationConflictException.RESOLUTION resolution )
    {
        this.path = resourcepath;
        this.resolution = resolution;
        this.newpath = newpath;
    }

}

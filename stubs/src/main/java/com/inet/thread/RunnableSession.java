// Stand-in for the host platform: the session (user context) in which a background job of ThreadPool runs.
package com.inet.thread;

import javax.annotation.Nullable;

import com.inet.id.GUID;

/**
 * The session in which a job runs.
 */
public interface RunnableSession
{
    /**
     * @return the ID of the user account the job runs for, or null for none
     */
    @Nullable
    GUID getUserAccountID();
}

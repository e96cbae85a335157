// Stand-in for the host platform: collects, per backup task, the lines that describe what the backup holds.
package com.inet.maintenance.api.backup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a backup contains, per task.
 */
public class BackupContentInformation
{
    private final Map<String, List<String>> details = new ConcurrentHashMap<>();

    /**
     * Replaces the details of a task.
     * @param taskKey the key of the task
     * @param lines the description lines
     */
    public void putTaskDetails( String taskKey, List<String> lines )
    {
        details.put( taskKey, new ArrayList<>( lines ) );
    }

    /**
     * @param taskKey the key of the task
     * @return the description lines, or null
     */
    public List<String> getTaskDetails( String taskKey )
    {
        return details.get( taskKey );
    }
}

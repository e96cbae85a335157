// Stand-in for the host platform: the order in which the remote GUI lists its modules.
package com.inet.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Order of the remote GUI modules.
 */
public class ModulePriority
{
    private List<String> priorityModules = new ArrayList<>();

    private List<String> otherModules    = new ArrayList<>();

    /** @param modules the modules listed first */
    public void setPriorityModules( List<String> modules )
    {
        priorityModules = modules;
    }

    /** @param modules the modules listed after them */
    public void setOtherModules( List<String> modules )
    {
        otherModules = modules;
    }

    /** @return the modules listed first */
    public List<String> getPriorityModules()
    {
        return priorityModules;
    }

    /** @return the modules listed after them */
    public List<String> getOtherModules()
    {
        return otherModules;
    }
}

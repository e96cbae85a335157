// Stand-in for the host platform: collects the help providers of the plug-ins; a provider counts only if its dependencies are loaded.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.List;

import com.inet.plugin.help.HelpProviderImpl;

/**
 * Container of help providers.
 */
public class HelpProviderContainer
{
    private final List<HelpProviderImpl> providers = new ArrayList<>();

    /**
     * Adds a help provider.
     * @param provider the provider
     * @param dependencies plug-ins that must be loaded for the provider
     */
    public void add( HelpProviderImpl provider, String... dependencies )
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        for( String dependency : dependencies )
        {
            if( !spm.isPluginLoaded( dependency ) )
            {
                return;
            }
        }
        providers.add( provider );
    }

    /**
     * @return the added providers
     */
    public List<HelpProviderImpl> getProviders()
    {
        return new ArrayList<>( providers );
    }
}

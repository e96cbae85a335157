// Stand-in for the host platform: the unattended run of the setup wizard at the start. It runs the registered pending SetupSteps
// in priority order, each with its configuration, and records per plug-in the version that the run migrated
// (file setupwizard.properties in the data folder), which the steps read as their last migrated version in the next run.
package com.inet.setupwizard;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.inet.config.HostSettings;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.shared.utils.Version;

/**
 * Runs the pending setup steps of the loaded plug-ins.
 */
public class SetupWizardRunner
{
    private static final String                   FILE    = "setupwizard.properties";

    private static final StepConfigurationStorage STORAGE = new StepConfigurationStorage();

    private SetupWizardRunner()
    {
    }

    /**
     * Runs the pending steps if the setup wizard plug-in is loaded. A failing step stops the run; the versions are then not
     * recorded, so the steps are pending again at the next start.
     * @param spm the plug-in manager with the registered steps
     * @param plugins the loaded plug-ins
     * @return the keys of the steps that ran
     */
    @SuppressWarnings( "rawtypes" )
    public static synchronized List<StepKey> runPendingSteps( ServerPluginManager spm, List<ServerPlugin> plugins )
    {
        if( !spm.isPluginLoaded( "setupwizard" ) )
        {
            return new ArrayList<>();
        }
        Path file = HostSettings.dataDir().resolve( FILE );
        Properties migrated = new Properties();
        if( Files.exists( file ) )
        {
            try( Reader reader = Files.newBufferedReader( file, StandardCharsets.UTF_8 ) )
            {
                migrated.load( reader );
            }
            catch( IOException e )
            {
                SetupLogger.LOGGER.error( "The setup state " + file + " could not be read", e );
            }
        }
        Map<String, PluginInfo> infos = new HashMap<>();
        for( ServerPlugin plugin : plugins )
        {
            PluginInfo info = plugin.getClass().getAnnotation( PluginInfo.class );
            if( info != null )
            {
                infos.put( plugin.getClass().getPackageName(), info );
            }
        }
        List<SetupStep> steps = spm.get( SetupStep.class );
        StepsRepository repository = new StepsRepository( steps, step -> {
            PluginInfo info = pluginOf( step, infos );
            String version = info == null ? null : migrated.getProperty( "version." + info.id() );
            return version == null ? null : new Version( version );
        } );
        try
        {
            List<StepKey> executed = repository.runPendingSteps( STORAGE, new HashMap<>(), null );
            for( PluginInfo info : infos.values() )
            {
                migrated.setProperty( "version." + info.id(), info.version() );
            }
            Files.createDirectories( file.getParent() );
            try( Writer writer = Files.newBufferedWriter( file, StandardCharsets.UTF_8 ) )
            {
                migrated.store( writer, "versions migrated by the setup wizard" );
            }
            return executed;
        }
        catch( StepExecutionException | IOException | RuntimeException e )
        {
            SetupLogger.LOGGER.error( "The setup run failed", e );
            return new ArrayList<>();
        }
    }

    /**
     * The plug-in of a step: the loaded plug-in whose package contains the step's class.
     */
    private static PluginInfo pluginOf( SetupStep<?> step, Map<String, PluginInfo> infos )
    {
        String name = step.getClass().getName();
        PluginInfo best = null;
        int length = -1;
        for( Map.Entry<String, PluginInfo> e : infos.entrySet() )
        {
            if( name.startsWith( e.getKey() + '.' ) && e.getKey().length() > length )
            {
                best = e.getValue();
                length = e.getKey().length();
            }
        }
        return best;
    }
}

// Stand-in for the host platform: the start of the stand-in host. It loads the plug-ins named by the setting drive.plugins,
// calls preInit (core plug-ins), registerHelp, registerExtension and init (each step for all plug-ins), tells the ServerPluginManagerListeners that the
// start finished, and serves HTTP on 127.0.0.1 (setting drive.http.port) with embedded Jetty: the registered PluginServlets (each at its path and below),
// the web API at /api/* and the web socket endpoint /ws; every request is signed in by HostRequestFilter.
package com.inet.plugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.jakarta.server.config.JakartaWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import com.inet.config.HostSettings;
import com.inet.file.CombinedFileDescription;
import com.inet.file.CombinedFileServlet;
import com.inet.http.PluginServlet;
import com.inet.plugin.webapi.api.WebAPIServlet;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.MultipartConfigElement;

/**
 * Starts the stand-in host.
 */
public class ServerMain
{
    /** The plug-ins that are loaded without the setting drive.plugins. */
    public static final String DEFAULT_PLUGINS = "com.inet.oauth.connection.OauthConnectionServerPlugin,com.inet.drive.DrivePlugin,"
                    + "com.inet.report.plugins.ReportingServerPlugin";

    private static final List<ServerPlugin> PLUGINS = new ArrayList<>();

    private static Server server;

    /**
     * Starts the host and waits until it stops.
     * @param args not used; the settings are system properties
     * @throws Exception if the start fails
     */
    public static void main( String[] args ) throws Exception
    {
        int port = start( Integer.parseInt( HostSettings.get( "drive.http.port", "8080" ) ) );
        System.out.println( "Drive listens on http://127.0.0.1:" + port + "/drive/ (web API http://127.0.0.1:" + port + "/api/drive, web socket ws://127.0.0.1:"
                        + port + HostWebSocketEndpoint.PATH + "), data folder " + HostSettings.dataDir() );
        Server running = server;
        if( running != null )
        {
            running.join();
        }
    }

    /**
     * Loads the plug-ins (only on the first call) and starts the HTTP server.
     * @param port the port, 0 for a free port
     * @return the port the server listens on
     * @throws Exception if the start fails
     */
    public static synchronized int start( int port ) throws Exception
    {
        if( server != null )
        {
            throw new IllegalStateException( "already started" );
        }
        if( PLUGINS.isEmpty() )
        {
            loadPlugins();
        }
        Server jetty = new Server();
        ServerConnector connector = new ServerConnector( jetty );
        connector.setHost( "127.0.0.1" );
        connector.setPort( port );
        jetty.addConnector( connector );

        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( "/" );
        context.addFilter( new FilterHolder( new HostRequestFilter() ), "/*", EnumSet.of( DispatcherType.REQUEST ) );
        Path uploads = Files.createTempDirectory( "drive-upload" );
        for( PluginServlet servlet : ServerPluginManager.getInstance().get( PluginServlet.class ) )
        {
            ServletHolder holder = new ServletHolder( servlet );
            holder.getRegistration().setMultipartConfig( new MultipartConfigElement( uploads.toString() ) );
            // a plug-in servlet serves its path and everything below it
            String spec = servlet.getPathSpec();
            context.addServlet( holder, spec.endsWith( "/*" ) || spec.equals( "/" ) ? spec : spec + "/*" );
        }
        ServletHolder api = new ServletHolder( new WebAPIServlet() );
        api.getRegistration().setMultipartConfig( new MultipartConfigElement( uploads.toString() ) );
        context.addServlet( api, "/api/*" );
        ServerPluginManager.getInstance().get( CombinedFileDescription.class ).stream().map( CombinedFileDescription::getModule ).distinct()
                        .forEach( module -> context.addServlet( new ServletHolder( new CombinedFileServlet() ), "/" + module + "/*" ) );
        JakartaWebSocketServletContainerInitializer.configure( context, ( servletContext, container ) -> container.addEndpoint( HostWebSocketEndpoint.config() ) );
        jetty.setHandler( context );
        jetty.start();
        server = jetty;
        return connector.getLocalPort();
    }

    /**
     * Stops the HTTP server. The plug-ins stay loaded for a later start in the same process.
     * @throws Exception if stopping fails
     */
    public static synchronized void stop() throws Exception
    {
        if( server != null )
        {
            try
            {
                server.stop();
            }
            finally
            {
                server = null;
            }
        }
    }

    /**
     * Loads the plug-ins named by drive.plugins and runs their start steps.
     */
    private static void loadPlugins() throws ReflectiveOperationException
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        List<ServerPlugin> plugins = new ArrayList<>();
        for( String name : HostSettings.get( "drive.plugins", DEFAULT_PLUGINS ).split( "," ) )
        {
            if( name.isBlank() )
            {
                continue;
            }
            Class<?> type = Class.forName( name.trim() );
            PluginInfo info = type.getAnnotation( PluginInfo.class );
            if( info != null )
            {
                spm.addLoadedPlugins( info.id() );
            }
            plugins.add( (ServerPlugin)type.getDeclaredConstructor().newInstance() );
        }
        for( ServerPlugin plugin : plugins )
        {
            if( plugin instanceof CoreServerPlugin )
            {
                PluginInfo info = plugin.getClass().getAnnotation( PluginInfo.class );
                ( (CoreServerPlugin)plugin ).preInit( new ServerPluginDescription( info == null ? null : info.id(), plugin.getClass().getClassLoader() ) );
            }
        }
        HelpProviderContainer help = new HelpProviderContainer();
        for( ServerPlugin plugin : plugins )
        {
            plugin.registerHelp( help );
        }
        spm.register( HelpProviderContainer.class, help );
        for( ServerPlugin plugin : plugins )
        {
            plugin.registerExtension( spm );
        }
        for( ServerPlugin plugin : plugins )
        {
            plugin.init( spm );
        }
        com.inet.maintenance.MaintenanceServlet.register( spm );
        com.inet.setupwizard.SetupWizardRunner.runPendingSteps( spm, plugins );
        spm.setInitFinish( true );
        PLUGINS.addAll( plugins );
        for( ServerPluginManagerListener listener : spm.get( ServerPluginManagerListener.class ) )
        {
            listener.vetoFinished( null );
        }
    }
}

/*
 * Sets up the reporting engine and registers its pieces with the server plugin manager over three
 * lifecycle steps. preInit boots the engine and adds a config migrator. registerHelp and
 * registerExtension add help pages, config structures, web client resources, servlets, decoders
 * and extensions, choosing what to add by the core plugin id and by which optional plugins are
 * loaded. init then finishes the drive extension built during registration, so the driveExtension
 * field carries state between the two calls and init must come after registerExtension.
 */
package com.inet.report.plugins;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationManager;
import com.inet.config.recovery.RecoveryLauncher;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.http.PluginServlet;
import com.inet.http.RootServletProvider;
import com.inet.http.error.ServletErrorHandlerProvider;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.CoreServerPlugin;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.ReportingBootstrap;
import com.inet.report.StandaloneConfiguration;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.exportwebui.ExportActionMethod;
import com.inet.report.exportwebui.ExportFormatsMethod;
import com.inet.report.exportwebui.SaveExportOnServerMethod;
import com.inet.report.jsonrpc.JsonRpcServlet;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.plugins.drive.ReportDrivePlugin;
import com.inet.report.plugins.structure.ClearReportsStructureProvider;
import com.inet.report.plugins.structure.ReportingStructureProvider;
import com.inet.report.plugins.theme.RemoteGuiThemeRegistrar;
import com.inet.report.servlets.DrivePluginServlet;
import com.inet.report.servlets.ReportPluginServlet;
import com.inet.report.servlets.ReportRootServletProvider;
import com.inet.report.util.RenderDataUtils;
import com.inet.report.util.RenderItem;
import com.inet.report.util.theme.HtmlViewerThemeRegistrar;
import com.inet.report.webapi.ReportingWebAPIExtension;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.theme.server.ThemeResource;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * This is the main applicationplugin for reporting plugins. Permissions for reportingfeatures are registered within, as well the help
 * pages, the configgroups and all servlets.
 */
@PluginInfo(id = ReportingServerPlugin.PLUGIN_ID, version = "25.10.587",
            packages = "com.inet.report;com.inet.viewer;com.inet.problemfinder;com.inet.report.webapi;com.inet.chart3d",
//Don't remove designer flag
            group = {"reporting;system"}, flags = {"core;designer;helpdesk;pdfc"},
            internal = {"jfreechartCC.jar;jcommon.jar"}, dependencies = "htmlengine",
            optionalDependencies = {"webapi.core;theme;drive;remotegui;oauth.connection"},
            icon = "com/inet/report/images/crlogo.png" )
@InternalApi
public class ReportingServerPlugin implements CoreServerPlugin, ServerPlugin {

    /**
     * Identifier for the plugin.
     */
    public static final String PLUGIN_ID = "reporting";

    /**
     * I18N messages
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.report.i18n.LanguageResources",
                                                             ReportingServerPlugin.class );

    // Set only inside the drive callback of registerExtension and cleared by init after its own
    // init runs; it stays null when the drive plugin is not loaded.
    ReportDrivePlugin driveExtension;

    @Override
    public void preInit( ServerPluginDescription descr ) {
        // The engine bootstrap runs before the reporting migrator is added to the configuration
        // manager.
        ReportingBootstrap.initialize();

        // register the reporting specific config migrator
        ConfigurationManager.getInstance().addConfigurationMigrator( new PluginsConfigMigrator() );
    }

    // True when no core id is set or the id does not start with "pdfc". For example, "pdfc" gives
    // false, while "reporting" or null give true.
    private static boolean isNotPdfcCore() {
        String coreId = ServerPluginManager.getInstance().getCorePluginId();
        return coreId == null || !coreId.startsWith( "pdfc" );
    }

    // True only for the core ids "reporting" and "designer". A null id gives false, because
    // PLUGIN_ID.equals(null) is false and the second operand is guarded.
    private static boolean isReportingOrDesignerCore() {
        String coreId = ServerPluginManager.getInstance().getCorePluginId();
        return PLUGIN_ID.equals( coreId ) || coreId != null && coreId.equals( "designer" );
    }

    @Override
    public void registerHelp( HelpProviderContainer hpc ) {
        // isFullVersion decides whether the documentation page is added at all, and whether the
        // javaviewer and configuration pages carry a null permission entry or require
        // Permission.CONFIGURATION.
        boolean isFullVersion = isReportingOrDesignerCore();
        if( isFullVersion ) {
            hpc.add( new HelpProviderImpl( "documentation", 4001, new Permission[] { null } ) {
            } );
        }

        if( isNotPdfcCore() ) {
            // The users-and-groups page is only added when its manager plugin is loaded, and it
            // requires the manager admin permission.
            if( ServerPluginManager.getInstance().isPluginLoaded( "usersandgroupsmanager" ) ) {
                hpc.add( new HelpProviderImpl( "usersandgroups", 9210,
                                               new Permission[] { UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN } ) {
                } );
            }
            hpc.add( new HelpProviderImpl( "javaviewer", 9371, new Permission[] { isFullVersion ? null
                                                                                                : Permission.CONFIGURATION } ) {
            } );
            hpc.add( new ConfigHelpProvider( "configuration", 4050, new Permission[] { isFullVersion ? null
                                                                                                     : Permission.CONFIGURATION } ) {
                @Override
                public boolean isVisible( @Nonnull HelpPage childPage ) {
                    // The "security" child page is hidden, compared without case, when running as
                    // designer; every other page falls back to the default visibility rule.
                    if( AbstractStructureProvider.isDesigner() && childPage.getKey().equalsIgnoreCase( "security" ) ) {
                        return false;
                    }
                    return super.isVisible( childPage );
                }
            } );
            // The Web API and drive pages pass their plugin id as an extra argument, with a
            // permission looked up or created under that same name.
            hpc.add( new HelpProviderImpl( "webapi", 9203,
                                           new Permission[] { Permission.valueOfExistingOrCreate( "webapi.core" ) } ) {
            }, "webapi.core" );
            hpc.add( new HelpProviderImpl( "drive", 9204,
                                           new Permission[] { Permission.valueOfExistingOrCreate( "drive" ) } ) {
            }, "drive" );
        }
    }

    @Override
    public void registerExtension( final ServerPluginManager spm ) {
        // Logger groups, the application description, the clear-reports structure and the remote
        // GUI theme are only registered for reporting or designer cores.
        if( this.isReportingOrDesignerCore() ) {
            CoreLoggers.addLoggers( "Reporting",
                                    "Config",
                                    "Designer",
                                    "Task Planner",
                                    "Statistics",
                                    "Remotegui",
                                    "Cache" );
            spm.register( ApplicationDescription.class, getApplicationDescription() );
            spm.register( ConfigStructureProvider.class, new ClearReportsStructureProvider() );

            // Runs only when remotegui is loaded and adds a remotegui.lib.js entry that holds just
            // the plugin messages. Inside execute, this is the anonymous Executable, not the
            // plugin.
            spm.runIfPluginLoaded( "remotegui", new Executable() {

                @Override
                public void execute() {
                    CombinedFile file =
                                      new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                    file.addMessages( new I18nMessages( "com.inet.report.plugins.i18n.LanguageResources",
                                                        this ) );
                    spm.register( CombinedFileDescription.class,
                                  new CombinedFileDescription( "remotegui", 500, "remotegui.lib.js", file ) );
                }
            } );
            RemoteGuiThemeRegistrar.registerRemoteGuiTheme( spm );
        }

        // AngularJS based Client registration

        spm.runIfPluginLoaded( "remotegui", new Executable() {

            // The export dialog client is built here for every core: scripts and messages go into
            // remotegui.lib.js, the dialog markup into report.exportdialog.html, the styles into
            // defaulttheme.css, and the export service methods are registered.
            @Override
            public void execute() {

                // getClass() here is the anonymous Executable, so the resource paths are absolute
                // to resolve from the classpath root.
                CombinedFile file = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                file.add( getClass(), "/com/inet/report/exportwebui/js/report.exportdialog.service.js" );
                file.add( getClass(), "/com/inet/report/exportwebui/js/report.exportdialog.controller.js" );
                file.add( getClass(), "/com/inet/report/exportwebui/js/report.exportframe.js" );
                file.addMessages( new I18nMessages( "com.inet.report.exportwebui.i18n.LanguageResources",
                                                    this ) );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", 501, "remotegui.lib.js", file ) );

                CombinedFile file2 = new CombinedFile( "text/html; charset=utf-8", new URL[0] );
                file2.add( getClass(), "/com/inet/report/exportwebui/js/report.exportdialog.html" );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", 201, "report.exportdialog.html", file2 ) );
                CombinedFile file3 = new CombinedFile( "text/css", new URL[0] );
                file3.add( getClass(), "/com/inet/report/exportwebui/css/reportexport.css" );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", 109, "defaulttheme.css", file3 ) );
                spm.register( ServiceMethod.class, new SaveExportOnServerMethod() );
                spm.register( ServiceMethod.class, new ExportFormatsMethod() );

                // report.export.js

                CombinedFile file4 = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                // Unlike the other entries, report.export.js is registered as its own file name,
                // using the constructor without a numeric argument.
                file4.add( getClass(), "/com/inet/report/exportwebui/js/report.export.js" );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", "report.export.js", file4 ) );
                spm.register( ServiceMethod.class, new ExportActionMethod() );
            }
        } );

        spm.runIfPluginLoaded( "theme", new Executable() {

            @Override
            public void execute() {
                // Registers the LESS source of the export styles under remotegui when the theme
                // plugin is present.
                spm.register( ThemeResource.class, new ThemeResource( "remotegui",
                                                                      getClass().getResource( "/com/inet/report/exportwebui/css/reportexport.less" ) ) );
            }
        } );

        // Decoders are registered for every core. Servlets are only registered when the servlet
        // API is available.
        DecoderFactory.registerDefaultDecoders( spm );
        if( ServerPluginManager.IS_SERVLET_API ) {
            registerServlets( spm );
        }

        if( isNotPdfcCore() ) {
            // The reporting config structure is registered for every core except pdfc ones.
            spm.register( ConfigStructureProvider.class, new ReportingStructureProvider() );

            if( spm.isPluginLoaded( "theme" ) ) {
                // Any Throwable is caught and logged as a warning, so a failing theme registration
                // for the HTML viewer does not stop the rest of the registration.
                try {
                    HtmlViewerThemeRegistrar.registerThemeResources( spm );
                } catch( Throwable e ) {
                    LogManager.getConfigLogger().warn( "Theme resources not registered for htmlviewer." );
                    LogManager.getConfigLogger().warn( e );
                }
            }
            RenderDataUtils.registerViewerScriptExtensions( spm );
            spm.runIfPluginLoaded( "webapi.core", new Executable() {

                @Override
                public void execute()
                {
                    spm.register( WebAPIExtension.class, new ReportingWebAPIExtension() );
                }
            } );

            spm.runIfPluginLoaded( "drive", new Executable() {

                @Override
                public void execute()
                {
                    // The drive extension registers now, but its init is deferred to this plugin's
                    // init, which reads the field set here.
                    driveExtension = new ReportDrivePlugin();
                    driveExtension.registerExtension( spm );
                }
            } );
        }

        // RenderItem becomes a servlet error handler for every core.
        spm.register( ServletErrorHandlerProvider.class, new RenderItem() );
    }

    private void registerServlets( final ServerPluginManager spm ) {
        if( isNotPdfcCore() ) {
            // One servlet instance serves both as plugin servlet and as the backing of the root
            // servlet provider.
            ReportPluginServlet viewService = new ReportPluginServlet();
            spm.register( PluginServlet.class, viewService );
            spm.register( RootServletProvider.class, new ReportRootServletProvider( viewService ) );
        }
        // The JSON-RPC servlet is registered regardless of the core, unlike the report servlet
        // above.
        spm.register( PluginServlet.class, new JsonRpcServlet() );
        spm.runIfPluginLoaded( "drive", new Executable() {

            @Override
            public void execute() {
                spm.register( PluginServlet.class, new DrivePluginServlet() );
            }
        } );
    }

    @Override
    public void init( final ServerPluginManager spm ) {
        // Calls the drive extension's init once and then drops the reference, so a repeated init
        // does nothing for it.
        if( driveExtension != null ) {
            driveExtension.init( spm );
            driveExtension = null;
        }

        // Touching the singleton loads PermissionChecker. Its static initializer creates the
        // reports permission category and PERMISSION_EXECUTE_ALL_REPORTS, and it reads the
        // PluginPermissionCheckers registered so far, so those added during registerExtension are
        // already included.
        PermissionChecker.getInstance();
    }

    @Override
    public void reset() {
        // noop
    }

    @Override
    public void restart() {
        // noop
    }

    @Override
    @Nonnull
    public RecoveryLauncher getRecoveryLauncher() {
        // Each call returns a new StandaloneConfiguration.
        return new StandaloneConfiguration();
    }

    /**
     * @return the description of the reporting plugin
     */
    public ApplicationDescription getApplicationDescription() {
        // Each call creates a new description; registerExtension registers one such instance for
        // reporting or designer cores.
        return new ReportingApplicationDescription();
    }
}

/*
 * Wires the drive plugin into the server's plugin manager. Loading the class registers the drive
 * permission category. registerHelp adds help topics, and registerExtension registers listeners,
 * permission types, mount providers, URL protocols, storage resolvers, entry fields and file type
 * handlers with spm directly. Blocks tied to optional plugins such as maintenance, dashboard,
 * remotegui, theme and setupwizard are handed to runIfPluginLoaded instead. The only instance
 * state, the folder thumbnail handler, is created in registerExtension and attached as a Drive
 * observer in init, so registerExtension has to run first. A plugin manager listener starts
 * background work (search index, share cleanup, thumbnail caching) when vetoFinished reports a
 * null veto type.
 */
package com.inet.drive;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.DrivePermissionType;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.mount.MountProvider;
import com.inet.drive.protocol.drive.DriveStorageResolver;
import com.inet.drive.protocol.drive.DriveURLStreamHandler;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.server.google.GoogleDriveProvider;
import com.inet.drive.server.handler.ImageFileTypeHandler;
import com.inet.drive.server.maintenance.DriveCacheAction;
import com.inet.drive.server.maintenance.DriveMaintenanceExtension;
import com.inet.drive.server.maintenance.handler.DriveCleanupDeleteHandler;
import com.inet.drive.server.maintenance.handler.DriveCleanupInitHandler;
import com.inet.drive.server.maintenance.handler.DriveCleanupPollHandler;
import com.inet.drive.server.maintenance.handler.DriveCleanupPreviewHandler;
import com.inet.drive.server.mount.file.FileMountProvider;
import com.inet.drive.server.persistence.FolderThumbnailHandler;
import com.inet.drive.server.persistence.PersistenceMountProvider;
import com.inet.drive.server.persistence.PersistentRootFolder;
import com.inet.drive.server.persistence.ThumbnailCache;
import com.inet.drive.server.search.DriveSearchIndex;
import com.inet.drive.server.search.MetaKeyRegistry;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.drive.server.storage.StorageUsageService;
import com.inet.drive.server.userandgroup.GroupDeletionListener;
import com.inet.drive.server.userandgroup.HomeFolderDeletionMessage;
import com.inet.drive.server.userandgroup.UserDeletionListener;
import com.inet.drive.server.taskplanner.DriveFileChangeService;
import com.inet.drive.server.taskplanner.DriveFileService;
import com.inet.drive.server.dashboard.BrokenLinksWidget;
import com.inet.drive.server.dashboard.DriveFolderStatsWidget;
import com.inet.drive.server.dashboard.DriveShortcutWidget;
import com.inet.drive.server.dashboard.DiskSpaceUsageWidget;
import com.inet.drive.server.dashboard.EventLogCountWidget;
import com.inet.drive.server.dashboard.ExternalProviderUsageWidget;
import com.inet.drive.server.dashboard.DriveLargestFilesWidget;
import com.inet.drive.server.dashboard.SharedLinksWidget;
import com.inet.drive.server.eventlog.DriveEventLogDescription;
import com.inet.drive.setup.DriveRepositoryMigrationStep;
import com.inet.drive.setup.DriveMountPermissionUpdateStep;
import com.inet.drive.setup.DriveHomefolderMigrationStep;
import com.inet.drive.setup.RootIDMigrationStep;
import com.inet.drive.setup.SampleDashboardStep;
import com.inet.drive.structure.DriveStructureProvider;
import com.inet.drive.webapi.DriveWebApiExtension;
import com.inet.drive.webgui.DriveModule;
import com.inet.drive.webgui.DriveServlet;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.drive.webgui.server.actions.builtin.CopyContextMenuExtension;
import com.inet.drive.webgui.server.actions.builtin.CopyPathContextMenuExtension;
import com.inet.drive.webgui.server.actions.builtin.DeleteContextMenuExtension;
import com.inet.drive.webgui.server.actions.builtin.DownloadContextMenuExtension;
import com.inet.drive.webgui.server.actions.builtin.GoToSourceContextMenuExtension;
import com.inet.drive.webgui.server.actions.builtin.MoveContextMenuExtension;
import com.inet.drive.webgui.server.actions.builtin.RenameContextMenuExtension;
import com.inet.drive.webgui.server.actions.permissions.PermissionsContextMenu;
import com.inet.drive.webgui.server.actions.share.HideShareHandler;
import com.inet.drive.webgui.server.actions.share.ShareContextMenu;
import com.inet.drive.webgui.server.actions.share.ShareHideContextMenu;
import com.inet.drive.webgui.server.actions.share.ShareRemoveContextMenu;
import com.inet.drive.webgui.server.actions.zip.UnzipAction;
import com.inet.drive.webgui.server.actions.zip.UnzipContextMenu;
import com.inet.drive.webgui.server.actions.zip.ZipContextMenuExtension;
import com.inet.drive.webgui.server.actions.zip.ZipEntryAction;
import com.inet.drive.webgui.server.details.ContentExtension;
import com.inet.drive.webgui.server.details.DetailsPanelExtension;
import com.inet.drive.webgui.server.details.MyShareDetailsExtension;
import com.inet.drive.webgui.server.details.SelectedEntriesExtension;
import com.inet.drive.webgui.server.details.ShareDetailsExtension;
import com.inet.drive.webgui.server.details.ThumbnailExtension;
import com.inet.drive.webgui.server.events.CancelConflictsEvent;
import com.inet.drive.webgui.server.events.CancelTaskEvent;
import com.inet.drive.webgui.server.events.ConnectEvent;
import com.inet.drive.webgui.server.events.EntryDetailsEvent;
import com.inet.drive.webgui.server.events.ListFolderEvent;
import com.inet.drive.webgui.server.events.ParentEntryEvent;
import com.inet.drive.webgui.server.events.SingleEntryEvent;
import com.inet.drive.webgui.server.events.UserOrGroupNameEvent;
import com.inet.drive.webgui.server.events.LocationChooserDataEvent;
import com.inet.drive.webgui.server.events.ShareGotoEvent;
import com.inet.drive.webgui.server.events.SearchEvent;
import com.inet.drive.webgui.server.events.StoreLayoutEvent;
import com.inet.drive.webgui.server.events.StoreViewSettingsEvent;
import com.inet.drive.webgui.server.events.SelectEntryEvent;
import com.inet.drive.webgui.server.model.DriveFileSystemService;
import com.inet.drive.webgui.server.model.EntryField;
import com.inet.drive.webgui.server.model.EntryField2;
import com.inet.drive.webgui.server.model.fields.CreatedField;
import com.inet.drive.webgui.server.model.fields.LastModifiedField;
import com.inet.drive.webgui.server.model.fields.NameField;
import com.inet.drive.webgui.server.model.fields.OwnerField;
import com.inet.drive.webgui.server.model.fields.ParentPathField;
import com.inet.drive.webgui.server.model.fields.SizeField;
import com.inet.drive.webgui.server.model.fields.TitleField;
import com.inet.drive.webgui.server.model.fields.ParentIdField;
import com.inet.drive.webgui.server.state.SessionRegistry;
import com.inet.drive.webgui.server.state.UserChangeListener;
import com.inet.drive.webgui.server.utils.ContextMenuRegistry;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.file.JavaScriptModule;
import com.inet.http.PluginServlet;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.lib.io.URLProtocolManager;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.maintenance.api.MaintenanceExtension;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.persistence.StorageResolver;
import com.inet.plugin.Executable;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.FeatureLicenseInformation;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoType;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;
import com.inet.shared.statistics.eventlog.EventLogDescription;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.fileservice.FileServiceForTaskPlanner;
import com.inet.taskplanner.server.api.trigger.filechange.FileChangeService;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroupsmanager.api.UserDeletionMessageProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server side plugin class for the drive plugin.
 */
@PluginInfo( // NOSONAR

    id = DrivePlugin.PLUGIN_ID,

    version = "26.10.199",

    group = "applications",

    dependencies = "",

    optionalDependencies = "remotegui;help;theme;maintenance;statistics;usersandgroupsmanager;taskplanner;setupwizard;dashboard;oauth.connection;webapi.core;",

    //included packages
    packages = "com.inet.drive.api;com.inet.drive.webgui.pluginapi;com.inet.drive.setup.repository.permission",

    //internally used 3rd party libraries
    internal = "commons-compress.jar;commons-io.jar",

    icon = "com/inet/drive/structure/drive_48.png",

    flags = ""
)
@SuppressWarnings("nls")
public class DrivePlugin implements ServerPlugin
{

    /**
     * This is the id of this plug-in
     */
    public static final String PLUGIN_ID = "drive";

    /**
     * Language resources.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.drive.structure.i18n.ConfigStructure", //$NON-NLS-1$
                                                             DrivePlugin.class );

    /**
     * Language resources for client projects.
     */
    public static final I18nMessages MSG_CLIENT = new I18nMessages( "com.inet.drive.webgui.server.i18n.LanguageResources", //$NON-NLS-1$
                                                                    DrivePlugin.class );

    /**
     * Language resources for server projects.
     */
    public static final I18nMessages MSG_SERVER = new I18nMessages( "com.inet.drive.server.i18n.DriveLabels", //$NON-NLS-1$
                                                                    DrivePlugin.class );

    /**
     * Base ConfigStructureProvider
     */
    public static final DriveStructureProvider baseStructureProvider = new DriveStructureProvider();

    /**
     * Logger category for the drive plugin
     */
    public static final Logger LOGGER = LogManager.getLogger( "Drive" );

    /**
     * Created in registerExtension and registered there as a DriveFileTypeHandler; init then adds
     * the same object as an observer of the Drive instance. It stays null until registerExtension
     * has run, so init depends on that call order.
     */
    private FolderThumbnailHandler fileTypeObserver;

    /**
     * Runs once when the class is loaded, so the drive permission category is registered before
     * registerHelp, registerExtension or init is called, and before
     * DrivePermission.DRIVE_PERMISSION is put into a help provider's permission array.
     */
    static
    {
        DrivePermission.registerPermissionsCategory();
    }

    /**
     * Adds one help provider per topic, each limited to the permissions in its array. The empty
     * anonymous subclasses change nothing in HelpProviderImpl. Only the task planner provider at
     * the end overrides a method, isVisible.
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The first three registrations pass an empty String array as the second argument, while
        // the webapi, configuration and task planner registrations pass a single plugin id string
        // instead.
        container.add( new HelpProviderImpl( "maintenance",
                                             9370,
                                             new Permission[]{ Permission.CONFIGURATION } )
        {
        }, new String[0] );

        container.add( new HelpProviderImpl( "usersandgroups",
                                             9375,
                                             new Permission[]{ UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN } )
        {
        }, new String[0] );

        container.add( new HelpProviderImpl( "drive",
                                             4080,
                                             new Permission[]{ DrivePermission.DRIVE_PERMISSION } )
        {
        }, new String[0] );

        // The webapi.core permission is obtained by its name through
        // Permission.valueOfExistingOrCreate, because webapi.core is only an optional dependency
        // of this plugin and offers no constant here.
        container.add( new HelpProviderImpl( "webapi",
                                             4081,
                                             new Permission[]{ Permission.valueOfExistingOrCreate( "webapi.core" ) } )
        {
        }, "webapi.core");

        // The configuration topic uses ConfigHelpProvider rather than HelpProviderImpl, and is
        // limited to holders of the configuration permission like the maintenance topic above.
        container.add( new ConfigHelpProvider( "configuration", 4680, new Permission[]{ Permission.CONFIGURATION } )
        {}, "configuration" );

        container.add( new HelpProviderImpl( "taskplanner",
                                             9381,
                                             new Permission[]{ Permission.valueOfExistingOrCreate( "taskplanner" ) } )
        {
            // The base check runs first, and a page that fails it is never shown. Only the page
            // with key taskplanner.action.savefile gets an extra test; every other page that
            // passes the base check is visible.
            @Override
            public boolean isVisible( @Nonnull HelpPage helpPage )
            {
                if( !super.isVisible( helpPage ) )
                {
                    return false;
                }
                if( "taskplanner.action.savefile".equals( helpPage.getKey() ) )
                {
                    try
                    {
                        // Looks up the single ResultActionFactory named result.savefile. The
                        // savefile help page is shown only while that factory reports itself
                        // available through isAvailable.
                        ResultActionFactory action = ServerPluginManager.getInstance()
                                                                        .getSingleInstanceByName( ResultActionFactory.class,
                                                                                                  "result.savefile",
                                                                                                  false );
                        return action.isAvailable();
                    }
                    catch( IllegalStateException e )
                    {
                        // If the lookup throws IllegalStateException, the page is hidden rather
                        // than letting the exception escape from isVisible into the help system.
                        return false;
                    }
                }
                return true;
            }

        }, "taskplanner" );
    }

    /**
     * Registrations outside runIfPluginLoaded happen at once in the order written. Each
     * runIfPluginLoaded call receives a lambda that builds an anonymous Executable, and all work
     * for that optional plugin sits inside its execute method.
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Account changes reach the persistent root folder through its shared static
        // userAccountListener. Separate listener objects handle deleted users and deleted groups.
        spm.register( UserEventListener.class, PersistentRootFolder.userAccountListener );
        spm.register( UserEventListener.class, new UserDeletionListener() );
        spm.register( UserGroupEventListener.class, new GroupDeletionListener() );

        // Two permission types are registered for PERSISTENCE_PROVIDER, VIEWER and EDITOR. Each
        // label is passed as a supplier, so the text is read from MSG_SERVER each time it is asked
        // for, not fixed at registration.
        spm.register( DrivePermissionType.class,
                      new DrivePermissionType( "PERSISTENCE_PROVIDER", "VIEWER",
                                               () -> MSG_SERVER.getMsg( "permissions.viewer" ) ) );
        spm.register( DrivePermissionType.class,
                      new DrivePermissionType( "PERSISTENCE_PROVIDER", "EDITOR",
                                               () -> MSG_SERVER.getMsg( "permissions.editor" ) ) );

        // The static baseStructureProvider field is the object registered here, so code that reads
        // the field and the configuration structure work with the same provider instance.
        spm.register( ConfigStructureProvider.class, baseStructureProvider );

        // The Drive singleton is published to spm and registered as a listener on the
        // recovery-enabled persistence instance. Both registrations therefore refer to one object.
        Drive instance = Drive.getInstance();
        spm.register( Drive.class, instance );

        Persistence.getRecoveryEnabledInstance().registerListener( instance );

        MetaKeyRegistry.getAllMetaKeys();

        // Mount providers are registered for persistence, GoogleDriveProvider, DropboxResolver,
        // Office365FileSystem and sharing. FileMountProvider is registered separately further
        // down, after the entry fields and file type handlers.
        spm.register( MountProvider.class, new PersistenceMountProvider() );
        spm.register( MountProvider.class, new GoogleDriveProvider() );
        spm.register( MountProvider.class, new com.inet.drive.server.dropbox.DropboxResolver() );
        spm.register( MountProvider.class, new com.inet.drive.server.office365.Office365FileSystem() );
        spm.register( MountProvider.class, new com.inet.drive.server.sharing.SharingMountProvider() );

        // Registers the home folder user field kept in DriveUtils, making it known to the user
        // system next to the other drive user fields registered in the remotegui block.
        spm.register( UserField.class, DriveUtils.USERFIELD_DRIVE_HOMEFOLDER );

        // The drive and repo URL schemes use the same stream handler class and differ only in the
        // boolean passed in, false for drive and true for repo. The two storage resolvers below
        // repeat that false and true pair.
        URLProtocolManager.register( "drive", new DriveURLStreamHandler( false ) );
        URLProtocolManager.register( "repo", new DriveURLStreamHandler( true ) );
        spm.register( StorageResolver.class, new DriveStorageResolver( false ) );
        spm.register( StorageResolver.class, new DriveStorageResolver( true ) );
        // License feature information and takeout data for the drive are registered
        // unconditionally, not inside any optional plugin block.
        spm.register( FeatureLicenseInformation.class, new DriveFeatureLicense() );
        spm.register( TakeoutDataProvider.class, new DriveTakeoutProvider() );

        // The web API extension is registered only inside the webapi.core block, and there only
        // when ServerPluginManager.IS_SERVLET_API is true. Otherwise nothing for the web API is
        // registered.
        spm.runIfPluginLoaded( "webapi.core", () -> new Executable()
        {
            @Override
            public void execute()
            {
                if( ServerPluginManager.IS_SERVLET_API )
                {
                    DriveWebApiExtension.registerExtension( spm );
                }
            }
        } );

        // Maintenance registrations. The backup task is always registered in this block, while
        // cache and cleanup registrations are skipped when ConfigurationManager reports recovery
        // mode.
        spm.runIfPluginLoaded( "maintenance", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // One DriveCacheAction is shared by the backup task, the MaintenanceCacheAction
                // registration and the DriveCacheExtension, so all three work on the same
                // instance.
                DriveCacheAction cacheAction = new DriveCacheAction();
                spm.register( BackupTask.class, new com.inet.drive.server.maintenance.DriveBackupTask( cacheAction ) );
                // In recovery mode everything below is skipped, including the cleanup handlers and
                // their HTML, script and CSS resources; only the backup task above stays
                // registered.
                if( !ConfigurationManager.isRecoveryMode() )
                {
                    // cache
                    spm.register( MaintenanceCacheAction.class, cacheAction );
                    spm.register( MaintenanceCacheExtension.class,
                                  new com.inet.drive.server.maintenance.DriveCacheExtension( cacheAction ) );

                    // cleanup extension
                    spm.register( MaintenanceExtension.class, new DriveMaintenanceExtension() );
                    // Four handlers back the cleanup extension registered just above, one each for
                    // init, preview, poll and delete.
                    spm.register( MaintenanceHandler.class, new DriveCleanupInitHandler() );
                    spm.register( MaintenanceHandler.class, new DriveCleanupPreviewHandler() );
                    spm.register( MaintenanceHandler.class, new DriveCleanupPollHandler() );
                    spm.register( MaintenanceHandler.class, new DriveCleanupDeleteHandler() );
                    {
                        // The cleanup page template path has no leading slash and is anchored at
                        // DrivePlugin.class. The CSS files below are given with full paths that
                        // start with a slash.
                        CombinedFile combinedFile = new CombinedFile( "text/html; charset=utf-8" );
                        combinedFile.add( DrivePlugin.class, "server/maintenance/html/drivecleanup.html" );
                        spm.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", 100,
                                                                   "maintenance/drivecleanup.html", combinedFile ) );
                    }
                    {
                        // The cleanup script is bundled with the MSG_CLIENT message resources and
                        // registered for remotegui under the name maintenance.js.
                        CombinedFile combinedFile = new CombinedFile( "application/x-javascript; charset=utf-8" );
                        combinedFile.add( DrivePlugin.class, "server/maintenance/js/drivecleanup.js" );
                        combinedFile.addMessages( MSG_CLIENT );
                        spm.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", 101,
                                                                   "maintenance.js", combinedFile ) );
                    }

                    {
                        // The cleanup CSS is registered under the name defaulttheme.css. The
                        // dashboard and remotegui blocks also register their own CSS under that
                        // name, with numbers 108 and 107.
                        CombinedFile combinedFile = new CombinedFile( "text/css" );
                        combinedFile.add( getClass(), "/com/inet/drive/server/maintenance/css/drivecleanup.css" );
                        combinedFile.add( getClass(), "/com/inet/drive/server/maintenance/css/drivecleanup-sprites.css" );
                        spm.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", 107,
                                                                   "defaulttheme.css", combinedFile ) );

                        // The LESS sources matching the two CSS files are registered only when the
                        // theme plugin is loaded as well, nested inside the maintenance block.
                        spm.runIfPluginLoaded( "theme", () -> new Executable()
                        {
                            @Override
                            public void execute()
                            {
                                // getClass() here returns the anonymous Executable's class.
                                // Because the path starts with a slash, getResource resolves it
                                // from the package root, so the same file is found as if
                                // DrivePlugin.class were used.
                                spm.register( ThemeResource.class,
                                              new ThemeResource( "remotegui",
                                                                 getClass().getResource( "/com/inet/drive/server/maintenance/css/drivecleanup.less" ) ) );
                                spm.register( ThemeResource.class,
                                              new ThemeResource( "remotegui",
                                                                 getClass().getResource( "/com/inet/drive/server/maintenance/css/drivecleanup-sprites.less" ) ) );
                            }
                        } );
                    }
                }
            } // NOSONAR
        } );

        // taskplanner
        spm.runIfPluginLoaded( "taskplanner", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // With the task planner present, the drive is offered as a file service for task
                // results and as a source of file change events.
                spm.register( FileServiceForTaskPlanner.class, new DriveFileService() );
                spm.register( FileChangeService.class, new DriveFileChangeService() );
            }
        } );

        // dashboard
        spm.runIfPluginLoaded( "dashboard", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // Four dashboard scripts are registered as JavaScript modules: the shortcut widget
                // script and three KPI helper scripts.
                JavaScriptModule.registerJavaScriptModule(
                                                           spm,
                                                           getClass(),
                                                           "/com/inet/drive/server/dashboard/dashboard-widget-drive-shortcut.js" );
                JavaScriptModule.registerJavaScriptModule( spm, getClass(), "/com/inet/drive/server/dashboard/ui-drive-kpi-units.js" );
                JavaScriptModule.registerJavaScriptModule( spm, getClass(),
                                                           "/com/inet/drive/server/dashboard/ui-drive-kpi-unit-number.js" );
                JavaScriptModule.registerJavaScriptModule( spm, getClass(),
                                                           "/com/inet/drive/server/dashboard/ui-drive-kpi-trafficlightcolorrange.js" );
                // The shortcut widget's CSS goes under defaulttheme.css with number 108, and its
                // LESS source is registered only if theme is loaded too.
                CombinedFile combinedFile = new CombinedFile( "text/css; charset=utf-8" );
                combinedFile.add( getClass(), "/com/inet/drive/server/dashboard/dashboard-widget-drive-shortcut.css" );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", 108, "defaulttheme.css", combinedFile ) );

                spm.runIfPluginLoaded( "theme", () -> new Executable()
                {
                    @Override
                    public void execute()
                    {
                        spm.register( ThemeResource.class,
                                      new ThemeResource( "remotegui",
                                                         getClass().getResource( "/com/inet/drive/server/dashboard/dashboard-widget-drive-shortcut.less" ) ) );
                    }
                } );

                // Eight dashboard widgets are registered, starting with the shortcut widget whose
                // script and stylesheet are set up just above.
                spm.register( DashboardWidget.class, new DriveShortcutWidget() );

                // eventlog count
                spm.register( DashboardWidget.class, new EventLogCountWidget() );

                // Drive statistic
                spm.register( DashboardWidget.class, new DriveFolderStatsWidget() );

                // Disk usage
                spm.register( DashboardWidget.class, new DiskSpaceUsageWidget() );

                // Largest files in the Drive
                spm.register( DashboardWidget.class, new DriveLargestFilesWidget() );

                // External providers statistic
                spm.register( DashboardWidget.class, new ExternalProviderUsageWidget() );

                // Broken links in the Drive
                spm.register( DashboardWidget.class, new BrokenLinksWidget() );

                // Links to shared files
                spm.register( DashboardWidget.class, new SharedLinksWidget() );
            }
        } );

        spm.runIfPluginLoaded( "remotegui", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // Registers the drive as a FileSystemService for remotegui file choosers, before
                // the module, servlet and websocket handlers.
                spm.register( FileSystemService.class, new DriveFileSystemService() );

                // Three user fields taken from DriveModule's static fields hold each user's list
                // layout, list sorting and client settings. StoreLayoutEvent and
                // StoreViewSettingsEvent are registered in the same block below.
                spm.register( UserField.class, DriveModule.listLayoutField );
                spm.register( UserField.class, DriveModule.listSortingField );
                spm.register( UserField.class, DriveModule.clientSettingsField );

                spm.register( IModule.class, new DriveModule() );
                spm.register( PluginServlet.class, new DriveServlet() );

                // Each websocket event is its own handler registered under WebSocketEvent.
                // HideShareHandler and ShareGotoEvent from the sharing code are registered in the
                // same list.
                spm.register( WebSocketEvent.class, new ConnectEvent() );
                spm.register( WebSocketEvent.class, new SelectEntryEvent() );
                spm.register( WebSocketEvent.class, new ListFolderEvent() );
                spm.register( WebSocketEvent.class, new EntryDetailsEvent() );
                spm.register( WebSocketEvent.class, new SingleEntryEvent() );
                spm.register( WebSocketEvent.class, new ParentEntryEvent() );
                spm.register( WebSocketEvent.class, new LocationChooserDataEvent() );
                spm.register( WebSocketEvent.class, new StoreLayoutEvent() );
                spm.register( WebSocketEvent.class, new StoreViewSettingsEvent() );
                spm.register( WebSocketEvent.class, new CancelTaskEvent() );
                spm.register( WebSocketEvent.class, new CancelConflictsEvent() );
                spm.register( WebSocketEvent.class, new UserOrGroupNameEvent() );
                spm.register( WebSocketEvent.class, new SearchEvent() );
                spm.register( WebSocketEvent.class, new HideShareHandler() );
                spm.register( WebSocketEvent.class, new ShareGotoEvent() );

                // Collects the drive client scripts into one bundle. Most paths are relative to
                // DriveModule.class, one directive comes from FileMountProvider's package, and the
                // MSG_CLIENT messages are added before it is registered as drive.js.
                CombinedFile combinedFile = new CombinedFile( "application/x-javascript; charset=utf-8" );
                combinedFile.add( DriveModule.class, "client/js/actions.js" );
                combinedFile.add( DriveModule.class, "client/js/drivecontroller.js" );
                combinedFile.add( DriveModule.class, "client/js/drivefactory.js" );
                combinedFile.add( DriveModule.class, "client/js/drivemodel.js" );
                combinedFile.add( DriveModule.class, "client/js/locationchooser.js" );
                combinedFile.add( DriveModule.class, "client/js/mountdialog.js" );
                combinedFile.add( DriveModule.class, "client/js/linkdialog.js" );
                combinedFile.add( DriveModule.class, "client/js/service/actions.service.js" );
                combinedFile.add( DriveModule.class, "client/js/service/progress.service.js" );
                combinedFile.add( DriveModule.class, "client/js/service/resolve.service.js" );
                combinedFile.add( DriveModule.class, "client/js/directive/dropzone.directive.js" );
                combinedFile.add( DriveModule.class, "client/js/directive/entryactions.directive.js" );
                combinedFile.add( DriveModule.class, "client/js/directive/folderlist.directive.js" );
                combinedFile.add( DriveModule.class, "client/js/directive/progresspanel.directive.js" );
                combinedFile.add( DriveModule.class, "client/js/directive/toolbaraction.directive.js" );
                combinedFile.add( DriveModule.class, "client/js/directive/responsivetoolbar.directive.js" );
                combinedFile.add( DriveModule.class, "client/details/contentextension.js" );
                combinedFile.add( DriveModule.class, "client/details/thumbnailextension.js" );
                combinedFile.add( DriveModule.class, "client/details/selectedextension.js" );
                combinedFile.add( DriveModule.class, "client/details/shareextension.js" );
                combinedFile.add( DriveModule.class, "client/details/myshareextension.js" );

                combinedFile.add( FileMountProvider.class, "webgui/fileconfig.directive.js" );
                combinedFile.addMessages( MSG_CLIENT );
                // Unlike the HTML and CSS registrations in this block, this
                // CombinedFileDescription is built without a number argument.
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", "drive.js", combinedFile ) );

                // Uses a direct isPluginLoaded check instead of runIfPluginLoaded. When it is
                // true, a separate setupWizardCore.js bundle is built from the MSG_SERVER messages
                // and the migration step's controller.js.
                if( spm.isPluginLoaded( "setupwizard" ) )
                {
                    CombinedFile setupWizardCore = new CombinedFile( "application/x-javascript; charset=utf-8" );
                    setupWizardCore.addMessages( MSG_SERVER );
                    setupWizardCore.add( DriveRepositoryMigrationStep.class, "controller.js" );
                    CombinedFileDescription setupWizard = new CombinedFileDescription( "remotegui",
                                                                                       "setupWizardCore.js", setupWizardCore );
                    spm.register( CombinedFileDescription.class, setupWizard );}

                // Five details panel extensions are registered: content, thumbnail, selected
                // entries, share details and my share details.
                spm.register( DetailsPanelExtension.class, new ContentExtension() );
                spm.register( DetailsPanelExtension.class, new ThumbnailExtension() );
                spm.register( DetailsPanelExtension.class, new SelectedEntriesExtension() );
                spm.register( DetailsPanelExtension.class, new ShareDetailsExtension() );
                spm.register( DetailsPanelExtension.class, new MyShareDetailsExtension() );

                {
                    // Each dialog template gets its own HTML bundle and registration: location
                    // chooser 201, mount dialog 202 and link dialog 203.
                    CombinedFile combinedFile_html = new CombinedFile( "text/html; charset=utf-8" );
                    combinedFile_html.add( getClass(), "/com/inet/drive/webgui/client/locationchooser.html" );
                    spm.register( CombinedFileDescription.class,
                                  new CombinedFileDescription( "remotegui", 201, "locationchooser.html",
                                                               combinedFile_html ) );
                }
                {
                    CombinedFile combinedFile_html = new CombinedFile( "text/html; charset=utf-8" );
                    combinedFile_html.add( getClass(), "/com/inet/drive/webgui/client/mountdialog.html" );
                    spm.register( CombinedFileDescription.class,
                                  new CombinedFileDescription( "remotegui", 202, "mountdialog.html",
                                                               combinedFile_html ) );
                }
                {
                    CombinedFile combinedFile_html = new CombinedFile( "text/html; charset=utf-8" );
                    combinedFile_html.add( getClass(), "/com/inet/drive/webgui/client/linkdialog.html" );
                    spm.register( CombinedFileDescription.class,
                                  new CombinedFileDescription( "remotegui", 203, "linkdialog.html",
                                                               combinedFile_html ) );
                }

                {
                    // Drive and sprite CSS are registered under defaulttheme.css with number 107,
                    // the same name and number as the maintenance cleanup CSS. The LESS sources
                    // are registered in the theme block after remotegui.
                    CombinedFile combinedFile_css = new CombinedFile( "text/css" );
                    combinedFile_css.add( getClass(), "/com/inet/drive/webgui/client/css/drive.css" );
                    combinedFile_css.add( getClass(), "/com/inet/drive/webgui/client/css/drive-sprites.css" );

                    spm.register( CombinedFileDescription.class,
                                  new CombinedFileDescription( "remotegui", 107,
                                                               "defaulttheme.css", combinedFile_css ) );
                }

                // add built-in context menu extensions
                spm.register( ContextMenuExtension.class, new CopyContextMenuExtension() );
                // Built-in menu entries for copy, copy path, delete, download, move and rename,
                // each registered as its own ContextMenuExtension.
                spm.register( ContextMenuExtension.class, new CopyPathContextMenuExtension() );
                spm.register( ContextMenuExtension.class, new DeleteContextMenuExtension() );
                spm.register( ContextMenuExtension.class, new DownloadContextMenuExtension() );
                spm.register( ContextMenuExtension.class, new MoveContextMenuExtension() );
                spm.register( ContextMenuExtension.class, new RenameContextMenuExtension() );

                // add extracting context menus
                final UnzipContextMenu unzipContextMenu = new UnzipContextMenu();
                // The unzip script is added to the same combinedFile object that was already
                // passed to the drive.js registration above, not to a new bundle. The zip,
                // permissions and share scripts below are added to that object the same way.
                combinedFile.add( DriveModule.class, "/com/inet/drive/webgui/client/extensions/unzipextension.js" );
                spm.register( ContextMenuExtension.class, unzipContextMenu );
                // UnzipAction is registered as a ServiceMethod next to the unzip menu entry.
                // ZipEntryAction below is paired with the zip menu entry in the same way.
                spm.register( ServiceMethod.class, new UnzipAction() );

                // add zip context menu
                final ZipContextMenuExtension zipContextMenu = new ZipContextMenuExtension();
                combinedFile.add( DriveModule.class, "/com/inet/drive/webgui/client/extensions/zipextension.js" );
                spm.register( ContextMenuExtension.class, zipContextMenu );
                spm.register( ServiceMethod.class, new ZipEntryAction() );

                // add permission context menu
                final PermissionsContextMenu permissionsContextMenu = new PermissionsContextMenu();
                combinedFile.add( DriveModule.class, "/com/inet/drive/webgui/client/extensions/permissionsextension.js" );
                combinedFile.add( DriveModule.class, "/com/inet/drive/webgui/client/extensions/shareextension.js" );
                // Only the permissions menu entry is registered here. Its script and the share
                // script were added to the drive.js object just above.
                spm.register( ContextMenuExtension.class, permissionsContextMenu );

                // Share, hide-share and remove-share menu entries, followed by the go-to-source
                // entry.
                spm.register( ContextMenuExtension.class, new ShareContextMenu() );
                spm.register( ContextMenuExtension.class, new ShareHideContextMenu() );
                spm.register( ContextMenuExtension.class, new ShareRemoveContextMenu() );

                spm.register( ContextMenuExtension.class, new GoToSourceContextMenuExtension() );

                {
                    // Dialog templates for unzip 204 and zip 205. The permissions and share
                    // dialogs below are both registered with 206.
                    CombinedFile combinedFile_html = new CombinedFile( "text/html; charset=utf-8" );
                    combinedFile_html.add( getClass(), "/com/inet/drive/webgui/client/extensions/unzipdialog.html" );
                    spm.register( CombinedFileDescription.class,
                                  new CombinedFileDescription( "remotegui", 204, "unzipdialog.html",
                                                               combinedFile_html ) );
                }
                {
                    CombinedFile combinedFile_html = new CombinedFile( "text/html; charset=utf-8" );
                    combinedFile_html.add( getClass(), "/com/inet/drive/webgui/client/extensions/zipdialog.html" );
                    spm.register( CombinedFileDescription.class,
                                  new CombinedFileDescription( "remotegui", 205, "zipdialog.html",
                                                               combinedFile_html ) );
                }
                {
                    CombinedFile combinedFile_html = new CombinedFile( "text/html; charset=utf-8" );
                    combinedFile_html.add( getClass(), "/com/inet/drive/webgui/client/extensions/permissionsdialog.html" );
                    spm.register( CombinedFileDescription.class,
                                  new CombinedFileDescription( "remotegui", 206, "permissionsdialog.html",
                                                               combinedFile_html ) );
                }
                {
                    CombinedFile combinedFile_html = new CombinedFile( "text/html; charset=utf-8" );
                    combinedFile_html.add( getClass(), "/com/inet/drive/webgui/client/extensions/sharedialog.html" );
                    spm.register( CombinedFileDescription.class,
                                  new CombinedFileDescription( "remotegui", 206, "sharedialog.html",
                                                               combinedFile_html ) );
                }

                SessionRegistry.getInstance();
            }
        } );

        // Entry fields and file type handlers are registered whether or not remotegui is loaded.
        // Six fields are registered as EntryField, and the parent path and parent id fields as
        // EntryField2.
        spm.register( EntryField.class, new NameField() );
        spm.register( EntryField.class, new TitleField() );
        spm.register( EntryField.class, new SizeField() );
        spm.register( EntryField.class, new OwnerField() );
        spm.register( EntryField.class, new CreatedField() );
        spm.register( EntryField.class, new LastModifiedField() );

        spm.register( EntryField2.class, new ParentPathField() );
        spm.register( EntryField2.class, new ParentIdField() );

        // ImageFileTypeHandler is only registered. The FolderThumbnailHandler is also kept in
        // fileTypeObserver, because init later attaches that same object to the Drive instance.
        spm.register( DriveFileTypeHandler.class, new ImageFileTypeHandler() );
        fileTypeObserver = new FolderThumbnailHandler();
        spm.register( DriveFileTypeHandler.class, fileTypeObserver );

        spm.register( MountProvider.class, new FileMountProvider() );

        // With theme loaded, the LESS sources for drive.css and drive-sprites.css are registered
        // for remotegui. The CSS versions are registered only inside the remotegui block.
        spm.runIfPluginLoaded( "theme", () -> new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( ThemeResource.class,
                              new ThemeResource( "remotegui",
                                                 getClass().getResource( "/com/inet/drive/webgui/client/css/drive.less" ) ) );
                spm.register( ThemeResource.class,
                              new ThemeResource( "remotegui",
                                                 getClass().getResource( "/com/inet/drive/webgui/client/css/drive-sprites.less" ) ) );
            }
        } );

        spm.runIfPluginLoaded( "usersandgroupsmanager", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // Unlike the other registrations, the home folder deletion message goes through
                // DynamicExtensionManager rather than spm.
                DynamicExtensionManager.getInstance()
                                       .register( UserDeletionMessageProvider.class, new HomeFolderDeletionMessage() );
            }
        } );

        spm.runIfPluginLoaded( "setupwizard", () -> new Executable()
        {

            @Override
            public void execute()
            {
                // Setup wizard steps for repository migration, mount permission update, home
                // folder migration and root id migration, plus activation information for other
                // plugins.
                spm.register( SetupStep.class, new DriveRepositoryMigrationStep() );
                spm.register( SetupStep.class, new DriveMountPermissionUpdateStep() );
                spm.register( PluginActivationInformation.class, new PluginActivationInformation()
                {

                    @Override
                    public @Nullable List<String> getPluginsToActivate( Map<String, Boolean> allPlugins )
                    {
                        // Requests no plugins to activate; null is returned rather than an empty
                        // list.
                        return null;
                    }

                    @Override
                    public @Nullable List<String> getPluginsToRemove( Map<String, Boolean> allPlugins )
                    {
                        // Only the presence of the repository key is checked, not its Boolean
                        // value. For example, {repository=false} still yields [repository] to
                        // remove, while a map without that key yields null.
                        if( allPlugins.containsKey( "repository" ) )
                        {
                            List<String> plugins = new ArrayList<>();
                            plugins.add( "repository" );
                            return plugins;
                        }
                        return null;
                    }

                } );
                spm.register( SetupStep.class, new DriveHomefolderMigrationStep() );
                spm.register( SetupStep.class, new RootIDMigrationStep() );

                // The sample dashboard step is registered only when both setupwizard and dashboard
                // are loaded, since this block is nested inside the setupwizard one.
                spm.runIfPluginLoaded( "dashboard", () -> new Executable()
                {
                    @Override
                    public void execute()
                    {
                        spm.register( SetupStep.class, new SampleDashboardStep() );
                    }
                } );

            }
        } );

        spm.runIfPluginLoaded( "statistics", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // The drive's event log description is registered only when the statistics plugin
                // is loaded.
                spm.register( EventLogDescription.class, new DriveEventLogDescription() );
            }
        } );

        // A single UserChangeListener instance is registered for both user events and group
        // events, so both kinds of change reach the same object.
        UserChangeListener userChangeListener = new UserChangeListener();
        spm.register( UserEventListener.class, userChangeListener );
        spm.register( UserGroupEventListener.class, userChangeListener );
        spm.register( ServerPluginManagerListener.class, new ServerPluginManagerListener()
        {
            @Override
            public void vetoFinished( @Nullable VetoType type )
            {
                // Only a null VetoType starts the background work. Any non-null veto type leaves
                // this listener doing nothing.
                if( type == null )
                {
                    // run asynchronously in the common pool
                    ForkJoinPool.commonPool().execute( () -> {
                        ( (ServerDrive)Drive.getInstance() ).setSearchObserver( DriveSearchIndex.getInstance() );
                        // The three steps run in one task on the common ForkJoinPool, so
                        // vetoFinished returns without waiting. Within the task, the search index
                        // is attached to the ServerDrive cast of Drive.getInstance() first, then
                        // share data is cleaned and drive thumbnails are cached, in that order.
                        ShareManager.cleanupShareData();
                        ThumbnailCache.getInstance().cacheDriveThumbnails();
                    } );
                }
            }
        } );
    }

    /**
     * Runs after registerExtension. It initializes the default handlers through DriveUtils, loads
     * the context menus through ContextMenuRegistry, attaches fileTypeObserver to the Drive
     * instance and starts the storage usage service.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        DriveUtils.initDefaultHandler();
        ContextMenuRegistry.loadContextMenus();
        // Depends on registerExtension having set fileTypeObserver. Before that the field is still
        // null, and null would be passed to addObserver.
        Drive.getInstance().addObserver( fileTypeObserver );
        StorageUsageService.getInstance().start();
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

}

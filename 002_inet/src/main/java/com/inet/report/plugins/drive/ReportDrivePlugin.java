/*
 * Registers the drive's report features with the plugin manager and builds the client script data
 * they need. When the remote GUI plugin is loaded, registerExtension adds the client scripts,
 * stylesheet, context menu extensions and file type handlers for .rpt files and zipped HTML
 * reports. The permission checker and the EXECUTE permission type are registered in every case.
 * init must run after registerExtension, because it only fills the script file created there: it
 * lists the renderable formats, default first, and injects them into the render script.
 */
package com.inet.report.plugins.drive;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.DrivePermissionType;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.theme.server.ThemeResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Report drive plugin
 */
public class ReportDrivePlugin
{

    /**
     * Set only by registerExtension when the remote GUI plugin is loaded; it stays null otherwise,
     * which makes init do nothing.
     */
    private FileCombiner.CombinedFile drivePluginFile;

    /**
     * Read again each time getDataStream builds the script data in init.
     */
    private static final ConfigValue<String> defaultFormatConfig = new ConfigValue<>( ConfigKey.DEFAULT_RENDERING_FORMAT );

    /**
     * Registers extensions to plugin manager
     *
     * @param spm the plugin manager
     */
    public void registerExtension( ServerPluginManager spm )
    {
        if( spm.isPluginLoaded( "remotegui" ) )
        {
            // Carries the client i18n messages and, once init has run, the render script with the
            // list of formats.
            drivePluginFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
            drivePluginFile.addMessages( new I18nMessages( "com.inet.report.plugins.drive.client.i18n.LanguageResources",
                                                           ReportDrivePlugin.class ) );
            spm.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui", "drive.js", drivePluginFile ) );
            spm.register( ContextMenuExtension.class, new ReportContextMenuExtension() );
            spm.register( DriveFileTypeHandler.class, new RptFileTypeHandler() );

            // A second combined file, also published as "drive.js" for the remote GUI, which
            // carries the script for zipped HTML reports.
            FileCombiner.CombinedFile drivePluginFileHtmlZip = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
            drivePluginFileHtmlZip.add( ReportDrivePlugin.class,
                                        "/com/inet/report/plugins/drive/client/js/htmlreportextension.js" );
            spm.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui", "drive.js", drivePluginFileHtmlZip ) );
            spm.register( ContextMenuExtension.class, new HtmlZipContextMenuExtension() );
            spm.register( DriveFileTypeHandler.class, new HtmlZipFileTypeHandler() );
            FileCombiner.CombinedFile drivePluginFileCSS = new FileCombiner.CombinedFile( "text/css" );
            drivePluginFileCSS.add( getClass(), "/com/inet/report/plugins/drive/client/css/cr-drive-plugin-sprites.css" );
            spm.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui",
                                                       108,
                                                       "defaulttheme.css",
                                                       drivePluginFileCSS ) );
            // The less theme resource is registered only if the theme plugin is loaded; the CSS
            // above is registered regardless.
            spm.runIfPluginLoaded( "theme", () -> new Executable()
            {

                @Override
                public void execute()
                {
                    spm.register( ThemeResource.class,
                                  new ThemeResource( "remotegui",
                                                     getClass()
                                                                          .getResource( "/com/inet/report/plugins/drive/client/css/cr-drive-plugin-sprites.less" ) ) );
                }
            } );
        }
        // Registered outside the remotegui check, so the EXECUTE permission type exists even when
        // the remote GUI plugin is not loaded.
        spm.register( PluginPermissionChecker.class, new DriveReportPermissionChecker() );
        spm.register( DrivePermissionType.class, DriveReportPermissionChecker.EXECUTE );
    }

    /**
     * Inits plugin
     *
     * @param spm the plugin manager
     */
    public void init( ServerPluginManager spm )
    {
        if( drivePluginFile != null )
        {
            // getDataStream builds the whole render script from the current renderer factories and
            // the configured default format each time it runs.
            drivePluginFile.addRuntimeData( new FileCombiner.RuntimeData()
            {

                @Override
                public InputStream getDataStream()
                {
                    String defaultFormat = defaultFormatConfig.get();
                    // sort formats by format key
                    Map<String, String> formats = new TreeMap<>();
                    for( Map.Entry<String, RendererFactory> factoryEntry : RendererFactoryManager.getInstance()
                                                                                             .getDocumentRenderer() )
                    {
                        RendererFactory factory = factoryEntry.getValue();
                        for( String format : factory.getSupportedFormats() )
                        {
                            String formatName = factory.getInitFormat( format );
                            String displayName = factory.getDisplayName( format );
                            // Formats whose init format name or display name is null are left out;
                            // if two formats share an init format name, the display name seen last
                            // is kept.
                            if( formatName != null && displayName != null )
                            {
                                formats.put( formatName, displayName );
                            }
                        }
                    }
                    //move the default format to first position
                    Map<String, String> formatsOrdered = new LinkedHashMap<>();
                    if( formats.containsKey( defaultFormat ) )
                    {
                        // Example: with formats {html=HTML, pdf=PDF, xls=Excel} from the TreeMap
                        // and a default of "pdf", the order becomes pdf, html, xls; a default that
                        // no factory offers leaves the sorted order unchanged.
                        formatsOrdered.put( defaultFormat, formats.remove( defaultFormat ) );
                    }
                    formatsOrdered.putAll( formats );
                    String availableFormatsString = new Json().toJson( formatsOrdered );
                    // Single quotes in the JSON are escaped and the whole value is wrapped in
                    // single quotes, so it can be placed as a quoted JavaScript string;
                    // {"a":"it's"} becomes '{"a":"it\'s"}'.
                    availableFormatsString = "'" + availableFormatsString.replace( "'", "\\'" ) + "'";

                    Map<String, String> replacements = new TreeMap<>();
                    replacements.put( "AVAILABLE_FORMATS", availableFormatsString );

                    try (InputStream input = ReportDrivePlugin.class.getResourceAsStream( "client/js/renderreportextension.js" ))
                    {
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        // The AVAILABLE_FORMATS value is handed to ReplaceOutputStream while the
                        // script resource is copied into memory, and each call returns a fresh
                        // stream over the bytes.
                        ReplaceOutputStream out = new ReplaceOutputStream( bout, replacements );
                        IOFunctions.copyData( input, out );
                        out.close();
                        return new ByteArrayInputStream( bout.toByteArray() );
                    }
                    catch( IOException ex )
                    {
                        // A read failure is logged and null is returned, so no render script data
                        // is supplied for that request.
                        LogManager.getApplicationLogger().error( ex );
                    }
                    return null;
                }
            } );
        }
    }

}

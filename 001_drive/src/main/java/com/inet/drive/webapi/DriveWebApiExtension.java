/*
 * Defines the drive WebAPI extension under the name "drive". Creating an instance registers the
 * meta and content handlers, and DriveRootRequestHandler serves as the generic handler. Every
 * request needs DrivePermission.DRIVE_PERMISSION. Display name and description come from the
 * configuration-structure message bundle, and registerExtension hands a new instance to the plugin
 * manager.
 */
package com.inet.drive.webapi;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.structure.DriveStructureProvider;
import com.inet.drive.webapi.handler.DriveContentHandler2;
import com.inet.drive.webapi.handler.DriveMetaHandler;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The extension implementation for the drive API
 */
@InternalApi
public class DriveWebApiExtension extends WebAPIExtension
{

  /**
   * Shares the bundle of the configuration structure, so the plugin.id and plugin.description keys
   * must exist there.
   */
  public static final I18nMessages LANG = new I18nMessages( "com.inet.drive.structure.i18n.ConfigStructure",
                                                            DriveWebApiExtension.class );

  /**
   * new instance
   */
  public DriveWebApiExtension()
  {
    registerRequestHandler( new DriveMetaHandler() );
    registerRequestHandler( new DriveContentHandler2() );
    // Requests that match neither registered handler fall through to the root handler, which lists
    // the drive roots.
    setGenericRequestHandler( new DriveRootRequestHandler() );
  }

  @Override
  public @Nonnull String getExtensionName()
  {
    return "drive";
  }

  /**
   * Returns the DrivePermission required to access the extension.
   * 
   * @param request the request to access the extension
   * @param pathTokens the arguments from the path
   */
  @Override
  public Permission getRequiredPermission( @Nullable HttpServletRequest request, @Nullable List<String> pathTokens )
  {
    // The permission does not depend on the request or the path tokens, and both may be null.
    return DrivePermission.DRIVE_PERMISSION;
  }

  @Override
  public String getHelpPageKey()
  {
    return "webapi.drive";
  }

  @Override
  public URL getIconURL()
  {
    // The icon is loaded relative to DriveStructureProvider's package, so it is the same image as
    // the drive configuration category.
    return DriveStructureProvider.class.getResource( "drive_48.png" );
  }

  @Override
  public String extensionDisplayName()
  {
    return LANG.getMsg( "plugin.id" );
  }

  @Override
  public String extensionDescription()
  {
    return LANG.getMsg( "plugin.description" );
  }

  /**
   * Register the extension.
   *
   * @param spm to register in
   */
  public static void registerExtension( ServerPluginManager spm )
  {
    // Each call creates and registers a new extension instance.
    spm.register( WebAPIExtension.class, new DriveWebApiExtension() );
  }

}

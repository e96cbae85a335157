// Stand-in for the host platform: registers a JavaScript resource of a plug-in as a file of the "remotegui" web
// module, served under the file name of the resource.
package com.inet.file;

import javax.annotation.Nonnull;

import com.inet.file.FileCombiner.CombinedFile;
import com.inet.plugin.ServerPluginManager;

/**
 * JavaScript modules of plug-ins.
 */
public final class JavaScriptModule
{
    private JavaScriptModule()
    {
    }

    /**
     * @param spm the plug-in manager
     * @param clazz the class the resource path is relative to
     * @param resource the resource path of the script
     */
    public static void registerJavaScriptModule( @Nonnull ServerPluginManager spm, @Nonnull Class<?> clazz, @Nonnull String resource )
    {
        CombinedFile file = new CombinedFile( "application/x-javascript; charset=utf-8" );
        file.add( clazz, resource );
        String name = resource.substring( resource.lastIndexOf( '/' ) + 1 );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", name, file ) );
    }
}

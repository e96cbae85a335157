// Stand-in for the host platform: makes URL protocols of plug-ins (e.g. "drive:") known to java.net.URL, through
// one URLStreamHandlerFactory that looks the protocols up in a map.
package com.inet.lib.io;

import java.net.URL;
import java.net.URLStreamHandler;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import com.inet.logging.LogManager;

/**
 * The URL protocols of the plug-ins.
 */
public final class URLProtocolManager
{
    private static final ConcurrentHashMap<String, URLStreamHandler> HANDLERS = new ConcurrentHashMap<>();

    private static boolean                                           installed;

    private URLProtocolManager()
    {
    }

    /**
     * Registers the handler of a protocol.
     * @param protocol the protocol, e.g. "drive"
     * @param handler the handler
     */
    public static synchronized void register( @Nonnull String protocol, @Nonnull URLStreamHandler handler )
    {
        HANDLERS.put( protocol.toLowerCase(), handler );
        if( !installed )
        {
            installed = true;
            try
            {
                URL.setURLStreamHandlerFactory( p -> HANDLERS.get( p.toLowerCase() ) );
            }
            catch( Error e )
            {
                // another factory is already set for this JVM
                LogManager.getApplicationLogger().warn( "URL protocols of plug-ins cannot be installed: " + e );
            }
        }
    }
}

// Stand-in for the host platform: combines resource files (scripts, styles, HTML) of plug-ins into one file that
// the web host serves; data that plug-ins compute at read time (RuntimeData) is appended.
package com.inet.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;

/**
 * Combines resource files.
 */
public final class FileCombiner
{
    private FileCombiner()
    {
    }

    /**
     * A file made of several resources, in the order they were added.
     */
    public static class CombinedFile
    {
        private final String             contentType;

        private final List<URL>          urls     = new ArrayList<>();

        private final List<I18nMessages> messages = new ArrayList<>();

        private final List<RuntimeData>  runtimeData = new ArrayList<>();

        /**
         * @param contentType the content type of the combined file
         * @param urls resources to start with
         */
        public CombinedFile( @Nonnull String contentType, URL... urls )
        {
            this.contentType = contentType;
            this.urls.addAll( Arrays.asList( urls ) );
        }

        /**
         * Adds a resource; a missing resource is logged and left out.
         * @param clazz the class the resource path is relative to (an absolute path starts with '/')
         * @param resource the resource path
         */
        public synchronized void add( @Nonnull Class<?> clazz, @Nonnull String resource )
        {
            URL url = clazz.getResource( resource );
            if( url == null )
            {
                LogManager.getApplicationLogger().warn( "Resource not found: " + resource + " of " + clazz.getName() );
                return;
            }
            urls.add( url );
        }

        /**
         * Adds a resource by its URL; a missing (null) URL is logged and left out.
         * @param url the resource
         */
        public synchronized void add( URL url )
        {
            if( url == null )
            {
                LogManager.getApplicationLogger().warn( "Resource not found (null URL)" );
                return;
            }
            urls.add( url );
        }

        public synchronized void addRuntimeData( @Nonnull RuntimeData data )
        {
            runtimeData.add( data );
        }

        /**
         * Adds the messages of a plug-in for the client side of this file.
         * @param msg the messages
         */
        public synchronized void addMessages( @Nonnull I18nMessages msg )
        {
            messages.add( msg );
        }

        /**
         * @return the content type
         */
        @Nonnull
        public String getContentType()
        {
            return contentType;
        }

        /**
         * @return the resources in order
         */
        @Nonnull
        public synchronized List<URL> getURLs()
        {
            return Collections.unmodifiableList( new ArrayList<>( urls ) );
        }

        /**
         * @return the messages added for the client side
         */
        @Nonnull
        public synchronized List<I18nMessages> getMessages()
        {
            return Collections.unmodifiableList( new ArrayList<>( messages ) );
        }

        /**
         * @return the contents of all resources, each followed by a line break
         * @throws IOException if a resource cannot be read
         */
        @Nonnull
        public byte[] getContent() throws IOException
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for( URL url : getURLs() )
            {
                try( InputStream in = url.openStream() )
                {
                    in.transferTo( out );
                }
                out.write( '\n' );
            }
            List<RuntimeData> data;
            synchronized( this )
            {
                data = new ArrayList<>( runtimeData );
            }
            for( RuntimeData runtime : data )
            {
                try( InputStream in = runtime.getDataStream() )
                {
                    if( in != null )
                    {
                        in.transferTo( out );
                        out.write( '\n' );
                    }
                }
            }
            return out.toByteArray();
        }
    }

    /**
     * Data that is computed when the combined file is read (e.g. a script with the current settings).
     */
    public interface RuntimeData
    {
        /**
         * @return the data or null
         */
        InputStream getDataStream();
    }
}

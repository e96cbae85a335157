/*
 * Writes a cached report export to a target on the server. The cache key is built from the request
 * parameters, and any failure the cache recorded for it is thrown again. The first
 * FileSystemService plugin that accepts the target gets every page, in order, written into its
 * output stream. Access-denied and client-message errors pass through unchanged. Any other error
 * is logged and replaced by a user-friendly client message. A target that no service accepts is
 * rejected with an error.
 */
package com.inet.report.exportwebui;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.report.BaseUtils;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Export the data and save the output on server
 *
 */
public class SaveExportOnServerMethod extends ServiceMethod<SaveExportOnServerRequest, Void> {

	@Override
	public Void invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, SaveExportOnServerRequest data )
			throws IOException {
		Properties properties = data.getParameters();
		String saveTarget = data.getSaveTarget();

		Cache cache = Cache.getCache();
		try {
			ReportCacheKey key = cache.createKey( properties, Cache.getPropertiesChecker(), request );

			Throwable cause = cache.getFailureCause( key );
			if( cause != null ) {
				// The recorded failure is thrown so the catch blocks below report it like any
				// other error.
				throw cause;
			}
			for( FileSystemService fileSystemService : ServerPluginManager.getInstance().get( FileSystemService.class ) ) {
				if( fileSystemService.isResponsible( saveTarget ) ) {
					// The try-with-resources closes the stream even when waiting for a page or
					// writing it fails.
					try (OutputStream outputStream = fileSystemService.getOutputStream( IOFunctions.getURLFromString( saveTarget ) );) {
						int pages = cache.getPageCountAndWait( key, 3000 );
						for( int i = 0; i < pages; i++ ) {
							// Page numbers start at 1, so loop index 0 asks for page 1.
							byte[] content = cache.getPageAndWait( key, i + 1, 1000 );
							outputStream.write( content );
						}
					}
					return null;
				}
			}
		} catch( AccessDeniedException | ClientMessageException e ) {
			// the given message will be send to the client
			throw e;
		} catch( Throwable e ) {
			BaseUtils.error( e );
			throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
		}
		// Reached only when no FileSystemService claimed the target.
		throw new ClientMessageException( "Not supported export target: " + saveTarget );
	}

	@Override
	public String getMethodName() {
		return "reportexport.saveonserver";
	}

	@Override
	public short getMethodType() {
		return 1;
	}
}

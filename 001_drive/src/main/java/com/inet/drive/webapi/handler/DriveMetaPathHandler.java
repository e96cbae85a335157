/*
 * Answers GET requests for a drive entry's metadata, with the entry named by ID or by a path made
 * of the trailing request tokens. handle takes a fixed path: it rejects other methods, gathers the
 * path tokens, turns them into a drive path through DriveRootRequestHandler, looks the entry up in
 * the Drive singleton and builds the response data from that entry. Every failure sets a status
 * code and returns null instead of throwing.
 */
package com.inet.drive.webapi.handler;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.webapi.DriveRootRequestHandler;
import com.inet.drive.webapi.data.DriveMetaResponseData;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@link RequestHandler} to implement get meta requests by id or a relative path.
 */
@Tag( name = "Drive", description = "Drive meta data operations" )
public class DriveMetaPathHandler extends RequestHandler.WithCurrentPathToken<Void, DriveMetaResponseData, String> {

    /**
     * Create a new instance.
     *
     */
    public DriveMetaPathHandler( @Nonnull String... names ) {
        // Passes the token names straight to WithCurrentPathToken, so a subclass such as
        // DriveMetaHandler can register under another name.
        super( names );
    }

    /**
     * Create a new instance.
     */
    public DriveMetaPathHandler() {
        // The default token "path" matches the parameter name documented on handle.
        super( new String[] { "path" } );
    }

    @Override
    public String typeFor( String token ) {
        // The token string is returned unchanged, which fits the String token type parameter.
        return token;
    }

    @Override
    public String getHelpPageKey() {
        return "webapi.drive.meta.id";
    }

    @Operation( method = "GET", operationId = "getDriveMetaPath", summary = "Get meta data for a drive entry", description = "Retrieves meta data and optional children for a "
            + "drive entry specified by ID or path. Returns detailed information including permissions, last modified "
            + "time, and child entries for folders.", responses = {
                    @ApiResponse( responseCode = "200", description = "Meta data successfully retrieved",
                            content = @Content( mediaType = "application/json",
                            schema = @Schema(implementation = DriveMetaResponseData.class) ) ),
                    @ApiResponse( responseCode = "404", description = "Drive entry not found",
                            content = @Content( mediaType = "application/json",
                                            schema = @Schema(implementation = DriveMetaResponseData.class) ) ),
                    @ApiResponse( responseCode = "403", description = "Access forbidden - insufficient permissions" )
            } )
    @Override
    public DriveMetaResponseData handle( HttpServletRequest request, HttpServletResponse response,
            @Parameter( hidden = true ) @Nullable Void none,
            @Parameter( name = "path", in = ParameterIn.PATH, description = "Drive entry path below the selected meta root. "
                    + "For folders, ensure the path ends with a trailing slash.", required = true, schema = @Schema( type = "string" ) )
            @Nullable String path, @Parameter( hidden = true ) List<String> args, @Parameter( hidden = true ) boolean isSwaggerPathToUrl ) throws IOException {
        // The method check ignores case, so "get" passes as well. Any other method gets 405 with
        // an Allow header naming GET as the only method allowed.
        if( !"GET".equalsIgnoreCase( request.getMethod() ) ) {
            response.setHeader( "Allow", "GET" );
            response.setStatus( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
            return null;
        }
        // args is replaced with the trailing path tokens worked out from the request and path, and
        // resolvePath works only from this list.
        args = DriveRootRequestHandler.getTrailingPathTokens( request, path, args );
        String tokenPath;
        try {
            // resolvePath also receives the response. A FileNotFoundException is turned into 404
            // with no body.
            tokenPath = DriveRootRequestHandler.resolvePath( response, args );
        } catch( FileNotFoundException e ) {
            response.setStatus( HttpServletResponse.SC_NOT_FOUND );
            return null;
        }
        DriveEntry entry = Drive.getInstance().resolve( tokenPath );
        // A path that resolves but has no matching entry in the drive also gives 404.
        if( entry == null ) {
            response.setStatus( HttpServletResponse.SC_NOT_FOUND );
            return null;
        }
        // Any exception thrown while the metadata is being built becomes 403, whatever its type.
        try {
            return DriveMetaResponseData.from( entry, request );
        } catch( Exception e ) {
            response.setStatus( HttpServletResponse.SC_FORBIDDEN );
            return null;
        }
    }

}

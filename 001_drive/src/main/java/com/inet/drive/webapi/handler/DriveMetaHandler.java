/*
 * Exposes drive entry metadata under the path token "meta" by subclassing DriveMetaPathHandler and
 * reusing its whole GET flow. Only the help page key, the operationId "getDriveMeta" and the
 * documented name of the path parameter differ from the parent. A plain DriveMetaPathHandler,
 * which keeps its default token "path", is installed as the generic handler.
 */
package com.inet.drive.webapi.handler;

import com.inet.drive.webapi.data.DriveMetaResponseData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The {@link RequestHandler} for meta data in a drive via request path.
 */
@Tag( name = "Drive", description = "Drive metadata operations. Provides access to file and folder metadata "
        + "including permissions, timestamps, and hierarchical structure. Supports both ID and path-based access." )
public class DriveMetaHandler extends DriveMetaPathHandler {

    /**
     * Create a new instance.
     */
    public DriveMetaHandler() {
        // The varargs constructor of DriveMetaPathHandler passes "meta" on as the token name, in
        // place of the default "path".
        super( "meta" );
        // The generic handler is a second instance built with the no-argument constructor, so it
        // is registered under the token "path".
        setGenericRequestHandler( new DriveMetaPathHandler() );
    }

    @Override
    public String getHelpPageKey() {
        // The key differs from the parent's "webapi.drive.meta.id", so each endpoint has its own
        // help page.
        return "webapi.drive.meta";
    }

    // document the path parameter under the name "meta" instead of "path"
    @Operation( method = "GET", operationId = "getDriveMeta", summary = "Get meta data for a drive entry", description = "Retrieves meta data and optional children for a "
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
            @Parameter( name = "meta", in = ParameterIn.PATH, description = "ID or path of the drive entry. "
                    + "For folders, ensure the path ends with a trailing slash.", required = true, schema = @Schema( type = "string" ) )
            @Nullable String path, @Parameter( hidden = true ) List<String> args, @Parameter( hidden = true ) boolean isSwaggerPathToUrl ) throws IOException {
        // Delegating runs the parent's full flow: non-GET requests are rejected with 405, a path
        // that cannot be resolved or has no entry gives 404, and a failure while building the
        // metadata gives 403.
        return super.handle( request, response, none, path, args, isSwaggerPathToUrl );
    }

}

/*
 * Documents and exposes the drive content endpoint under the path token "content", for
 * downloading, uploading, replacing and deleting drive entries addressed by ID or path. The
 * class-level mappings describe GET, PUT and DELETE, and the annotation on the handle override
 * describes POST, so four HTTP methods appear in the generated API description. The request
 * handling itself comes entirely from DriveContentHandler: the constructor hands the superclass
 * the token name and a generic handler, and handle forwards every argument unchanged. Every
 * documented error response (404, 403, 409 and 415) uses the DriveConflictResponseData schema as
 * its JSON body.
 */
package com.inet.drive.webapi.handler;

import com.inet.drive.webapi.data.DriveConflictResponseData;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMapping;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMappings;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Handler to receive the content by path.
 */
@Tag( name = "Drive", description = "Drive content operations" )
@SwaggerOperationMappings( {
    // GET lists two success media types, because a single file is returned as raw bytes while a
    // folder is returned as a ZIP archive of its content; only a 404 error is documented for it.
    // PUT accepts only an application/octet-stream body holding exactly one file, and documents
    // 415 for any other upload type. DELETE documents the same 404, 409 and 403 errors as PUT.
    @SwaggerOperationMapping( methods = "GET", operation = @Operation(
        operationId = "getDriveContent",
        summary = "Download content from a drive entry",
        description = "Downloads the content of the drive entry specified by ID or path. "
            + "If the entry is a folder, the response is a ZIP archive of its content.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Content successfully downloaded",
                content = {
                    @Content( mediaType = "application/octet-stream" ),
                    @Content( mediaType = "application/zip" )
                }
            ),
            @ApiResponse( responseCode = "404", description = "Drive entry not found",
                    content = @Content( mediaType = "application/json",
                            schema = @Schema( implementation = DriveConflictResponseData.class ) ) )
        }
    ) ),
    @SwaggerOperationMapping( methods = "PUT", operation = @Operation(
        operationId = "putDriveContent",
        summary = "Upload or replace content of a drive entry",
        description = "Uploads or replaces exactly one file at the drive entry specified by ID or path. "
            + "This operation accepts raw binary uploads only.",
        requestBody = @RequestBody( required = true,
            content = @Content( mediaType = "application/octet-stream",
                schema = @Schema( type = "string", format = "binary" ) ) ),
        responses = {
            @ApiResponse( responseCode = "200", description = "Content successfully uploaded" ),
            @ApiResponse( responseCode = "404", description = "Drive entry not found",
                    content = @Content( mediaType = "application/json",
                            schema = @Schema( implementation = DriveConflictResponseData.class ) ) ),
            @ApiResponse( responseCode = "409", description = "Operation failed due to conflict",
                    content = @Content( mediaType = "application/json",
                            schema = @Schema( implementation = DriveConflictResponseData.class ) ) ),
            @ApiResponse( responseCode = "403", description = "Access forbidden",
                    content = @Content( mediaType = "application/json",
                            schema = @Schema( implementation = DriveConflictResponseData.class ) ) ),
            @ApiResponse( responseCode = "415", description = "Unsupported media type for single-file PUT upload",
                    content = @Content( mediaType = "application/json",
                        schema = @Schema( implementation = DriveConflictResponseData.class ) ) )
        }
    ) ),
    @SwaggerOperationMapping( methods = "DELETE", operation = @Operation(
        operationId = "deleteDriveContent",
        summary = "Delete a drive entry",
        description = "Deletes the drive entry specified by ID or path.",
        responses = {
            @ApiResponse( responseCode = "200", description = "Drive entry successfully deleted" ),
            @ApiResponse( responseCode = "404", description = "Drive entry not found",
                    content = @Content( mediaType = "application/json",
                            schema = @Schema( implementation = DriveConflictResponseData.class ) ) ),
            @ApiResponse( responseCode = "409", description = "Operation failed due to conflict",
                    content = @Content( mediaType = "application/json",
                            schema = @Schema( implementation = DriveConflictResponseData.class ) ) ),
            @ApiResponse( responseCode = "403", description = "Access forbidden",
                    content = @Content( mediaType = "application/json",
                            schema = @Schema( implementation = DriveConflictResponseData.class ) ) )
        }
    ) )
} )
public class DriveContentHandler2 extends DriveContentHandler {
    /**
     * Create a new instance.
     */
    public DriveContentHandler2() {
        // The token name "content" matches the name given to the path parameter on handle, so the
        // documented parameter and the registered path segment agree.
        super( "content" );
        // Registers a separate DriveContentHandler, created with its no-argument constructor, as
        // the generic request handler. When it is used instead of this instance is decided by the
        // superclass.
        setGenericRequestHandler( new DriveContentHandler() );
    }

    // Returns the key of this endpoint's help page, kept separate from the key of the generic
    // handler.
    @Override
    public String getHelpPageKey() {
        return "webapi.drive.content";
    }

    // POST is described here rather than in the class-level mappings, so method = "POST" must be
    // set explicitly. Unlike PUT, it expects multipart/form-data with one or more file parts and
    // treats the target entry as a folder. The 415 response covers requests that are not
    // multipart.
    @Operation(
        method = "POST",
        operationId = "postDriveContent",
        summary = "Upload content with multipart form data",
        description = "Uploads one or more files to the drive entry specified by ID or path. "
            + "This operation expects a multipart/form-data request and treats the target as a folder.",
        requestBody = @RequestBody( required = true,
            content = @Content( mediaType = "multipart/form-data",
                schema = @Schema( type = "object", description = "Multipart upload containing one or more file parts." ) ) ),
        responses = {
            @ApiResponse( responseCode = "200", description = "Content successfully uploaded" ),
            @ApiResponse( responseCode = "404", description = "Drive entry not found",
                    content = @Content( mediaType = "application/json",
                            schema = @Schema( implementation = DriveConflictResponseData.class ) ) ),
            @ApiResponse( responseCode = "409", description = "Operation failed due to conflict",
                    content = @Content( mediaType = "application/json",
                            schema = @Schema( implementation = DriveConflictResponseData.class ) ) ),
            @ApiResponse( responseCode = "403", description = "Access forbidden",
                    content = @Content( mediaType = "application/json",
                            schema = @Schema( implementation = DriveConflictResponseData.class ) ) ),
            @ApiResponse( responseCode = "415", description = "Unsupported media type for multipart upload",
                        content = @Content( mediaType = "application/json",
                            schema = @Schema( implementation = DriveConflictResponseData.class ) ) )
        }
    )
    @Override
    public DriveConflictResponseData handle(
            HttpServletRequest request, HttpServletResponse response,
            @Parameter( hidden = true ) @Nullable Void none,
            @Parameter(
                name = "content",
                in = ParameterIn.PATH,
                description = "ID or path of the drive entry. For folders, ensure the path ends with a trailing slash.",
                required = true,
                schema = @Schema( type = "string" ) )
            @Nullable String path,
            @Parameter( hidden = true ) List<String> args,
            @Parameter( hidden = true ) boolean isSwaggerPathToUrl ) throws IOException {
        // No behavior is added here: every argument, including the nullable path and the args
        // list, is passed through unchanged, so method dispatch, status codes and the returned
        // conflict data all come from DriveContentHandler. The override only attaches the POST
        // documentation and the "content" parameter description.
        return super.handle( request, response, none, path, args, isSwaggerPathToUrl );
    }
}

/*
 * Implements a web API endpoint that downloads, uploads, overwrites, creates and deletes drive
 * entries addressed by a trailing path or ID token. `handle` turns the tokens into a source string
 * through `DriveRootRequestHandler` and resolves it against the drive from `DriveHolder`. It then
 * rejects unsupported method and content-type combinations and branches on GET, DELETE, PUT or
 * POST. Each failure sets an HTTP status and returns `DriveConflictResponseData`. With
 * `checkOnly`, the branches run only permission and conflict checks through `checkConflict` and
 * write nothing. `buildConflictResponse` and `statusForConflict` translate
 * `DriveOperationConflictException` into response data and status codes.
 */
package com.inet.drive.webapi.handler;

import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.webapi.DriveRootRequestHandler;
import com.inet.drive.webapi.data.DriveConflictResponseData;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.handler.DownloadMethod;
import com.inet.drive.webgui.server.model.fields.NameField;
import com.inet.drive.webgui.server.utils.PathResolver;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMapping;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMappings;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserAccountScope;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Support the upload and download of drive content.
 */
@Tag(name = "Drive",
     description = "Drive content operations")
@SwaggerOperationMappings(value = {
        @SwaggerOperationMapping(methods = "GET",
                                 operation = @Operation(operationId = "getDriveContentPath",
                                                        summary = "Download content from a drive entry",
                                                        description = "Downloads the content of the drive entry specified by ID or path. If the entry is a folder, the response is a ZIP archive of its content.",
                                                        responses = {
                                                                @ApiResponse(responseCode = "200",
                                                                             description = "Content successfully downloaded",
                                                                             content = {
                                                                                     @Content(mediaType = "application/octet-stream"),
                                                                                     @Content(mediaType = "application/zip")
                                                                             }),
                                                                @ApiResponse(responseCode = "404",
                                                                             description = "Drive entry not found",
                                                                             content = @Content(mediaType = "application/json",
                                                                                                schema = @Schema(implementation = DriveConflictResponseData.class)))
                                                        })),
        @SwaggerOperationMapping(methods = "PUT",
                                 operation = @Operation(operationId = "putDriveContentPath",
                                                        summary = "Upload or replace content of a drive entry",
                                                        description = "Uploads or replaces exactly one file at the drive entry specified by ID or path. This operation accepts raw binary uploads only.",
                                                        requestBody = @RequestBody(required = true,
                                                                                   content = @Content(mediaType = "application/octet-stream",
                                                                                                      schema = @Schema(type = "string",
                                                                                                                       format = "binary"))),
                                                        responses = {
                                                                @ApiResponse(responseCode = "200",
                                                                             description = "Content successfully uploaded"),
                                                                @ApiResponse(responseCode = "404",
                                                                             description = "Drive entry not found",
                                                                             content = @Content(mediaType = "application/json",
                                                                                                schema = @Schema(implementation = DriveConflictResponseData.class))),
                                                                @ApiResponse(responseCode = "409",
                                                                             description = "Operation failed due to conflict",
                                                                             content = @Content(mediaType = "application/json",
                                                                                                schema = @Schema(implementation = DriveConflictResponseData.class))),
                                                                @ApiResponse(responseCode = "403",
                                                                             description = "Access forbidden",
                                                                             content = @Content(mediaType = "application/json",
                                                                                                schema = @Schema(implementation = DriveConflictResponseData.class))),
                                                                @ApiResponse(responseCode = "415",
                                                                             description = "Unsupported media type for single-file PUT upload",
                                                                             content = @Content(mediaType = "application/json",
                                                                                                schema = @Schema(implementation = DriveConflictResponseData.class)))
                                                        })),
        @SwaggerOperationMapping(methods = "DELETE",
                                 operation = @Operation(operationId = "deleteDriveContentPath",
                                                        summary = "Delete a drive entry",
                                                        description = "Deletes the drive entry specified by ID or path.",
                                                        responses = {
                                                                @ApiResponse(responseCode = "200",
                                                                             description = "Drive entry successfully deleted"),
                                                                @ApiResponse(responseCode = "404",
                                                                             description = "Drive entry not found",
                                                                             content = @Content(mediaType = "application/json",
                                                                                                schema = @Schema(implementation = DriveConflictResponseData.class))),
                                                                @ApiResponse(responseCode = "409",
                                                                             description = "Operation failed due to conflict",
                                                                             content = @Content(mediaType = "application/json",
                                                                                                schema = @Schema(implementation = DriveConflictResponseData.class))),
                                                                @ApiResponse(responseCode = "403",
                                                                             description = "Access forbidden",
                                                                             content = @Content(mediaType = "application/json",
                                                                                                schema = @Schema(implementation = DriveConflictResponseData.class)))
                                                        }))
})
public class DriveContentHandler extends RequestHandler.WithCurrentPathToken<Void, DriveConflictResponseData, String> {
    
    /**
     * @param prefix the url prefix for the current handler
     */
    public DriveContentHandler( @Nonnull String... prefix ) {
        // Passes the caller's URL prefix tokens unchanged to the base handler, which matches them
        // against incoming request paths.
        super( prefix );
    }

    /**
     * Create handler. A trailing path token is required.
     */
    public DriveContentHandler() {
        // Uses "path" as the single prefix token, the same name as the path parameter declared on
        // `handle`.
        super( "path" );
    }

    // Returns the token itself, so the current path token arrives in `handle` as a plain String
    // with no conversion.
    @Override
    public String typeFor( String token ) {
        return token;
    }

    // Names the key under which the help page for this endpoint is looked up.
    @Override
    public String getHelpPageKey() {
        return "webapi.drive.content.id";
    }
    
    // Serves every HTTP method of the endpoint, not only POST. It resolves the source first,
    // validates method and content type, then runs the branch for the method. A return of null
    // means success with the status left as set by the container or the download code. A non-null
    // result carries conflicts whose status has been set on the response beforehand, except for
    // POST, which reports per-part conflicts with status 200.
    @Operation(method = "POST",
               operationId = "postDriveContentPath",
               summary = "Upload content with multipart form data",
               description = "Uploads one or more files to the drive entry specified by ID or path. This operation expects a multipart/form-data request and treats the target as a folder.",
               requestBody = @RequestBody(required = true,
                                          content = @Content(mediaType = "multipart/form-data",
                                                             schema = @Schema(type = "object",
                                                                              description = "Multipart upload containing one or more file parts."))),
               responses = {
                       @ApiResponse(responseCode = "200",
                                    description = "Content successfully uploaded"),
                       @ApiResponse(responseCode = "404",
                                    description = "Drive entry not found",
                                    content = @Content(mediaType = "application/json",
                                                       schema = @Schema(implementation = DriveConflictResponseData.class))),
                       @ApiResponse(responseCode = "409",
                                    description = "Operation failed due to conflict",
                                    content = @Content(mediaType = "application/json",
                                                       schema = @Schema(implementation = DriveConflictResponseData.class))),
                       @ApiResponse(responseCode = "403",
                                    description = "Access forbidden"),
                       @ApiResponse(responseCode = "415",
                                    description = "Unsupported media type for multipart upload",
                                    content = @Content(mediaType = "application/json",
                                                       schema = @Schema(implementation = DriveConflictResponseData.class)))
               })
    @SuppressFBWarnings(
                         value = "SERVLET_CONTENT_TYPE",
                         justification = "If the client send a bad Content-Type then it will failing")
    @Override
    public DriveConflictResponseData handle( HttpServletRequest request,
                                             HttpServletResponse response,
                                             @Parameter( hidden = true ) @Nullable Void data,
                                             @Parameter( name = "path", in = ParameterIn.PATH,
                                                         description = "Drive entry path below the selected content root. For folders, ensure the path ends with a trailing slash.",
                                                         required = true,
                                                         schema = @Schema(type = "string") ) @Nullable String pathToken,
                                             @Parameter(
                                                         hidden = true ) List<String> trailingPathTokens,
                                             @Parameter(
                                                         hidden = true ) boolean checkOnly )
                                                                                                  throws IOException {
        // Combines the current path token and any trailing tokens into one list. `resolvePath`
        // turns that list into the source string used for all further lookups.
        List<String> trailingTokens = DriveRootRequestHandler.getTrailingPathTokens( request, pathToken, trailingPathTokens );
        String source;
        try {
            source = DriveRootRequestHandler.resolvePath( response, trailingTokens );
        }
        catch( FileNotFoundException ex ) {
            // A path that cannot be resolved ends the request with 404. The exception message is
            // passed on and the source is left null, because no source string exists yet.
            response.setStatus( HttpServletResponse.SC_NOT_FOUND );
            return DriveRootRequestHandler.sourceNotFoundConflict( null, ex.getMessage() );
        }
        // Resolved before the method check and may be null. GET and DELETE treat null as not
        // found, while PUT and POST treat it as a target to create.
        DriveEntry entry = DriveHolder.getDrive().resolve( source );
        String method = request.getMethod();
        // GET and DELETE always pass. Other methods pass only when `isMethodAllowedForData`
        // accepts them, which it does for POST and PUT, so for example PATCH or HEAD gets 405 with
        // an Allow header and no body.
        if( !"GET".equalsIgnoreCase( method ) && !"DELETE".equalsIgnoreCase( method ) && !isMethodAllowedForData( request ) ) {
            response.setHeader( "Allow", "GET, POST, PUT, DELETE" );
            response.setStatus( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
            return null;
        }

        String contentType = request.getContentType();
        // Case-sensitive substring test. "multipart/form-data; boundary=x" counts as multipart,
        // while a missing Content-Type counts as a raw upload.
        boolean multipartUpload = contentType != null && contentType.contains( "multipart" );
        // POST always reads `request.getParts()`, so a non-multipart POST is rejected with 415
        // before any drive access.
        if( "post".equalsIgnoreCase( method ) && !multipartUpload ) {
            response.setStatus( HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE );
            return DriveRootRequestHandler.buildConflict( source, source, DriveOperationConflictException.CONFLICT.exception,
                                                          "POST uploads require multipart/form-data." );
        }
        // PUT stores the raw request body as one file, so a multipart body would be stored
        // verbatim and is refused with 415.
        if( "put".equalsIgnoreCase( method ) && multipartUpload ) {
            response.setStatus( HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE );
            return DriveRootRequestHandler.buildConflict( source, source, DriveOperationConflictException.CONFLICT.exception,
                                                          "PUT uploads require application/octet-stream. Use POST multipart/form-data for folder uploads." );
        }
        // A form-encoded PUT is refused as well. Any other Content-Type, or none at all, is
        // accepted as raw binary.
        if( "put".equalsIgnoreCase( method ) && contentType != null && contentType.contains( "application/x-www-form-urlencoded" ) ) {
            response.setStatus( HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE );
            return DriveRootRequestHandler.buildConflict( source, source, DriveOperationConflictException.CONFLICT.exception,
                                                          "PUT uploads do not support application/x-www-form-urlencoded." );
        }

        // DELETE needs an existing entry; a null entry gives 404 with the source as both ID and
        // path.
        if( "delete".equalsIgnoreCase( method ) ) {
            if( entry == null ) {
                response.setStatus( HttpServletResponse.SC_NOT_FOUND );
                return DriveRootRequestHandler.sourceNotFoundConflict( source, source );
            }
            if( "Drive".equals( entry.getID() ) ) {
                response.setStatus( HttpServletResponse.SC_CONFLICT );
                return DriveRootRequestHandler.buildConflict( entry.getID(), entry.getPath(),
                                                              DriveOperationConflictException.CONFLICT.exception,
                                                              "The root can not be deleted" );
            }
            try {
                // A check-only DELETE verifies EDITOR permission on the entry and answers 403
                // without it. A real DELETE leaves all permission enforcement to `entry.delete`.
                if( checkOnly ) {
                    if( !DriveHolder.getDrive().getPermissionChecker().hasPermission( entry.getID(), false,
                                                                                      "EDITOR" ) ) {
                        response.setStatus( HttpServletResponse.SC_FORBIDDEN );
                        return DriveRootRequestHandler.writeProtectedConflict( source, source );
                    }
                } else {
                    entry.delete( null );
                }
                // Success returns null and leaves the status untouched.
                return null;
            }
            catch( DriveOperationConflictException e ) {
                // A conflict raised by the delete is mapped to a status by
                // `buildConflictResponse`, using the entry path as the reported source.
                return buildConflictResponse( response, e, entry.getPath() );
            }
        }

        // get
        if( "get".equalsIgnoreCase( method ) ) {
            // GET needs an existing entry; a null entry gives 404.
            if( entry == null ) {
                response.setStatus( HttpServletResponse.SC_NOT_FOUND );
                return DriveRootRequestHandler.sourceNotFoundConflict( source, source );
            }
            // The Content feature is tested before the Folder feature, so an entry offering both
            // is downloaded as a single file, not as a ZIP.
            if( entry.hasFeature( com.inet.drive.api.feature.Content.class ) ) {
                // A check-only GET only confirms that the entry exists and has content.
                if( checkOnly ) {
                    return null;
                }
                com.inet.drive.api.feature.Content f = entry.getFeature( com.inet.drive.api.feature.Content.class );
                // `hasFeature` returning true does not stop `getFeature` from returning null, so
                // that case is also answered with 404.
                if( f == null ) {
                    response.setStatus( HttpServletResponse.SC_NOT_FOUND );
                    return DriveRootRequestHandler.sourceNotFoundConflict( source, source );
                }
                // The last-modified time and the MIME type derived from the entry name are handed
                // to `serveStaticContent`, which writes the body.
                long date = entry.getLastModified();
                String mimeType = MimeTypes.getMimeType( entry.getName() );
                try (InputStream in = f.getInputStream()) {
                    if( in != null ) {
                        // The length and download file name are set only after the content stream
                        // was opened, so no headers are written when `getInputStream` returns
                        // null.
                        response.setContentLengthLong( f.getSize() );
                        ServletUtils.setContentDisposition( response, entry.getName(), false );
                        AngularContentService.serveStaticContent( request, response, in, date, mimeType, false );
                    }
                } catch( IOException | DriveIOException ex ) {
                    // A read failure while opening or serving the content is reported as not found
                    // (404).
                    response.setStatus( HttpServletResponse.SC_NOT_FOUND );
                    return DriveRootRequestHandler.sourceNotFoundConflict( source, source );
                }
                return null;
            }
            if( entry.hasFeature( Folder.class ) ) {
                if( checkOnly ) {
                    return null;
                }
                // A folder is streamed as a ZIP holding that one entry; with display name
                // "Reports" the archive is called "Reports.zip".
                DownloadMethod.writeZip( response, Arrays.asList( entry ),
                                         new NameField().getDisplayName2( entry ) + ".zip" );
                return null;
            }
            // An entry with neither content nor folder feature has nothing to download and gives
            // 404.
            response.setStatus( HttpServletResponse.SC_NOT_FOUND );
            return DriveRootRequestHandler.sourceNotFoundConflict( source, source );
        }

        // put (override)
        if( "put".equalsIgnoreCase( method ) && !multipartUpload ) {
            // An ID can only address an existing entry, so a PUT to an unknown ID gives 404 and
            // never creates anything.
            if( DriveIDUtils.isID( source ) && entry == null ) {
                response.setStatus( HttpServletResponse.SC_NOT_FOUND );
                return DriveRootRequestHandler.sourceNotFoundConflict( source, source );
            }
            // A missing path whose request path ends in '/' asks for a folder. Folder creation
            // only accepts an empty body.
            if( entry == null && !DriveIDUtils.isID( source ) && request.getPathInfo().endsWith( "/" ) ) {
                // folder creation
                try (InputStream in = request.getInputStream()) {
                    // if there is a content... it is not possible to set the content
                    if( in.read() < 0 ) {
                        // no content, create new folder
                        if( !checkOnly ) {
                            // Creates every missing folder along `source`, starting at the drive
                            // root "/". The code then falls through to the final return of null.
                            DriveUtils.getOrCreateFolder( DriveHolder.getDrive().resolve( "/" ), source );
                        } else {
                            // A check-only request walks the path with a null receptacle. The
                            // status comes from the first reported conflict, for example 403 for
                            // `writeProtected`.
                            DriveConflictResponseData conflict = checkConflict( source, entry );
                            if( conflict != null ) {
                                int status = statusForConflict( conflict.getConflicts().get( 0 ).getConflict() );
                                response.setStatus( status );
                            }
                            return conflict;
                        }
                    } else {
                        response.setStatus( HttpServletResponse.SC_CONFLICT );
                        return DriveRootRequestHandler.buildConflict( source, source,
                                                                      DriveOperationConflictException.CONFLICT.invalidName, null );
                    }
                }
            } else if( entry == null ) {
                // A new file is created below the root entry "Drive". If the current user cannot
                // resolve the root, the request is answered as write-protected (403).
                DriveEntry rootEntry = DriveHolder.getDrive().resolve( "Drive" );
                if( rootEntry == null ) {
                    response.setStatus( HttpServletResponse.SC_FORBIDDEN );
                    return DriveRootRequestHandler.writeProtectedConflict( source, source );
                }
                PathResolver resolver = new PathResolver( rootEntry, null, null );
                // Checks the target path against the tree before creating anything. A conflict it
                // reports is mapped to its status and nothing is written.
                DriveOperationConflictException conflict = resolver.checkPathConflict( source );
                if( conflict != null ) {
                    return buildConflictResponse( response, conflict, source );
                }
                if( checkOnly ) {
                    return null;
                }
                try {
                    // create child
                    int index = source.lastIndexOf( '/' );
                    String pp = index >= 0 ? source.substring( 0, index ) : "";
                    String name = index >= 0 ? source.substring( index + 1 ) : source;
                    try (InputStream in = request.getInputStream()) {
                        // The request body is streamed straight into the new child, which
                        // `getOrCreateChild` places below the parent path.
                        DriveUtils.getOrCreateChild( DriveHolder.getDrive(), pp, new DataEntry( name, in ) );
                    }
                } catch( DriveOperationConflictException ex ) {
                    return buildConflictResponse( response, ex, source );
                }
            } else if( !entry.hasFeature( com.inet.drive.api.feature.Content.class ) ) { // a file can only contain content
                // check if there is content
                try (InputStream in = request.getInputStream()) {
                    // An empty body for such an entry is a no-op success.
                    if( in.read() < 0 ) {
                        // no content, nothing to write
                        return null;
                    }
                }
                // Any byte of body for such an entry gives 409 with `alreadyExistsFolder`.
                response.setStatus( HttpServletResponse.SC_CONFLICT );
                return DriveRootRequestHandler.alreadyExistsFolderConflict( source, source );
            } else {
                // Existing file: a check-only request only verifies EDITOR permission. A real
                // request overwrites the whole content with the request body through
                // `writeContent`.
                if( checkOnly ) {
                    if( !DriveHolder.getDrive().getPermissionChecker().hasPermission( entry.getID(), false,
                                                                                      "EDITOR" ) ) {
                        response.setStatus( HttpServletResponse.SC_FORBIDDEN );
                        return DriveRootRequestHandler.writeProtectedConflict( source, source );
                    }
                } else {
                    // write content into file
                    writeContent( request, entry );
                }
            }
        }

        // post (create)
        if( "post".equalsIgnoreCase( method ) ) {
            // POST treats its target as a folder, so a target that is an existing file is refused
            // with 409.
            if( entry != null && entry.hasFeature( com.inet.drive.api.feature.Content.class ) ) {
                response.setStatus( HttpServletResponse.SC_CONFLICT );
                return DriveRootRequestHandler.alreadyExistsFolderConflict( source, source );
            }
            // As with PUT, an unknown ID gives 404 because an ID cannot name a new folder.
            if( entry == null && DriveIDUtils.isID( source ) ) {
                response.setStatus( HttpServletResponse.SC_NOT_FOUND );
                return DriveRootRequestHandler.sourceNotFoundConflict( source, source );
            }

            if( entry == null ) {
                // A check-only POST to a missing folder only walks the path for permission and
                // name conflicts. It returns before any part is inspected.
                if( checkOnly ) {
                    DriveConflictResponseData conflict = checkConflict( source, entry );
                    if( conflict != null ) {
                        int status = statusForConflict( conflict.getConflicts().get( 0 ).getConflict() );
                        response.setStatus( status );
                        return conflict;
                    }
                    return null;
                } else {
                    // folder creation
                    try {
                        // Creates the missing folder chain and reassigns `entry`, so the upload
                        // below targets the new folder.
                        entry = DriveUtils.getOrCreateFolder( DriveHolder.getDrive().resolve( "/" ), source );
                    } catch( DriveOperationConflictException ex ) {
                        return buildConflictResponse( response, ex, source );
                    }
                }
            }

            Folder folder = entry.getFeature( Folder.class );
            // An entry that exposes no Folder feature cannot receive files and is reported as
            // write-protected (403).
            if( folder == null ) {
                response.setStatus( HttpServletResponse.SC_FORBIDDEN );
                return DriveRootRequestHandler.writeProtectedConflict( source, source );
            }

            // upload
            Collection<Part> parts;
            try {
                // `getParts` throws `ServletException` when the body cannot be parsed as
                // multipart. That case gives 400 with a readable message; an `IOException`
                // propagates to the caller.
                parts = request.getParts();
            } catch( ServletException e ) {
                response.setStatus( HttpServletResponse.SC_BAD_REQUEST );
                return DriveRootRequestHandler.buildConflict( source, source,
                                                              DriveOperationConflictException.CONFLICT.exception,
                                                              StringFunctions.getUserFriendlyErrorMessage( e ) );
            }
            // Conflicts are collected per part, so one failing part does not stop the remaining
            // parts from being stored.
            DriveConflictResponseData uploadedResult = new DriveConflictResponseData();
            String folderPath = entry.getPath();
            for( Part part : parts ) {
                try {
                    // Falls back to the form field name when the part carries no file name.
                    String fileName = part.getSubmittedFileName();
                    if( StringFunctions.isEmpty( fileName ) ) {
                        fileName = part.getName();
                    }
                    // No separator is inserted, so with folder path "/docs/" and file name "a.txt"
                    // the target is "/docs/a.txt".
                    String path = folderPath + fileName;
                    DriveEntry fileEntry = DriveHolder.getDrive().resolve( path );
                    if( checkOnly ) {
                        if( fileEntry == null ) {
                            // A privileged lookup finds files that exist but are hidden from the
                            // current user. Such a file is reported as `alreadyExists` through the
                            // catch block below.
                            try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
                                // check existing file
                                DriveEntry childEntry = DriveHolder.getDrive().resolve( path );
                                if( childEntry != null ) {
                                    throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                                        new DriveOperationConflictException.SingleEntryConflict(
                                                                                                                                 childEntry.getID(),
                                                                                                                                 DriveOperationConflictException.CONFLICT.alreadyExists ) );
                                }
                            }
                            // `entry` is non-null here, so `checkConflict` only tests EDITOR
                            // permission on the target folder. It repeats this for every new file.
                            DriveConflictResponseData conflict = checkConflict( source, entry );
                            if( conflict != null ) {
                                uploadedResult.add( conflict );
                            }
                        } else {
                            // In check-only mode an existing file at the target passes silently;
                            // only an existing folder with that name is a conflict.
                            if( fileEntry.hasFeature( Folder.class ) ) {
                                throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                                    new DriveOperationConflictException.SingleEntryConflict(
                                                                                                                       fileEntry.getID(),
                                                                                                                       DriveOperationConflictException.CONFLICT.alreadyExistsFolder ) );
                            }
                        }
                    } else {
                        // A file can never replace a folder of the same name, so this conflict is
                        // raised before anything is written.
                        if( fileEntry != null && fileEntry.hasFeature( Folder.class ) ) {
                            throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                                new DriveOperationConflictException.SingleEntryConflict( fileEntry.getID(),
                                                                                                                         DriveOperationConflictException.CONFLICT.alreadyExistsFolder ) );
                        }
                        if( fileEntry == null ) {
                            // need to create content
                            try (InputStream in = part.getInputStream()) {
                                // Splits the full target path: "/docs/a.txt" gives parent "/docs"
                                // and name "a.txt".
                                int index = path.lastIndexOf( '/' );
                                String pp = path.substring( 0, index );
                                String name = path.substring( index + 1 );
                                if( in != null ) {
                                    DriveUtils.getOrCreateChild( DriveHolder.getDrive(), pp, new DataEntry( name, in ) );
                                } else {
                                    // A part without an input stream is stored as an empty file
                                    // instead of being skipped.
                                    DriveUtils.getOrCreateChild( DriveHolder.getDrive(), pp, new DataEntry( name, new byte[0] ) );
                                }
                            }
                        } else {
                            // An existing file is overwritten by copying the part stream into the
                            // entry's content output stream. Both streams are closed when the copy
                            // ends.
                            fileEntry.runFeature( com.inet.drive.api.feature.Content.class, ( content ) -> {
                                try (InputStream in = part.getInputStream();
                                     OutputStream out = content.getOutputStream()) {
                                    IOFunctions.copyData( in, out );
                                }
                            } );
                        }
                    }
                } catch( DriveOperationConflictException ex ) {
                    // Every single conflict is recorded. The source path is attached only when the
                    // exception carries at most one conflict; with several, each keeps its own
                    // identity and the source is null.
                    List<DriveOperationConflictException.SingleEntryConflict> conflicts = ex.getConflicts();
                    for( DriveOperationConflictException.SingleEntryConflict c : conflicts ) {
                        uploadedResult.add( c, conflicts.size() <= 1 ? source : null );
                    }
                }
            }
            // POST returns its collected conflicts with status 200 only when at least one was
            // recorded. A clean upload falls through to the null return.
            if( uploadedResult.hasData() ) {
                response.setStatus( HttpServletResponse.SC_OK );
                return uploadedResult;
            }
        }
        // Reached after a successful PUT or a conflict-free POST; null signals success with no
        // response body.
        return null;
    }

    /**
     * Check if post is possible.
     * 
     * @param source the source path
     * @param receptacle the entry where post will be used
     * @return the conflicts or null
     */
    private DriveConflictResponseData checkConflict( @Nonnull String source, @Nullable DriveEntry receptacle ) {
        // Decides whether the current user could create or write at `source` and returns the first
        // conflict found, or null. An existing receptacle only needs EDITOR permission.
        Drive drive = DriveHolder.getDrive();
        if( receptacle != null ) {
            if( !drive.getPermissionChecker().hasPermission( receptacle.getID(), false, "EDITOR" ) ) {
                return DriveRootRequestHandler.writeProtectedConflict( receptacle.getID(), receptacle.getPath() );
            }
            return null;
        }
        // Walks the path from the root ID "Drive". For elements ["a","b","c"] it resolves "/a",
        // then "/a/b", and carries the ID of the last existing folder as the receptacle for the
        // next step.
        String receptacleID = "Drive";
        String[] pathElements = DriveUtils.splitPath( source );
        StringBuilder currentPath = new StringBuilder( "" );
        for( String name : pathElements ) {
            // Keeps the parent path with a trailing slash, so a permission conflict at "/a/b" is
            // reported against "/a/".
            String parentPath = currentPath.toString() + "/";
            currentPath.append( '/' );
            currentPath.append( name );
            DriveEntry existingEntry = drive.resolve( currentPath.toString() );
            // The first missing element ends the walk: deeper elements are not checked, because
            // they would be created below an entry that does not exist yet.
            if( existingEntry == null ) {
                // check if user is allowed to create new folder
                if( !drive.getPermissionChecker().hasPermission( receptacleID, false, "EDITOR" ) ) {
                    return DriveRootRequestHandler.writeProtectedConflict( receptacleID, parentPath );
                }
                // check if name is allowed
                DriveEntry childEntry;
                // A privileged lookup finds an entry that exists but is invisible to the user.
                // Creating at that name would collide, so it is reported as `protectedChild`.
                try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
                    childEntry = drive.resolve( currentPath.toString() );
                }
                if( childEntry != null ) {
                    return DriveRootRequestHandler.buildConflict( childEntry.getID(), currentPath.toString(),
                                                                  DriveOperationConflictException.CONFLICT.protectedChild,
                                                                  null );
                }
                return null;
            }
            // Every existing element on the way must be a folder; a file in the middle of the path
            // gives a `format` conflict.
            if( !existingEntry.hasFeature( Folder.class ) ) {
                // item must be a folder!
                return DriveRootRequestHandler.buildConflict( existingEntry.getID(), currentPath.toString(),
                                                              DriveOperationConflictException.CONFLICT.format, null );
            }
            receptacle = existingEntry;
            receptacleID = receptacle.getID();
        }
        // The receptacle is still null only when `splitPath` returned no elements, because any
        // element either returns or sets the receptacle.
        if( receptacle == null ) {
            return null;
        }
        // The whole path already exists as folders, so only EDITOR permission on the last folder
        // is required.
        if( !drive.getPermissionChecker().hasPermission( receptacle.getID(), false, "EDITOR" ) ) {
            return DriveRootRequestHandler.writeProtectedConflict( receptacle.getID(), currentPath.toString() );
        }
        // else user can try his luck!
        return null;
    }

    // Builds response data from a conflict exception. A single conflict is attributed to `source`,
    // and the status is set only when `source` is non-null. With several conflicts each is added
    // without a source and the response status is left as it was.
    private DriveConflictResponseData buildConflictResponse( @Nonnull HttpServletResponse response,
                                                             @Nonnull DriveOperationConflictException ex,
                                                             @Nullable String source )
                                                                                      throws IOException {
        DriveConflictResponseData conflictData = new DriveConflictResponseData();
        List<DriveOperationConflictException.SingleEntryConflict> conflicts = ex.getConflicts();
        if( conflicts.size() == 1 ) {
            DriveOperationConflictException.SingleEntryConflict singleEntryConflict = conflicts.get( 0 );
            conflictData.add( singleEntryConflict, source );
            if( source != null ) {
                response.setStatus( statusForConflict( singleEntryConflict.getConflict() ) );
            }
        } else {
            for( DriveOperationConflictException.SingleEntryConflict e : conflicts ) {
                conflictData.add( e, null );
            }
        }
        return conflictData;
    }

    // Maps a conflict kind to an HTTP status: `writeProtected` and `writeProtectedFolder` give
    // 403, `sourceNotFound` gives 404, and every other kind, such as `alreadyExists` or
    // `invalidName`, gives 409.
    private int statusForConflict( @Nonnull DriveOperationConflictException.CONFLICT conflict ) {
        return switch( conflict ) {
            case writeProtected, writeProtectedFolder -> HttpServletResponse.SC_FORBIDDEN;
            case sourceNotFound -> HttpServletResponse.SC_NOT_FOUND;
            default -> HttpServletResponse.SC_CONFLICT;
        };
    }

    // Replaces the entry's content with the full request body, copying inside `runFeature` and
    // closing both streams afterwards. The only caller first checks that the entry has the Content
    // feature.
    private void writeContent( HttpServletRequest request, @Nonnull DriveEntry entry )
                                                                                      throws IOException,
                                                                                      DriveOperationConflictException {
        entry.runFeature( com.inet.drive.api.feature.Content.class, ( content ) -> {
            try (InputStream in = request.getInputStream();
                 OutputStream out = content.getOutputStream()) {
                IOFunctions.copyData( in, out );
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMethodAllowedForData( HttpServletRequest request ) {
        // True only for POST and PUT, compared case-insensitively. `handle` uses this to admit
        // body-carrying methods alongside GET and DELETE.
        return "POST".equalsIgnoreCase( request.getMethod() ) || "PUT".equalsIgnoreCase( request.getMethod() );
    }

}

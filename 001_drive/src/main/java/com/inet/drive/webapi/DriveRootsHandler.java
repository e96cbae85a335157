package com.inet.drive.webapi;

import com.inet.authentication.base.LoginManager;
import com.inet.drive.api.Drive;
import com.inet.drive.api.Drive.ROOT_TYPES;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.webapi.data.DriveConflictResponseData;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.model.fields.NameField;
import com.inet.http.servlet.SessionStore;
import com.inet.plugin.webapi.api.PathTokenizer;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Web API handler for the "root" path token. It lists the drive roots and also provides static
 * helpers for mapping request paths and building conflict responses.
 */
@Tag( name = "Drive", description = "Drive root operations" )
public class DriveRootsHandler extends RequestHandler.WithCurrentPathToken<Void, Map<String, String>, String>
{

    public DriveRootsHandler()
    {
        // Registers this handler under the path token "root".
        super( "root" );
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.drive.id";
    }

    @Override
    public String typeFor( String method )
    {
        // The request method name is used as the type unchanged.
        return method;
    }

    /**
     * List available drive roots.
     * <p>
     * Returns a map of root IDs to their display names.
     *
     * @param rq The HTTP request
     * @param rsp The HTTP response
     * @param method The method (not used)
     * @param category The root path element
     * @param rootPath Additional path segments
     * @param preventCacheVersion preventCacheVersion (not used)
     * @return A map from root ID to display name, never {@code null}
     * @throws IOException thrown by framework
     */
    @Operation(
            summary = "List available drive roots",
            description = "Lists all available root nodes in the drive and their display names",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Successfully retrieved root nodes",
                                 content = @Content(mediaType = "application/json",
                                                    schema = @Schema(type = "object",
                                                                     description = "Map of root node IDs to their display names"))),
                    @ApiResponse(responseCode = "403", description = "Access forbidden")
            }
    )
    @Override
    public Map<String, String> handle( HttpServletRequest rq, HttpServletResponse rsp,
                                       @Parameter( hidden = true ) @Nullable Void method,
                                       @Parameter( description = "Root path element", required = false ) @Nullable String category,
                                       @Parameter( description = "Additional path segments", required = false ) List<String> rootPath,
                                       @Parameter( hidden = true ) boolean preventCacheVersion )
                    throws IOException
    {
        List<String> localPath = extractTrailingTokens( rq, category, rootPath );
        String rootToken = localPath.isEmpty() ? "Drive" : localPath.get( 0 );
        Map<String, String> result = new LinkedHashMap<>();
        // The result keeps enum declaration order, then list order, because it is a LinkedHashMap.
        // A type without an entry in the map is skipped. A repeated ID keeps its first position
        // but takes the later display name.
        @Nonnull Map<ROOT_TYPES, List<DriveEntry>> roots = DriveHolder.getDrive().getRoots();
        NameField driveReader = new NameField();
        for( ROOT_TYPES type : ROOT_TYPES.values() )
        {
            List<DriveEntry> t = roots.get( type );
            if( t != null )
            {
                for( DriveEntry driveEntry : t )
                {
                    result.put( driveEntry.getID(), driveReader.getDisplayName2( driveEntry ) );
                }
            }
        }
        return result;
    }

    /**
     * Converts a request path from the REST-API to a corresponding path which can be used internally in Drive.<br>
     *
     * Differentiates between two types of paths:<br>
     *  - Paths which are starting with root IDs<br>
     *  - Paths which are starting with the root folder "Drive"
     * @param rsp                           the response of the REST-Call
     * @param requestPath                   the request-path which has been passed to the REST-Endpoint, without the endpoint itself
     * @return                              the corresponding internal path in drive
     * @throws FileNotFoundException        if one of the IDs used in the path does not exist
     */
    public static @Nonnull String toResourcePath( @Nonnull HttpServletResponse rsp, @Nonnull List<String> requestPath ) throws FileNotFoundException
    {
        // An empty request path maps to the Drive root folder.
        if( requestPath.isEmpty() )
        {
            return "Drive";
        }

        String sep = "/";
        String rootNode = requestPath.get( 0 );
        String path;
        boolean isRootId = isRootId( rootNode );
        // An entry ID that is not a root ID is used as the path by itself. If more tokens follow,
        // it must resolve to a folder, and the remaining tokens are appended to that folder's
        // path.
        if( DriveIDUtils.isID( rootNode ) && !isRootId )
        {
            path = rootNode;
            if( requestPath.size() > 1 )
            {
                DriveEntry driveEntry = Drive.getInstance().resolve( path );
                if( driveEntry == null )
                {
                    throw new FileNotFoundException( path );
                }
                // Drops the ID token so that only the sub path is joined.
                requestPath = requestPath.subList( 1, requestPath.size() );
                if( !driveEntry.hasFeature( Folder.class ) )
                {
                    // no search inside a file
                    throw new FileNotFoundException( path );
                }
                path = driveEntry.getPath() + String.join( sep, requestPath );
            }
        }
        else
        {
            // This branch handles root IDs, mount roots and plain paths.
            if( rootNode.equals( "Drive" ) )
            {
                // the Drive path is used without its first element
                requestPath = requestPath.subList( 1, requestPath.size() );
            }
            if( isRootId && requestPath.size() == 1 )
            {
                // a root id is requested directly, so the id is used as is
                return rootNode;
            }
            String mount = DriveIDUtils.getMountRootID( rootNode );
            // A single token naming a mount root is also returned as is.
            if( mount != null && requestPath.size() == 1 )
            {
                return rootNode;
            }
            // Example: ["Drive", "a", "b"] gives "/a/b". A lone ["Drive"] leaves an empty list and
            // gives "/".
            path = sep + String.join( sep, requestPath );
        }
        return path;
    }

    /**
     * Same as {@link #writeProtectedConflict(String, String)} except its used when the source is not found.
     *
     * @param sourceIdOrPath id or path which should be used for the source
     * @param targetIdOrPath id or path which should be used for the target
     * @return a conflict response
     */
    public static @Nonnull DriveConflictResponseData sourceNotFoundConflict( @Nullable String sourceIdOrPath,
                                                                        @Nullable String targetIdOrPath )
    {
        return buildConflictResponse( sourceIdOrPath, targetIdOrPath, DriveOperationConflictException.CONFLICT.sourceNotFound, null );
    }

    /**
     * Creates a conflict response for a write protected entry.
     *
     * @param sourceIdOrPath id or path which should be used for the source
     * @param targetIdOrPath id or path which should be used for the target
     * @return a conflict response
     */
    public static @Nonnull DriveConflictResponseData writeProtectedConflict( @Nullable String sourceIdOrPath,
                                                                        @Nullable String targetIdOrPath )
    {
        return buildConflictResponse( sourceIdOrPath, targetIdOrPath, DriveOperationConflictException.CONFLICT.writeProtected, null );
    }

    /**
     * Creates a conflict response for an already existing folder.
     *
     * @param sourceIdOrPath id or path which should be used for the source
     * @param targetIdOrPath id or path which should be used for the target
     * @return a conflict response
     */
    public static @Nonnull DriveConflictResponseData folderExistsConflict( @Nullable String sourceIdOrPath,
                                                                      @Nullable String targetIdOrPath )
    {
        return buildConflictResponse( sourceIdOrPath, targetIdOrPath, DriveOperationConflictException.CONFLICT.alreadyExistsFolder, null );
    }

    public static @Nonnull DriveConflictResponseData buildConflictResponse( @Nullable String sourceIdOrPath,
                                                                            @Nullable String targetIdOrPath,
                                                                            @Nonnull CONFLICT conflict,
                                                                            @Nullable String value )
    {
        if( !DriveIDUtils.isID( sourceIdOrPath ) )
        {
            sourceIdOrPath = null;
        }
        if( DriveIDUtils.isID( targetIdOrPath ) )
        {
            targetIdOrPath = null;
        }
        // Only a non-null value selects the constructor that carries a value.
        SingleEntryConflict conflictData = value == null ? new SingleEntryConflict( sourceIdOrPath, conflict )
                                                         : new SingleEntryConflict( sourceIdOrPath, null, conflict,
                                                                                    value );
        return new DriveConflictResponseData().add( conflictData, targetIdOrPath );
    }

    /**
     * Check if the ID represents a root ID.
     *
     * @param id the ID to check.
     * @return {@code true} if the ID belongs to a root, {@code false} else.
     */
    public static boolean isRootId( @Nullable String id )
    {
        if( id == null )
        {
            return false;
        }
        // Scans every entry of every root type on each call. A null ID never matches.
        for( List<DriveEntry> entries : Drive.getInstance().getRoots().values() )
        {
            for( DriveEntry driveEntry : entries )
            {
                if( id.equals( driveEntry.getID() ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Extract the part from the request path that relates to the fixed method parameters (method, category and/or
     * root).
     *
     * @param request request to extract the additional parts from
     * @param category additional part of the path
     * @param id additional part of the path
     * @return the part at the end of the request path
     */
    public static @Nonnull List<String> extractTrailingTokens( @Nonnull HttpServletRequest request,
                                                               @Nullable String category, @Nullable List<String> id )
    {
        List<String> path = PathTokenizer.convertPathToTokens( request.getPathInfo() );
        // Counts the tokens taken by the fixed parameters. A blank category counts as absent. For
        // example, a category "root" plus id ["x", "y"] gives 1 + 2 = 3, so the last three tokens
        // are returned.
        int fixedParts = ( category == null || category.isBlank() ? 0 : 1 ) + ( id == null ? 0 : id.size() );
        // The path info must hold at least fixedParts tokens, otherwise subList throws.
        return path.subList( path.size() - fixedParts, path.size() );
    }

    @Override
    public boolean isAvailable()
    {
        // Without a request bound to the session store, the handler is reported as unavailable.
        HttpServletRequest req = SessionStore.getHttpServletRequest();
        if( req != null )
        {
            // application requests are only served without a method parameter
            return !LoginManager.isApplicationRequest( req ) || req.getParameter( "method" ) == null;
        }
        return false;
    }

}

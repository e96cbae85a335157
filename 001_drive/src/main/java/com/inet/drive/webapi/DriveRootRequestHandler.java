package com.inet.drive.webapi;

import com.inet.authentication.base.LoginManager;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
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
import io.swagger.v3.oas.annotations.enums.ParameterIn;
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
 * WebAPI root node handler reporting drive root names
 */
@Tag( name = "Drive", description = "Drive root operations" )
public class DriveRootRequestHandler extends RequestHandler.WithCurrentPathToken<Void, Map<String, String>, String>
{

  /**
   * new Instance
   */
  public DriveRootRequestHandler()
  {
    // The token name "root" matches the path parameter name declared on handle.
    super( "root" );

  }

  @Override
  public String getHelpPageKey()
  {
    return "webapi.drive.id";
  }

  @Override
  public String typeFor( String id )
  {
    // The id is used unchanged as its own type.
    return id;
  }

  /**
   * List available drive roots and their display names.
   *
   * @param request servlet request
   * @param response servlet response
   * @param data not used
   * @param idArg optional root id argument supplied by the handler mechanism
   * @param pathTokens remaining path tokens when the request is routed to the root handler itself
   * @param isTrailingSlash true if the path ends with a slash
   * @return a map from root id to root display name
   * @throws IOException in case of IO problems
   */
  @Operation(method = "GET",
                                           operationId = "getDriveRoot",
                                           summary = "List available drive roots",
                                           description = "Lists all available root nodes in the drive and their display names. If a root ID is provided, only the matching root is returned.",
                                           responses = {
                                                         @ApiResponse(responseCode = "200",
                                                                      description = "Successfully retrieved root nodes",
                                                                      content = @Content(mediaType = "application/json",
                                                                                         schema = @Schema(type = "object",
                                                                                                          description = "Map of root node IDs to their display names"))),
                                                         @ApiResponse(responseCode = "403", description = "Access forbidden"),
                                                         @ApiResponse(responseCode = "404",
                                                                      description = "Drive root not found")
                                           })
  @Override
  public Map<String, String> handle( HttpServletRequest request,
                                             HttpServletResponse response,
                                             @Parameter( hidden = true ) @Nullable Void data,
                                             @Parameter( name = "root", in = ParameterIn.PATH,
                                                         description = "Root ID to list. If omitted, all available drive roots are returned.",
                                                         required = false ) @Nullable String idArg,
                                             @Parameter( hidden = true ) List<String> pathTokens,
                                             @Parameter( hidden = true ) boolean isTrailingSlash )
    throws IOException
  {
    // Only GET is served; other methods get 405 with an Allow header and no body.
    if( !"GET".equalsIgnoreCase( request.getMethod() ) )
    {
      response.setHeader( "Allow", "GET" );
      response.setStatus( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
      return null;
    }

    List<String> trailingPathTokens = getTrailingPathTokens( request, idArg, pathTokens );
    // At most one token may follow, the root id to filter on; deeper paths are 404.
    if( trailingPathTokens.size() > 1 )
    {
      response.setStatus( HttpServletResponse.SC_NOT_FOUND );
      return null;
    }

    String rootIdFilter = trailingPathTokens.isEmpty() ? null : trailingPathTokens.get( 0 );
    Map<String, String> names = new LinkedHashMap<>();
    @Nonnull
    Map<Drive.ROOT_TYPES, List<DriveEntry>> roots = DriveHolder.getDrive().getRoots();
    NameField nameField = new NameField();
    // Root types are walked in enum order, so the LinkedHashMap lists roots grouped by type in
    // that order; types absent from the map are skipped.
    for( Drive.ROOT_TYPES rootstype : Drive.ROOT_TYPES.values() )
    {
      @Nullable
      List<DriveEntry> drivecolls = roots.get( rootstype );
      if( drivecolls == null )
      {
        continue;
      }
      for( DriveEntry entry : drivecolls )
      {
        // If an id repeats, the later name replaces the earlier one, but the entry keeps its first
        // position.
        names.put( entry.getID(), nameField.getDisplayName2( entry ) );
      }
    }
    if( rootIdFilter == null )
    {
      return names;
    }
    // An unknown root id gives 404 rather than an empty map.
    if( !names.containsKey( rootIdFilter ) )
    {
      response.setStatus( HttpServletResponse.SC_NOT_FOUND );
      return null;
    }
    Map<String, String> result = new LinkedHashMap<>();
    result.put( rootIdFilter, names.get( rootIdFilter ) );
    return result;
  }

  /**
   * Resolves the path of the entry with the id
   * 
   * @param resp the current response, not used
   * @param parts the parts of the path
   * @return the path, never <code>null</code>
   * @throws FileNotFoundException when the path could not be resolved
   */
  public static @Nonnull String resolvePath( @Nonnull HttpServletResponse resp,
                                             @Nonnull List<String> parts )
    throws FileNotFoundException
  {
    // An empty path resolves to the literal "Drive".
    if( parts.isEmpty() )
    {
      return "Drive";
    }
    String filePath = "/";
    String id = parts.get( 0 );
    boolean root = DriveRootRequestHandler.isRootId( id );
    int partsCount = parts.size();
    // A plain entry id that is not a root stays as the id when it stands alone.
    if( DriveIDUtils.isID( id ) && !root )
    {
      filePath = id;
      if( parts.size() > 1 )
      {
        // With further tokens, the id must resolve to a folder, else FileNotFoundException carries
        // the id.
        DriveEntry entry = Drive.getInstance().resolve( filePath );
        if( entry == null )
        {
          throw new FileNotFoundException( filePath );
        }
        List<String> subTokens = parts.subList( 1, parts.size() );
        boolean folder = entry.hasFeature( Folder.class );
        if( !folder )
        {
          throw new FileNotFoundException( filePath );
        }
        // No separator is inserted, so this relies on entry.getPath() ending with a slash, e.g.
        // "/docs/" with tokens [a, b] gives "/docs/a/b".
        filePath = entry.getPath() + String.join( "/", subTokens );
      }
    }
    else
    {
      // A leading root id or the literal "Drive" is dropped before the path is built.
      if( root || id.equals( "Drive" ) )
      {
        parts = parts.subList( 1, parts.size() );
      }
      // A root id alone is returned as is.
      if( root && partsCount == 1 )
      {
        return id;
      }
      if( DriveIDUtils.getMountRootID( id ) != null && partsCount == 1 )
      {
        // a single mount root id is returned as is
        return id;
      }
      // The remaining tokens form an absolute path, e.g. [Drive, a, b] gives "/a/b" and [x, y]
      // gives "/x/y".
      filePath = "/" + String.join( "/", parts );
    }
    return filePath;
  }

  /**
   * Build a conflict for a missing source entry.
   *
   * @param sourceId source node id, dropped if it is not an id
   * @param targetId target, dropped if it is an id
   * @return a conflict response with a single entry conflict
   */
  public static @Nonnull DriveConflictResponseData sourceNotFoundConflict( @Nullable String sourceId,
                                                                           @Nullable String targetId )
  {
    return buildConflict( sourceId, targetId, CONFLICT.sourceNotFound, null );
  }

  /**
   * Build a conflict for a write protected source entry.
   *
   * @param sourceId source node id, dropped if it is not an id
   * @param targetId target, dropped if it is an id
   * @return a conflict response with a single entry conflict
   */
  public static @Nonnull DriveConflictResponseData writeProtectedConflict( @Nullable String sourceId,
                                                                           @Nullable String targetId )
  {
    return buildConflict( sourceId, targetId, CONFLICT.writeProtected, null );
  }

  /**
   * Build a conflict for an already existing target folder.
   *
   * @param sourceId source node id, dropped if it is not an id
   * @param targetId target, dropped if it is an id
   * @return a conflict response with a single entry conflict
   */
  public static @Nonnull DriveConflictResponseData alreadyExistsFolderConflict( @Nullable String sourceId,
                                                                                @Nullable String targetId )
  {
    return buildConflict( sourceId, targetId, CONFLICT.alreadyExistsFolder, null );
  }

  /**
   * Build a conflict with a code and an optional message.
   *
   * @param sourceId source node id, dropped if it is not an id
   * @param targetId target, dropped if it is an id
   * @param conflict the conflict code
   * @param message optional message for the conflict
   * @return a conflict response with a single entry conflict
   */
  public static @Nonnull DriveConflictResponseData buildConflict( @Nullable String sourceId,
                                                                  @Nullable String targetId,
                                                                  @Nonnull CONFLICT conflict,
                                                                  @Nullable String message )
  {
    // The source is kept only if it is an id, and the target only if it is not an id.
    String entryId = DriveIDUtils.isID( sourceId ) ? sourceId : null;
    String targetPath = DriveIDUtils.isID( targetId ) ? null : targetId;

    SingleEntryConflict entryConflict;
    // Without a message the short constructor is used; otherwise the message is attached
    // to the conflict.
    if( message == null )
    {
      entryConflict = new SingleEntryConflict( entryId, conflict );
    }
    else
    {
      entryConflict = new SingleEntryConflict( entryId, null, conflict, message );
    }

    return new DriveConflictResponseData().add( entryConflict, targetPath );
  }

  /**
   * Detect if the requested id is a root id
   * 
   * @param id to test
   * @return true if it is an id of a root
   */
  public static boolean isRootId( @Nullable String id )
  {
    // A null id is never a root.
    if( id == null )
    {
      return false;
    }
    // Every root of every type is scanned on each call.
    for( List<DriveEntry> entries : Drive.getInstance().getRoots().values() )
    {
      for( DriveEntry drive : entries )
      {
        if( id.equals( drive.getID() ) )
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Get the trailing path tokens after the path handled by this extension.
   *
   * @param request the current request
   * @param idArg the path id argument if it belongs to the root handler
   * @param pathTokens the tokens passed to {@link #handle}
   * @return the trailing path tokens
   */
  public static @Nonnull List<String> getTrailingPathTokens( @Nonnull HttpServletRequest request,
                                                             @Nullable String idArg,
                                                             @Nullable List<String> pathTokens )
  {
    List<String> pathInfoTokens = PathTokenizer.convertPathToTokens( request.getPathInfo() );
    // The handled count is 1 for a non-blank idArg plus the number of path tokens; e.g. idArg "x"
    // with no path tokens gives 1.
    int handledTokenCount = (idArg == null || idArg.isBlank() ? 0 : 1) + (pathTokens == null ? 0 : pathTokens.size());
    // This returns the last handledTokenCount path-info tokens; if the count exceeds the token
    // count, subList throws IndexOutOfBoundsException.
    return pathInfoTokens.subList( pathInfoTokens.size() - handledTokenCount, pathInfoTokens.size() );
  }

  @Override
  public boolean isAvailable()
  {
    HttpServletRequest r = SessionStore.getHttpServletRequest();
    // Without a current request the handler is unavailable; application requests qualify only when
    // they carry no "method" parameter.
    return r != null && (!LoginManager.isApplicationRequest( r ) || (r.getParameter( "method" ) == null));

  }

}

package com.inet.drive.webapi;

import com.inet.authentication.base.LoginManager;
import com.inet.drive.api.Drive;
import com.inet.drive.api.Drive.ROOT_TYPES;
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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * {@link RequestHandler} for /drive/root endpoint
 *
 */
public class DriveRootsRequestHandler
  extends RequestHandler.WithCurrentPathToken<Void, Map<String, String>, String>
{

  /**
   * new Instance
   */
  public DriveRootsRequestHandler()
  {
    super( "root" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getHelpPageKey()
  {
    return "webapi.drive.id";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String typeFor( String token )
  {
    return token;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, String> handle( HttpServletRequest request, HttpServletResponse response,
                                     @Nullable Void data, @Nullable String token,
                                     List<String> subPath, boolean isHelpRequest )
    throws IOException
  {
    // 1. get path
    List<String> path = getPathTokens( request, token, subPath );
    String rootKey = path.isEmpty() ? "RootID" : path.get( 0 );
    Map<String, String> rootMap = new LinkedHashMap<>();
    @Nonnull
    Map<ROOT_TYPES, List<DriveEntry>> roots = DriveHolder.getDrive().getRoots();

    NameField formatter = new NameField();
    // Iterating the enum rather than the map keeps the roots grouped in enum declaration order in
    // the LinkedHashMap.
    for( ROOT_TYPES rt : ROOT_TYPES.values() )
    {
      @Nullable
      List<DriveEntry> rootEntries = roots.get( rt );
      // Root types with no list in the map are skipped.
      if( rootEntries == null )
      {
        continue;
      }
      for( DriveEntry entry : rootEntries )
      {
        // A duplicate ID replaces the earlier display name but keeps its first position.
        rootMap.put( entry.getID(), formatter.getDisplayName2( entry ) );
      }
    }
    return rootMap;
  }

  /**
   * Resolve the token to get the data
   *
   * @param response the http response
   * @param path the path tokens
   * @return value
   * @throws FileNotFoundException if the entry of the id can not be resolved or is not a folder
   */
  @Nonnull
  public static String resolvePath( @Nonnull HttpServletResponse response, @Nonnull List<String> path )
    throws FileNotFoundException
  {
    // Examples: [] gives "RootID"; ["RootID"] gives "/"; ["foo","bar"] gives "/foo/bar"; a lone
    // root ID gives that ID; [id, "a", "b"] gives the folder path of id followed directly by
    // "a/b".
    String value;
    if( path.isEmpty() )
    {
      value = "RootID";
    }
    else
    {
      String separator = "/";
      String start = path.get( 0 );
      boolean startsWithRootID = isRootId( start );
      // A non-root ID is the anchor; a root ID falls through to the plain path branch.
      if( DriveIDUtils.isID( start ) && !startsWithRootID )
      {
        value = start;
        // resolve as subfolder if we have one
        if( path.size() > 1 )
        {
          // Only resolved when sub tokens follow; a lone ID is returned without checking that it
          // exists.
          DriveEntry masterFolder = Drive.getInstance().resolve( value );
          if( masterFolder == null )
          {
            throw new FileNotFoundException( value );
          }
          List<String> subTokens = path.subList( 1, path.size() );
          // Sub tokens need a folder to live under, so an entry without the Folder feature is
          // treated as not found.
          if( !masterFolder.hasFeature( Folder.class ) )
          {
            throw new FileNotFoundException( value );
          }
          value = masterFolder.getPath() + String.join( separator, subTokens );
        }
      }
      else
      {
        // subList only shortens the local view; the caller's list is not changed.
        if( start.equals( "RootID" ) )
        {
          // we shift the token by 1
          path = path.subList( 1, path.size() );
        }
        // Uses start, which is the first token from before any shift.
        if( startsWithRootID && path.size() == 1 )
        {
          // simple root entry
          value = start;
        }
        else
        {
          // add leading separator
          value = separator + String.join( separator, path );
        }
      }
    }
    return value;
  }

  /**
   * Create a conflict if the current source is not found
   * 
   * @param existingEntryID the id of the existing drive entry that is a conflict
   * 
   * @param destination the destination to append
   * @return a conflict object
   */
  @Nonnull
  public static DriveConflictResponseData sourceNotFoundConflict( @Nullable String existingEntryID,
                                                                  @Nullable String destination )
  {
    return createConflict( existingEntryID, destination, CONFLICT.sourceNotFound, null );
  }

  /**
   * Create a conflict with the given parameter
   * 
   * @param existingEntryID the id of the existing drive entry that is a conflict
   * 
   * @param destination the destination to append
   * @return a conflict object
   */
  @Nonnull
  public static DriveConflictResponseData writeProtectedConflict( @Nullable String existingEntryID,
                                                                  @Nullable String destination )
  {
    return createConflict( existingEntryID, destination, CONFLICT.writeProtected, null );
  }

  /**
   * Create a conflict if a object that is tried to create already exists
   * 
   * @param existingEntryID the id of the existing drive entry that is a conflict
   * 
   * @param destination the destination of the new folder
   * @return the conflict object
   */
  @Nonnull
  public static DriveConflictResponseData alreadyExistsConflict( @Nullable String existingEntryID,
                                                                 @Nullable String destination )
  {
    return createConflict( existingEntryID, destination, CONFLICT.alreadyExistsFolder, null );
  }

  @Nonnull
  public static DriveConflictResponseData createConflict( @Nullable String existingEntryID,
                                                          @Nullable String destination,
                                                          CONFLICT conflict,
                                                          @Nullable String message )
  {
    // An ID that isDriveIDUtils.isID rejects is dropped, so the conflict carries null instead.
    String id = existingEntryID;
    if( !DriveIDUtils.isID( id ) )
    {
      id = null;
    }

    String sourcePath = destination;

    // a destination that is an id is not used as path
    if( DriveIDUtils.isID( sourcePath ) )
    {
      sourcePath = null;
    }

    SingleEntryConflict seConflict;
    // The two-argument constructor is used when there is no message; a message needs the
    // four-argument form with a null second argument.
    if( message == null )
    {
      seConflict = new SingleEntryConflict( id, conflict );
    }
    else
    {
      seConflict = new SingleEntryConflict( id, null, conflict, message );
    }

    return new DriveConflictResponseData().add( seConflict, sourcePath );
  }

  /**
   * Null is never a root ID. Every call scans all roots of every type.
   */
  public static boolean isRootId( @Nullable String rootId )
  {
    if( rootId == null )
    {
      return false;
    }
    Map<ROOT_TYPES, List<DriveEntry>> roots = Drive.getInstance().getRoots();
    for( List<DriveEntry> list : roots.values() )
    {
      for( DriveEntry de : list )
      {
        if( rootId.equals( de.getID() ) )
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Calculates the path tokens but without the : token and with the POST tokens. It results into the equivalent
   * {@link #getCurrentPathToken() } and the path to process.
   * 
   * @param request the request used to get all tokens
   * @param token the stored token
   * @param path the path ( the treePath but without the current marker / the token )
   * @return a list of all path token without the root token
   */
  @Nonnull
  public static List<String> getPathTokens( @Nonnull HttpServletRequest request, @Nullable String token,
                                            @Nullable List<String> path )
  {
    // Keeps the last (1 + path.size()) tokens when the token is non-blank. Example: 4 tokens, a
    // token and a 2-element path give position 1 and the last 3 tokens.
    List<String> allTokens = PathTokenizer.convertPathToTokens( request.getPathInfo() );
    // remove the root token
    boolean hasToken = token != null && !token.isBlank();
    // With a blank or null token and a null path the position equals the size, giving an empty
    // list. If the sum exceeds the token count the position is negative and subList throws.
    int subListPosition = allTokens.size() - ((hasToken ? 1 : 0) + (path != null ? path.size() : 0));
    return allTokens.subList( subListPosition, allTokens.size() );
  }

  /**
   * Check if we can handle this anywhere or not
   */
  @Override
  public boolean isAvailable()
  {
    // Outside a request there is no servlet request, so the handler is never available there.
    HttpServletRequest servletRequest = SessionStore.getHttpServletRequest();
    if( servletRequest != null )
    {
      // An application request carrying a "method" parameter is not handled here.
      if( LoginManager.isApplicationRequest( servletRequest ) && servletRequest.getParameter( "method" ) != null )
      {
        return false;
      }
      return true;
    }
    return false;
  }

}

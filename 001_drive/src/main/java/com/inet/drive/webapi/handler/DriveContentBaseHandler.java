/*
 * Maps HTTP methods onto operations on a single drive entry. The trailing request tokens become a
 * resource path, which is resolved once. Then the DELETE, GET, raw-body PUT and POST/multipart PUT
 * branches each either act on the entry or return conflict data with a matching HTTP status. When
 * onlyCheck is set, the branches only run permission and conflict checks, mostly through
 * checkConflict, and leave the drive unchanged. Drive conflict exceptions are turned into response
 * data by conflictResponse, which takes its status from httpStatusFor. A null return means success
 * with no response body.
 */
package com.inet.drive.webapi.handler;

import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.webapi.DriveRootsHandler;
import com.inet.drive.webapi.data.DriveConflictResponseData;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.handler.DownloadMethod;
import com.inet.drive.webgui.server.model.fields.NameField;
import com.inet.drive.webgui.server.utils.PathResolver;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserAccountScope;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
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
 * Handles Drive content API requests. Reads, writes and streams the content of a drive entry identified by a
 * trailing path token (or a path prefixed by the constructor tokens).
 * <ul>
 *   <li>POST (plain body or multipart): upload the given parts into the identified folder.</li>
 *   <li>PUT without multipart: create a folder, or create or overwrite a file using the raw body.</li>
 *   <li>GET: download the file, or stream a folder as a zip archive.</li>
 *   <li>DELETE: delete the entry.</li>
 * </ul>
 */
@Tag(name = "Drive", description = "Drive content operations")
public class DriveContentBaseHandler extends RequestHandler.WithCurrentPathToken<Void, DriveConflictResponseData, String>
{

  /**
   * The given tokens are handed to the base class as the constant part of the request path; the
   * token after them reaches handle as the dynamic parameter.
   */
  public DriveContentBaseHandler( @Nonnull String... constantToken )
  {
    super( constantToken );
  }

  public DriveContentBaseHandler()
  {
    // Without explicit tokens, a single constant token "path" is used.
    this( "path" );
  }

  @Override
  public String typeFor( String token )
  {
    // Each token's type is the token text itself.
    return token;
  }

  @Override
  public String getHelpPageKey()
  {
    return "webapi.drive.content.id";
  }

  @Operation( //
      summary = "Get or modify content of a drive entry", //
      description = "Retrieves or modifies the content of a drive entry specified by ID or path. "
          + "Supports GET for download and PUT/POST for upload.", //
      responses = { //
          @ApiResponse( //
              responseCode = "200", //
              description = "Content successfully retrieved or modified", //
              content = @Content( //
                  mediaType = "application/json", //
                  schema = @Schema( implementation = DriveConflictResponseData.class ) //
              ) //
          ), //
          @ApiResponse( //
              responseCode = "404", //
              description = "Drive entry not found", //
              content = @Content( //
                  mediaType = "application/json", //
                  schema = @Schema( implementation = DriveConflictResponseData.class ) //
              ) //
          ), //
          @ApiResponse( //
              responseCode = "409", //
              description = "Operation failed due to conflict", //
              content = @Content( //
                  mediaType = "application/json", //
                  schema = @Schema( implementation = DriveConflictResponseData.class ) //
              ) //
          ), //
          @ApiResponse( //
              responseCode = "403", //
              description = "Access forbidden" //
          ) //
      } )
  @SuppressFBWarnings( value = "SERVLET_CONTENT_TYPE", justification = "If the client send a bad Content-Type then it will failing" )
  @Override
  public DriveConflictResponseData handle( HttpServletRequest request, HttpServletResponse response,
                                           @Parameter( hidden = true ) @Nullable Void input,
                                           @Parameter( description = "ID or path of the drive entry. "
                                               + "For folders, ensure the path ends with a trailing slash.",
                                                       required = true,
                                                       schema = @Schema( type = "string" ) ) @Nullable String dynamicParameter,
                                           @Parameter( description = "Additional path segments for nested operations",
                                                       required = false,
                                                       schema = @Schema( type = "array" ) ) List<String> extraToken,
                                           @Parameter( hidden = true ) boolean onlyCheck )
      throws IOException
  {
    // The dynamic parameter and any extra path segments are merged into one token list. A token
    // list that cannot be turned into a resource path raises FileNotFoundException, which is
    // answered with 404 below.
    List<String> tokens = DriveRootsHandler.extractTrailingTokens( request, dynamicParameter, extraToken );
    @Nonnull
    String path;
    try
    {
      path = DriveRootsHandler.toResourcePath( response, tokens );
    }
    catch( FileNotFoundException ex )
    {
      response.setStatus( HttpServletResponse.SC_NOT_FOUND );
      // No resolved path exists yet, so the conflict carries only the exception message.
      return DriveRootsHandler.sourceNotFoundConflict( null, ex.getMessage() );
    }

    // A null entry is legal here: depending on the method it means 404 or "create it".
    DriveEntry entry = DriveHolder.getDrive().resolve( path );
    String cmd = request.getMethod();
    if( "delete".equalsIgnoreCase( cmd ) )
    {
      if( entry == null )
      {
        response.setStatus( HttpServletResponse.SC_NOT_FOUND );
        return DriveRootsHandler.sourceNotFoundConflict( path, path );
      }
      try
      {
        // In check mode nothing is deleted. Only EDITOR permission on the entry is tested, and a
        // missing permission is reported as 403 with a write-protected conflict.
        if( onlyCheck )
        {
          if( !DriveHolder.getDrive().getPermissionChecker().hasPermission( entry.getID(), false, "EDITOR" ) )
          {
            response.setStatus( HttpServletResponse.SC_FORBIDDEN );
            return DriveRootsHandler.writeProtectedConflict( path, path );
          }
        }
        else
        {
          entry.delete( null );
        }
        return null;
      }
      catch( DriveOperationConflictException ex )
      {
        // The conflict is reported against the entry's own path, not the requested path, which may
        // have been an ID.
        return conflictResponse( response, ex, entry.getPath() );
      }
    }
    else if( "get".equalsIgnoreCase( cmd ) )
    {
      // GET request. Return the file contents or the folder contents as a zip file.
      if( entry == null )
      {
        response.setStatus( HttpServletResponse.SC_NOT_FOUND );
        return DriveRootsHandler.sourceNotFoundConflict( path, path );
      }
      // The Content feature is tested before Folder, so an entry that offers content is always
      // downloaded as a file, never zipped.
      if( entry.hasFeature( com.inet.drive.api.feature.Content.class ) )
      {
        if( onlyCheck )
        {
          return null;
        }
        com.inet.drive.api.feature.Content content = entry.getFeature( com.inet.drive.api.feature.Content.class );
        // hasFeature alone does not guarantee that getFeature returns an instance, so a null here
        // is treated as not found.
        if( content == null )
        {
          response.setStatus( HttpServletResponse.SC_NOT_FOUND );
          return DriveRootsHandler.sourceNotFoundConflict( path, path );
        }
        // Return the file
        long modificationDate = entry.getLastModified();
        String mimeType = MimeTypes.getMimeType( entry.getName() );
        // Length and Content-Disposition are set only when a stream is available. With a null
        // stream, nothing is written and null is returned.
        try (InputStream in = content.getInputStream())
        {
          if( in != null )
          {
            response.setContentLengthLong( content.getSize() );
            ServletUtils.setContentDisposition( response, entry.getName(), false );
            AngularContentService.serveStaticContent( request, response, in, modificationDate, mimeType, false );
          }
        }
        catch( IOException | DriveIOException e )
        {
          // Read failures while opening or streaming the content become 404 rather than
          // propagating.
          response.setStatus( HttpServletResponse.SC_NOT_FOUND );
          return DriveRootsHandler.sourceNotFoundConflict( path, path );
        }
        return null;
      }
      else if( entry.hasFeature( Folder.class ) )
      {
        if( onlyCheck )
        {
          return null;
        }
        // Return a zip archive with the directory contents
        DownloadMethod.writeZip( response, Arrays.asList( entry ),
                                    new NameField().getDisplayName2( entry ) + ".zip" );
        return null;
      }
      // The entry exists but offers neither content nor folder features.
      response.setStatus( HttpServletResponse.SC_NOT_FOUND );
      return DriveRootsHandler.sourceNotFoundConflict( path, path );
    }

    // Multipart is detected by a substring match on the Content-Type. This decides between the
    // raw-body PUT branch and the part-upload branch.
    boolean multipart = request.getContentType() != null && request.getContentType().contains( "multipart" );
    if( "put".equalsIgnoreCase( cmd ) && !multipart )
    {
      // PUT request.
      // Create a folder or a file, or update the contents of an existing file with the request body.
      if( DriveIDUtils.isID( path ) && entry == null )
      {
        // Not found
        response.setStatus( HttpServletResponse.SC_NOT_FOUND );
        return DriveRootsHandler.sourceNotFoundConflict( path, path );
      }
      else if( entry == null && !DriveIDUtils.isID( path ) && request.getPathInfo().endsWith( "/" ) )
      {
        // Create a new folder
        try (InputStream in = request.getInputStream())
        {
          if( in.read() >= 0 )
          {
            // The folder can not have any content
            response.setStatus( HttpServletResponse.SC_CONFLICT );
            return DriveRootsHandler.buildConflictResponse( path, path,
                                                            CONFLICT.invalidName, null );
          }
        }
        if( onlyCheck )
        {
          // With a null entry, checkConflict walks the path segment by segment. The status comes
          // from the first reported conflict.
          DriveConflictResponseData conflictResponse = checkConflict( path, entry );
          if( conflictResponse != null )
          {
            response.setStatus( httpStatusFor( conflictResponse.getConflicts().get( 0 ).getConflict() ) );
          }
          return conflictResponse;
        }
        // Missing intermediate folders are created from the drive root "/".
        DriveUtils.getOrCreateFolder( DriveHolder.getDrive().resolve( "/" ), path );
        return null;
      }
      else if( entry != null )
      {
        // The existing entry has no content, so a raw body cannot be written into it. An empty
        // body is accepted as a no-op; any data gives 409.
        if( !entry.hasFeature( com.inet.drive.api.feature.Content.class ) )
        {
          // The existing entry has no content that can be updated
          try (InputStream in = request.getInputStream())
          {
            if( in.read() < 0 )
            {
              // ignore an empty body
              return null;
            }
          }
          response.setStatus( HttpServletResponse.SC_CONFLICT );
          return DriveRootsHandler.folderExistsConflict( path, path );
        }
        if( onlyCheck )
        {
          if( !DriveHolder.getDrive().getPermissionChecker().hasPermission( entry.getID(), false, "EDITOR" ) )
          {
            response.setStatus( HttpServletResponse.SC_FORBIDDEN );
            return DriveRootsHandler.writeProtectedConflict( path, path );
          }
        }
        else
        {
          // Overwrites the existing content with the complete request body.
          writeContent( request, entry );
        }
      }
      else
      {
        // A new file needs the "Drive" root. If it cannot be resolved, the request is refused with
        // 403.
        DriveEntry root = DriveHolder.getDrive().resolve( "Drive" );
        if( root == null )
        {
          // No root folder
          response.setStatus( HttpServletResponse.SC_FORBIDDEN );
          return DriveRootsHandler.folderExistsConflict( path, path );
        }
        // PathResolver reports a problem along the path as an exception object instead of throwing
        // it; null means the path can be used.
        DriveOperationConflictException exception = new PathResolver( root, null, null ).checkPathConflict( path );
        if( exception != null )
        {
          return conflictResponse( response, exception, path );
        }

        if( onlyCheck )
        {
          return null;
        }
        try
        {
          // Write the file from the request body to a file with the given path
          int splitPos = path.lastIndexOf( '/' );
          String parentPath = splitPos >= 0 ? path.substring( 0, splitPos ) : "";
          String entryName = splitPos >= 0 ? path.substring( splitPos + 1 ) : path;
          try (InputStream in = request.getInputStream())
          {
            DriveUtils.getOrCreateChild( DriveHolder.getDrive(), parentPath,
                                             new DataEntry( entryName, in ) );
          }
        }
        catch( DriveOperationConflictException ex )
        {
          return conflictResponse( response, ex, path );
        }
      }
    }

    // A raw-body PUT that got this far does not match this condition and ends with the null at the
    // bottom.
    if( "post".equalsIgnoreCase( cmd ) || ( "put".equalsIgnoreCase( cmd ) && multipart ) )
    {
      // POST request. Write the given files to the specified folder.
      if( entry != null && entry.hasFeature( com.inet.drive.api.feature.Content.class ) )
      {
        response.setStatus( HttpServletResponse.SC_CONFLICT );
        return DriveRootsHandler.folderExistsConflict( path, path );
      }
      if( entry == null && DriveIDUtils.isID( path ) )
      {
        response.setStatus( HttpServletResponse.SC_NOT_FOUND );
        return DriveRootsHandler.sourceNotFoundConflict( path, path );
      }
      // A missing folder is checked in check mode, or created otherwise; after creation, entry is
      // non-null for the rest of this branch.
      if( entry == null )
      {
        if( onlyCheck )
        {
          DriveConflictResponseData conflictResponse = checkConflict( path, entry );
          if( conflictResponse != null )
          {
            response.setStatus( httpStatusFor( conflictResponse.getConflicts().get( 0 ).getConflict() ) );
            return conflictResponse;
          }
          return null;
        }
        else
        {
          // The folder does not exist. Create a new folder
          try
          {
            entry = DriveUtils.getOrCreateFolder( DriveHolder.getDrive().resolve( "/" ), path );
          }
          catch( DriveOperationConflictException ex )
          {
            return conflictResponse( response, ex, path );
          }
        }
      }
      // Something exists at the path that is not a folder, so parts cannot be placed under it.
      if( entry.getFeature( Folder.class ) == null )
      {
        // Can not write parts to a folder with that name because something exists at that path that
        // is not a folder
        response.setStatus( HttpServletResponse.SC_FORBIDDEN );
        return DriveRootsHandler.writeProtectedConflict( path, path );
      }
      else
      {
        // Write all parts as children of the specified folder
        Collection<Part> parts;
        try
        {
          parts = request.getParts();
        }
        catch( ServletException ex )
        {
          // ServletException is wrapped so that handle only needs to declare IOException.
          throw new IOException( ex );
        }

        // Conflicts are collected per part, so one failing part does not stop the remaining parts
        // from being written.
        DriveConflictResponseData conflict = new DriveConflictResponseData();
        String base = entry.getPath();
        for( Part part : parts )
        {
          try
          {
            String fileName = part.getSubmittedFileName();
            if( StringFunctions.isEmpty( fileName ) )
            {
              // If the filename is empty or not present, then the form field name is used as file name
              fileName = part.getName();
            }
            // The child path is formed by plain concatenation of the folder path and the file
            // name.
            String filePath = base + fileName;
            DriveEntry toReplace = DriveHolder.getDrive().resolve( filePath );
            if( onlyCheck )
            {
              // The file is not visible to the caller. A privileged lookup finds entries that
              // exist but are hidden, and reports them as alreadyExists. Otherwise checkConflict
              // runs with the non-null folder entry, which tests EDITOR permission on that folder.
              if( toReplace == null )
              {
                try (var scope = UserAccountScope.createPrivileged())
                {
                  DriveEntry privileged = DriveHolder.getDrive().resolve( filePath );
                  if( privileged != null )
                  {
                    throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                         new SingleEntryConflict( privileged.getID(),
                                                                                                                  CONFLICT.alreadyExists ) );
                  }
                }
                DriveConflictResponseData conflictResponse = checkConflict( path, entry );
                if( conflictResponse != null )
                {
                  conflict.add( conflictResponse );
                }
              }
              else if( toReplace.hasFeature( Folder.class ) )
              {
                throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                     new SingleEntryConflict( toReplace.getID(),
                                                                                                              CONFLICT.alreadyExistsFolder ) );
              }
            }
            else if( toReplace != null && toReplace.hasFeature( Folder.class ) )
            {
              // A part may never replace a folder of the same name.
              throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                   new SingleEntryConflict( toReplace.getID(),
                                                                                                            CONFLICT.alreadyExistsFolder ) );
            }
            else if( toReplace == null )
            {
              // When the part has no stream, an empty file is created under the same parent and
              // name.
              try (InputStream in = part.getInputStream())
              {
                int index = filePath.lastIndexOf( '/' );
                String parentPath = filePath.substring( 0, index );
                String name = filePath.substring( index + 1 );
                if( in != null )
                {
                  DriveUtils.getOrCreateChild( DriveHolder.getDrive(), parentPath,
                                                   new DataEntry( name, in ) );
                }
                else
                {
                  DriveUtils.getOrCreateChild( DriveHolder.getDrive(), parentPath,
                                                   new DataEntry( name, new byte[0] ) );
                }
              }
            }
            else
            {
              // Update the file contents
              toReplace.runFeature( com.inet.drive.api.feature.Content.class, content -> {
                try (InputStream in = part.getInputStream(); //
                     OutputStream out = content.getOutputStream())
                {
                  IOFunctions.copyData( in, out );
                }
              } );
            }
          }
          catch( DriveOperationConflictException ex )
          {
            // The requested path is attached only when the exception carries exactly one conflict;
            // with several conflicts, each entry stands on its own.
            List<SingleEntryConflict> conflicts = ex.getConflicts();
            for( SingleEntryConflict singleEntryConflict : conflicts )
            {
              conflict.add( singleEntryConflict, conflicts.size() > 1 ? null : path );
            }
          }
        }
        if( conflict.hasData() )
        {
          // Conflicts are returned with status 200, so callers must inspect the body to see which
          // parts failed.
          response.setStatus( HttpServletResponse.SC_OK );
          return conflict;
        }
      }
    }
    return null;
  }

  /**
   * Decides whether the caller may write at id. For an existing entry, EDITOR permission on it is
   * required. For a missing path, prefixes are resolved in turn: "/a/b" checks "/a", then "/a/b".
   * At the first missing prefix, EDITOR is required on its parent, starting with "Drive", and a
   * privileged lookup reports an entry hidden from the user as protectedChild. A prefix that
   * exists but is not a folder gives a format conflict. If every prefix exists, EDITOR is required
   * on the last one. A null result means no conflict.
   */
  private DriveConflictResponseData checkConflict( @Nonnull String id, @Nullable DriveEntry entry )
  {
    Drive drive = DriveHolder.getDrive();
    if( entry != null )
    {
      if( !drive.getPermissionChecker().hasPermission( entry.getID(), false, "EDITOR" ) )
      {
        return DriveRootsHandler.writeProtectedConflict( entry.getID(), entry.getPath() );
      }
    }
    else
    {
      String[] names = DriveUtils.splitPath( id );
      StringBuilder name = new StringBuilder( "" );
      String parentId = "Drive";
      for( String string : names )
      {
        // nameAt holds the parent path with a trailing slash, used when reporting a missing write
        // permission on the parent.
        String nameAt = name.toString() + "/";
        name.append( '/' ).append( string );
        entry = drive.resolve( name.toString() );
        if( entry == null )
        {
          if( !drive.getPermissionChecker().hasPermission( parentId, false, "EDITOR" ) )
          {
            return DriveRootsHandler.writeProtectedConflict( parentId, nameAt );
          }
          try (var scope = UserAccountScope.createPrivileged())
          {
            entry = drive.resolve( name.toString() );
          }
          if( entry != null )
          {
            return DriveRootsHandler.buildConflictResponse( entry.getID(), name.toString(),
                                                            CONFLICT.protectedChild, null );
          }
          return null;
        }
        if( !entry.hasFeature( Folder.class ) )
        {
          return DriveRootsHandler.buildConflictResponse( entry.getID(), name.toString(), CONFLICT.format, null );
        }
        parentId = entry.getID();
      }
      // The loop leaves entry null only when the split produced no segments.
      if( entry == null )
      {
        return null;
      }

      if( !drive.getPermissionChecker().hasPermission( entry.getID(), false, "EDITOR" ) )
      {
        return DriveRootsHandler.writeProtectedConflict( entry.getID(), name.toString() );
      }
    }
    return null;
  }

  /**
   * Converts a drive conflict exception into response data. A single conflict gets the path, and
   * its status is set only when the path is non-null. Multiple conflicts are added without a path
   * and leave the response status unchanged.
   */
  private DriveConflictResponseData conflictResponse( @Nonnull HttpServletResponse response, @Nonnull DriveOperationConflictException ex, @Nullable String path )
      throws IOException
  {
    DriveConflictResponseData data = new DriveConflictResponseData();
    @Nonnull
    List<SingleEntryConflict> conflicts = ex.getConflicts();
    if( conflicts.size() == 1 )
    {
      @Nonnull
      SingleEntryConflict conflict = conflicts.get( 0 );
      data.add( conflict, path );
      if( path != null )
      {
        response.setStatus( httpStatusFor( conflict.getConflict() ) );
      }
    }
    else
    {
      for( SingleEntryConflict singleEntryConflict : conflicts )
      {
        data.add( singleEntryConflict, null );
      }
    }
    return data;
  }

  /**
   * Write-protection conflicts become 403 and sourceNotFound becomes 404; every other conflict
   * type becomes 409.
   */
  private int httpStatusFor( @Nonnull CONFLICT conflict )
  {
    switch( conflict )
    {
      case writeProtected:
      case writeProtectedFolder:
        return HttpServletResponse.SC_FORBIDDEN;
      case sourceNotFound:
        return HttpServletResponse.SC_NOT_FOUND;
      default:
        return HttpServletResponse.SC_CONFLICT;
    }
  }

  /**
   * Streams the whole request body into the entry's content through runFeature. Both streams are
   * closed when the copy ends or fails.
   */
  private void writeContent( HttpServletRequest request, @Nonnull DriveEntry entry )
      throws IOException, DriveOperationConflictException
  {
    entry.runFeature( com.inet.drive.api.feature.Content.class, content -> {
      try (InputStream in = request.getInputStream(); //
           OutputStream out = content.getOutputStream())
      {
        IOFunctions.copyData( in, out );
      }
    } );
  }

  @Override
  public boolean isMethodAllowedForData( HttpServletRequest request )
  {
    // The comparisons are exact and upper case, unlike the case-insensitive checks in handle.
    return "GET".equals( request.getMethod() )
        || "POST".equals( request.getMethod() )
        || "PUT".equals( request.getMethod() )
        || "DELETE".equals( request.getMethod() );
  }

}

/*
 * Resolves a trailing ID or path to one drive entry and returns the meta data that
 * DriveMetaResponseData.from builds for it. An unresolvable path and a missing entry both give 404
 * with no body. Any exception while building the meta data gives 403 with no body. Only GET is
 * accepted.
 */
package com.inet.drive.webapi.handler;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.webapi.DriveRootsHandler;
import com.inet.drive.webapi.data.DriveMetaResponseData;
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
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles Drive meta-data API requests. Returns meta data for a single drive entry,
 * identified by a trailing path token (or a path prefixed by the constructor tokens).
 * <p>
 * The handler returns {@code null} (and an appropriate HTTP status) when the entry cannot be
 * resolved or its meta data can not be created.
 */
@Tag( name = "Drive", description = "Drive meta data operations" )
public class DriveMetaBaseHandler extends RequestHandler.WithCurrentPathToken<Void, DriveMetaResponseData, String>
{

  /**
   * The given tokens are handed to the base class as the constant part of the request path.
   */
  public DriveMetaBaseHandler( @Nonnull String... constantToken )
  {
    super( constantToken );
  }

  public DriveMetaBaseHandler()
  {
    // Without explicit tokens, a single constant token "path" is used.
    this( "path" );
  }

  @Override
  public String typeFor( String token )
  {
    return token;
  }

  @Override
  public String getHelpPageKey()
  {
    return "webapi.drive.meta.id";
  }

  @Operation( //
      summary = "Get meta data for a drive entry", //
      description = "Retrieves meta data and optional children for a drive entry specified by ID or path. "
          + "Returns detailed information including permissions, last modified time, and child entries for folders.", //
      responses = { //
          @ApiResponse( //
              responseCode = "200", //
              description = "Meta data successfully retrieved", //
              content = @Content( //
                  mediaType = "application/json", //
                  schema = @Schema( implementation = DriveMetaResponseData.class ) //
              ) //
          ), //
          @ApiResponse( //
              responseCode = "404", //
              description = "Drive entry not found", //
              content = @Content( //
                  mediaType = "application/json", //
                  schema = @Schema( implementation = DriveMetaResponseData.class ) //
              ) //
          ), //
          @ApiResponse( //
              responseCode = "403", //
              description = "Access forbidden - insufficient permissions" //
          ) //
      } )
  @Override
  public DriveMetaResponseData handle( HttpServletRequest request, HttpServletResponse response,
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
    // The dynamic parameter and extra segments are merged, exactly as in the content handler.
    List<String> tokens = DriveRootsHandler.extractTrailingTokens( request, dynamicParameter, extraToken );
    @Nonnull
    String path;
    try
    {
      // A token list that cannot be mapped to a resource path ends in 404 without any body.
      path = DriveRootsHandler.toResourcePath( response, tokens );
    }
    catch( FileNotFoundException ex )
    {
      response.setStatus( HttpServletResponse.SC_NOT_FOUND );
      return null;
    }

    // The entry is resolved through Drive.getInstance(), not through DriveHolder as the content
    // handler does.
    DriveEntry entry = Drive.getInstance().resolve( path );
    if( entry == null )
    {
      response.setStatus( HttpServletResponse.SC_NOT_FOUND );
      return null;
    }

    try
    {
      // Any exception from building the meta data is treated as a missing permission and answered
      // with 403.
      return DriveMetaResponseData.from( entry, request );
    }
    catch( Exception e )
    {
      response.setStatus( HttpServletResponse.SC_FORBIDDEN );
      return null;
    }
  }

  @Override
  public boolean isMethodAllowedForData( HttpServletRequest request )
  {
    // Meta data is read-only, so every method except GET is rejected.
    return "GET".equals( request.getMethod() );
  }
}

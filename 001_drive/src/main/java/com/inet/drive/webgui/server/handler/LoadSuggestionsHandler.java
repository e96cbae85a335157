/*
 * Returns up to 15 search suggestions for a term from the drive search index, limited to a fixed
 * set of metadata search tags. An anonymous filter hands the search engine the tag set, the cap,
 * and a predicate that accepts only values for which the current user holds the "VIEWER"
 * permission. Each resulting value is wrapped in a SuggestedEntry for the response, in the order
 * the engine returns them.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.api.Drive;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.server.search.DriveSearchIndex;
import com.inet.drive.webgui.server.data.LoadSuggestionsRequest;
import com.inet.drive.webgui.server.data.LoadSuggestionsResponse;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.SuggestedEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.index.IndexSearchEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * ServiceHandler to get suggestions based on a search term.
 *
 */
public class LoadSuggestionsHandler extends ServiceMethod<LoadSuggestionsRequest, LoadSuggestionsResponse>
{

  /**
   * Filled once in the static initializer and shared by all requests.
   */
  private static final Collection<SearchTag> searchTags;

  static
  {
    // Metadata fields without a search tag return null and are filtered out, so the collection can
    // hold fewer than the seven tags requested.
    searchTags = Arrays.asList( MetaData.NAME.getSearchTag(), MetaData.SIZE.getSearchTag(),
                                MetaData.CREATOR.getSearchTag(), MetaData.CREATE.getSearchTag(),
                                MetaData.MODIFIED.getSearchTag(), MetaData.FILETYPE.getSearchTag(),
                                MetaData.PATH.getSearchTag() ).stream()
                                                              .filter( t -> t != null )
                                                              .collect( Collectors.toList() );
  }

  /**
   * Loads the suggestions for the search term of the request.
   */
  public LoadSuggestionsResponse loadSuggestions( HttpServletRequest request, HttpServletResponse response,
                                                  LoadSuggestionsRequest json ) throws IOException
  {
    IndexSearchEngine searchEngine = DriveSearchIndex.getInstance().getSearchEngine();
    SuggestedValuesFilter filter = new SuggestedValuesFilter<String>()
    {
      /**
       * {@inheritDoc}
       */
      @Override
      public Predicate<String> getCondition()
      {
        // The candidate value is handed to the permission checker as a path; values the current
        // user may not view are excluded.
        return (path) -> {
          return Drive.getInstance().getPermissionChecker().hasPermission( path, false, "VIEWER" );
        };
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public Collection<SearchTag> getSearchTags()
      {
        return searchTags;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public int getMaxValues()
      {
        // Cap handed to the search engine through the filter.
        return 15;
      }
    };
    // The term is passed as received; the filter's predicate, tags and cap shape what comes back.
    List<SuggestedValue<String>> suggestions = searchEngine.getSuggestedValues( json.getSearchTerm(), filter );
    ArrayList<SuggestedEntry> jsonSuggestions = new ArrayList<>();
    for( SuggestedValue<String> suggestedValue : suggestions )
    {
      // Wraps each suggested value in the response model, keeping the engine's order.
      jsonSuggestions.add( new SuggestedEntry( suggestedValue ) );
    }
    return new LoadSuggestionsResponse( jsonSuggestions );
  }

  @Override
  public String getMethodName()
  {
    return "drive.loadsuggestions";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public LoadSuggestionsResponse invoke(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, LoadSuggestionsRequest o) throws IOException {
    return loadSuggestions(httpServletRequest, httpServletResponse, o);
  }

}

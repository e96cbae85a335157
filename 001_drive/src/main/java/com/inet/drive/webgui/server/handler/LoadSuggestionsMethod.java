/*
 * Returns search suggestions for a term from the drive search index, limited to a fixed set of
 * metadata tags and to IDs the current user may view. An anonymous SuggestedValuesFilter supplies
 * the permission predicate, the tag set and a cap of 15 values to the search engine. Each
 * resulting SuggestedValue is wrapped as a SuggestedEntry in the order the engine returned it.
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

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class LoadSuggestionsMethod extends ServiceMethod<LoadSuggestionsRequest, LoadSuggestionsResponse> {

    /**
     * Built once per class. Null tags are filtered out, so the filter never hands a null tag to
     * the search engine.
     */
    private static final Collection<SearchTag> suggestionTags =
        Arrays.asList( MetaData.NAME.getSearchTag(), MetaData.SIZE.getSearchTag(), MetaData.CREATOR.getSearchTag(),
            MetaData.CREATE.getSearchTag(), MetaData.MODIFIED.getSearchTag(), MetaData.FILETYPE.getSearchTag(),
            MetaData.PATH.getSearchTag(), DriveSearchIndex.sharedTag )
            .stream()
            .filter( tag -> tag != null )
            .collect( Collectors.toList() );


    /**
     * {@inheritDoc}
     */
    @Override
    public LoadSuggestionsResponse invoke( HttpServletRequest request, HttpServletResponse response, LoadSuggestionsRequest input ) throws IOException {
        return loadSuggestions( request, response, input );
    }

    public LoadSuggestionsResponse loadSuggestions( HttpServletRequest request, HttpServletResponse response, LoadSuggestionsRequest input ) throws IOException {
        // The engine comes from the drive index singleton on each call rather than being cached.
        IndexSearchEngine searchEngine = DriveSearchIndex.getInstance().getSearchEngine();

        SuggestedValuesFilter<String> filter = new SuggestedValuesFilter<>() {
            @Override
            public Predicate<String> getCondition() {
                // The search engine applies this predicate to candidate IDs; each check asks the
                // drive permission checker for "VIEWER" permission on that ID.
                return id -> Drive.getInstance().getPermissionChecker().hasPermission( id, false, "VIEWER" );
            }

            @Override
            public Collection<SearchTag> getSearchTags() {
                return suggestionTags;
            }

            @Override
            public int getMaxValues() {
                // At most 15 suggested values are requested from the engine.
                return 15;
            }
        };

        // The search term is passed through unchanged; the response can hold no more suggestions
        // than the engine returns.
        List<SuggestedValue> suggestions = searchEngine.getSuggestedValues( input.getSearchTerm(), filter );

        ArrayList<SuggestedEntry> suggestedEntries = new ArrayList<>();
        for( SuggestedValue suggestion : suggestions ) {
            SuggestedEntry suggestedEntry = new SuggestedEntry( suggestion );
            suggestedEntries.add( suggestedEntry );
        }

        return new LoadSuggestionsResponse( suggestedEntries );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "drive.loadsuggestions";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return 1;
    }

}

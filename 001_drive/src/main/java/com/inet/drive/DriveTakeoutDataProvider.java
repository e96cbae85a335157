/*
 * Collects the Drive items a user created for the user data takeout. It searches the Drive index
 * for entries whose creator is the user and whose file type is set. It then walks the PATH tag
 * values, filtered by that result set, and groups item names by the text before the first slash.
 * The result is a single "Drive" section with one entry per folder, with names and folders in
 * locale order.
 */
package com.inet.drive;

import com.inet.drive.api.feature.MetaData;
import com.inet.drive.server.search.DriveSearchIndex;
import com.inet.http.servlet.ClientLocale;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.takeout.TakeoutData;
import com.inet.usersandgroups.api.takeout.TakeoutDataEntry;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.TextTakeoutDataEntry;
import com.inet.usersandgroups.api.user.UserAccount;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provide the base drive data to the takeout feature.
 */
public class DriveTakeoutDataProvider implements TakeoutDataProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public List<TakeoutData> getTakeoutData( @Nonnull UserAccount userAccount )
    {
        IndexSearchEngine searchEngineAdapter = DriveSearchIndex.getInstance().getSearchEngine();
        SearchCommand searchCommand = new SearchCommand(
                new SearchExpression[]
                {
                              new SearchCondition( MetaData.CREATOR_ID.getKey(), SearchCondition.SearchTermOperator.Equals,
                                                   userAccount.getID() ),
                              new SearchCondition( MetaData.FILETYPE.getKey(), SearchCondition.SearchTermOperator.Unequals, null )
                } );
        Set<String> searchResult = searchEngineAdapter.simpleSearch( searchCommand );
        // When nothing matches, null is returned rather than a list with an empty Drive section.
        if( searchResult.isEmpty() )
        {
            return null;
        }
        // The collator uses the current thread's client locale and orders both the names inside
        // each folder and the folder entries.
        Collator collator = Collator.getInstance( ClientLocale.getThreadLocale() );
        ArrayList<TakeoutDataEntry> takeoutDataEntries = new ArrayList<>();
        ArrayList<String> templateNames = new ArrayList<>();
        String templateName = null;

        Iterator<String> iterator = searchEngineAdapter.createValuesIterator( MetaData.PATH.getSearchTag(), null,
                                                                              ( value ) -> searchResult.contains( value ) );
        while( iterator.hasNext() )
        {
            String templatePathName = iterator.next();
            // Only the first slash splits the value: "reports/q1/a.pdf" gives folder "reports" and
            // item "q1/a.pdf". A value without a slash gives index -1, so the whole value becomes
            // the item and the folder is the empty string.
            int separatorIndex = templatePathName.indexOf( '/' );

            String itemName = templatePathName.substring( separatorIndex + 1 );
            String templatePath = separatorIndex < 0 ? "" : templatePathName.substring( 0, separatorIndex );
            // A new group starts whenever the folder differs from the previous value's, so only
            // consecutive values are merged and a folder that reappears later gets a second entry.
            // On the first pass templateName is null and the list is empty, so the flush adds
            // nothing.
            if( !templatePath.equals( templateName ) )
            {
                addFolderEntries( takeoutDataEntries, templateNames, templateName, collator );
                templateName = templatePath;
            }
            templateNames.add( itemName );
        }
        // Flushes the last group, which the loop never closes.
        addFolderEntries( takeoutDataEntries, templateNames, templateName, collator );
        takeoutDataEntries.sort( ( e1, e2 ) -> collator.compare( e1.getLabel(), e2.getLabel() ) );

        ArrayList<TakeoutData> takeoutData = new ArrayList<>();
        takeoutData.add( new TakeoutData( "Drive", null, takeoutDataEntries ) );
        return takeoutData;
    }

    private static void addFolderEntries( @Nonnull ArrayList<TakeoutDataEntry> takeoutDataEntries,
                                          @Nonnull ArrayList<String> names, @Nonnull String folderName,
                                          @Nonnull Collator collator )
    {
        if( names.size() > 0 )
        {
            // The list is shared across groups, so it is copied into an array before it is cleared
            // for the next folder.
            names.sort( collator );
            takeoutDataEntries.add( new TextTakeoutDataEntry( folderName, names.toArray( new String[names.size()] ) ) );
            names.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 500;
    }
}

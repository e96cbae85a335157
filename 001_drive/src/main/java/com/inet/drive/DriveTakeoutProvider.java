/*
 * Collects a user's Drive entries for a data takeout. It searches the Drive index for entries the
 * user created that have a file type, walks their path values, and groups them by first path
 * segment. Each group becomes one text entry labelled with that segment and listing the rest of
 * each path, sorted with a collator for the client locale. The groups are sorted by label and
 * returned as a single takeout section named Drive, or null when nothing matches.
 */
package com.inet.drive;

import com.inet.drive.api.feature.MetaData;
import com.inet.drive.server.search.DriveSearchIndex;
import com.inet.http.servlet.ClientLocale;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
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
 * Takeout Provider that adds the Drive in takeout
 *
 */
public class DriveTakeoutProvider implements TakeoutDataProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable List<TakeoutData> getTakeoutData( @Nonnull UserAccount user )
    {
        IndexSearchEngine searchEngine = DriveSearchIndex.getInstance().getSearchEngine();
        // Both conditions must hold: the creator is this user and the file type is not null.
        Set<String> ids = searchEngine.simpleSearch( new SearchCommand( //
                                                                        new SearchCondition( MetaData.CREATOR_ID.getKey(),
                                                                                             SearchTermOperator.Equals,
                                                                                             user.getID() ), //
                                                                        new SearchCondition( MetaData.FILETYPE.getKey(),
                                                                                             SearchTermOperator.Unequals,
                                                                                             null ) ) );
        // Returns null rather than an empty section, so no Drive part is added when the user has
        // no matching entries.
        if( ids.isEmpty() )
        {
            return null;
        }
        @Nonnull
        Collator collator = Collator.getInstance( ClientLocale.getThreadLocale() );

        ArrayList<TakeoutDataEntry> takeoutEntries = new ArrayList<TakeoutDataEntry>();
        ArrayList<String> files = new ArrayList<String>();
        String lastDirectory = null;
        // Only path values of the found IDs are visited. Grouping relies on the paths of one
        // directory arriving one after another, because a directory that comes back later starts a
        // new entry.
        Iterator<String> pathValues =
                                    searchEngine.createValuesIterator( MetaData.PATH.getSearchTag(), null, (id) -> ids.contains( id ) );
        while( pathValues.hasNext() )
        {
            String path = pathValues.next();
            // Splits at the first slash: "docs/a/b.txt" gives directory "docs" and file "a/b.txt".
            // "readme" has index -1, so its directory is "" and its file is "readme".
            int index = path.indexOf( '/' );
            String file = path.substring( index + 1 );
            String currentDirectory = index < 0 ? "" : path.substring( 0, index );
            // On the first path lastDirectory is null, so the flush runs with an empty list and
            // adds nothing.
            if( !currentDirectory.equals( lastDirectory ) )
            {
                addTakeoutEntries( takeoutEntries, files, lastDirectory, collator );
                lastDirectory = currentDirectory;
            }
            files.add( file );
        }
        // Flushes the final group, which the loop never closes.
        addTakeoutEntries( takeoutEntries, files, lastDirectory, collator );
        takeoutEntries.sort( ( e1, e2 ) -> collator.compare( e1.getLabel(), e2.getLabel() ) );
        ArrayList<TakeoutData> result = new ArrayList<TakeoutData>();
        result.add( new TakeoutData( "Drive", null, takeoutEntries ) );
        return result;
    }

    /**
     * Add the paths that have been collected to the list of takeout entries.
     *
     * @param takeoutEntries to add new paths into
     * @param paths the current path collection
     * @param currentDirectory last directory read
     * @param collator for sorting
     */
    private static void addTakeoutEntries( @Nonnull ArrayList<TakeoutDataEntry> takeoutEntries,
                                           @Nonnull ArrayList<String> paths,
                                           @Nullable String currentDirectory,
                                           @Nonnull Collator collator )
    {
        if( paths.size() > 0 )
        {
            paths.sort( collator );
            takeoutEntries.add( new TextTakeoutDataEntry( currentDirectory, paths.toArray( new String[paths.size()] ) ) );
            // Cleared so the shared list starts the next group empty; the array built above
            // already holds this group's names.
            paths.clear();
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

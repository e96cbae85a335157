package com.inet.drive.server.utils;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Folder;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class to find a unique name for a file or folder.
 */
public class FileNameUniquifier
{
    /**
     * Matches a name ending in a space and a bracketed number. Group 1 is the base and group 2 the
     * digits, so "Report (3)" gives "Report" and 3.
     */
    private static final Pattern NUMBERED_NAME_PATTERN = Pattern.compile( "(.+)\\s\\((\\d+)\\)" );

    /**
     * An extension is a dot followed only by word characters, so ".tar-gz" is not treated as one
     * and stays in the base.
     */
    private static final Pattern EXTENSION_PATTERN = Pattern.compile( "\\.\\w+" );

    /**
     * Based in the DriveEntrys children, create a unique name from the given name.
     * <p>
     * Always assumes that the new entry was not yet added to the folder.
     * </p>
     *
     * @param name for the new entry
     * @param entry the folder to create the entry in
     * @return a new unique name
     */
    @Nonnull
    public static String uniqueChildName( @Nonnull String name, @Nonnull DriveEntry entry )
    {
        if( !entry.hasFeature( Folder.class ) )
            return name;

        @Nullable
        Folder feature = entry.getFeature( Folder.class );
        Set<String> children;

        // Children are listed with privileges so names the current user cannot see still count as
        // taken.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            children = feature.getChildren().stream().map( c -> c.getName() ).collect( Collectors.toSet() );
        }

        // the root folder also contains the virtual home folder
        if( entry.getID().equals( "RootID" ) )
            children.add( "Home" );
        if( !children.contains( name ) )
            return name;

        return uniqueName( name, children );
    }

    /**
     * Given a name and a set of other names return the most likely unique name.
     * <p>
     * The name is checked with appending " (2)", " (3)", ...
     * If the name already ends with a number in brackets "(\\d+)" then that number is incremented to the next free
     * number. A file extension is kept behind the number.
     * </p>
     *
     * @param name the given name
     * @param existingNames a set of existing names
     * @return an available name
     */
    public static String uniqueName( @Nonnull String name, Set<String> existingNames )
    {
        // Without a trailing number the first candidate is "name (2)".
        int start = 2;
        String extension = "";
        String base;
        Matcher matcher = NUMBERED_NAME_PATTERN.matcher( name );
        if( matcher.matches() )
        {
            start = Integer.parseInt( matcher.group( 2 ) ) + 1;
            base = matcher.group( 1 );
        }
        else
        {
            base = name;
            int pos = base.lastIndexOf( '.' );
            // The check pos > 0 keeps a leading dot, as in ".profile", part of the base.
            if( pos > 0 )
            {
                extension = base.substring( pos );
                if( EXTENSION_PATTERN.matcher( extension ).matches() )
                {
                    // The number is looked for before the extension. "Report (3).pdf" gives base
                    // "Report", extension ".pdf" and first candidate "Report (4).pdf".
                    base = base.substring( 0, pos );
                    matcher = NUMBERED_NAME_PATTERN.matcher( base );
                    if( matcher.matches() )
                    {
                        start = Integer.parseInt( matcher.group( 2 ) ) + 1;
                        base = matcher.group( 1 );
                    }
                }
                else
                {
                    extension = "";
                }
            }
        }

        int num = start;
        // At most 100000 numbers are tried. If all are taken, the given name is returned, which
        // may not be unique.
        int end = start + 100000;
        while( num < end )
        {
            String result = base + " (" + num + ")" + extension;
            if( !existingNames.contains( result ) )
                return result;
            num++;
        }
        return name;
    }
}

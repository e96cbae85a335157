package com.inet.drive.setup.repository.abstracts;

import com.inet.drive.DrivePlugin;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.FilePermissions;

import com.inet.drive.setup.repository.RepositoryFile;
import com.inet.drive.setup.repository.RepositoryFolder;
import com.inet.drive.setup.repository.permission.RepositoryPermissions;
import com.inet.drive.setup.repository.persistence.PersistenceFile;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A file item inside a repository folder, backed by a {@link RepositorySource}.
 */
public class AbstractRepositoryItem implements RepositoryFile
{

    private AbstractFolder folder;

    private ArrayList<String> childNames = new ArrayList<>();

    private final static FileFilter HIDDEN_FILE_FILTER = new FileFilter()
    {
        @Override
        public boolean accept( File f )
        {
            // Hidden means a regular file whose name starts with ".", except names starting with
            // "._" or ".~" and the exact names ".directoryName" and ".version". Those exempt files
            // are then treated as visible by the other filters.
            return f.isFile() && f.getName().startsWith( "." ) && !f.getName().startsWith( "._" )
                    && !f.getName().startsWith( ".~" ) && !f.getName().equals( ".directoryName" )
                    && !f.getName().equals( ".version" );
        }
    };

    public final static FileFilter PERMISSION_FILE_FILTER = new FileFilter()
    {
        @Override
        public boolean accept( File f )
        {
            // This is a prefix match on files only, so "reportPermissions.xml.bak" also counts as
            // a permission file, while a folder with such a name never does.
            for( int i = 0; i < PERMISSION_FILE_NAMES.length; i++ )
            {
                if( f.isFile() && f.getName().startsWith( PERMISSION_FILE_NAMES[i] ) )
                {
                    return true;
                }
            }
            return false;
        }
    };

    public final static FileFilter SUPPORTED_FILE_FILTER = new FileFilter()
    {
        @Override
        public boolean accept( File f )
        {
            // The name is lower-cased before matching, so "A.RPT" matches; entries in
            // SUPPORTED_EXTENSIONS must therefore be lower case.
            String name = f.getName().toLowerCase();
            boolean ext = false;
            for( int i = 0; i < SUPPORTED_EXTENSIONS.length; i++ )
            {
                if( name.endsWith( SUPPORTED_EXTENSIONS[i] ) )
                {
                    ext = true;
                    break;
                }
            }

            // A permission file with a supported extension, such as "reportPermissions.xml", is
            // still rejected here.
            return ext && !HIDDEN_FILE_FILTER.accept( f ) && !PERMISSION_FILE_FILTER.accept( f );
        }
    };

    public final static FileFilter REGULAR_FILE_FILTER = new FileFilter()
    {
        @Override
        public boolean accept( File f )
        {
            return f.isFile() && !HIDDEN_FILE_FILTER.accept( f ) && !PERMISSION_FILE_FILTER.accept( f );
        }
    };

    public final static FileFilter VISIBLE_ITEM_FILTER = new FileFilter()
    {
        @Override
        public boolean accept( File f )
        {
            // Folders pass this filter, because both exclusion filters accept only files.
            return !HIDDEN_FILE_FILTER.accept( f ) && !PERMISSION_FILE_FILTER.accept( f );
        }
    };

    /**
     * A file named exactly ".directoryName" is supported, because the hidden filter exempts that
     * name.
     */
    public static final String[] SUPPORTED_EXTENSIONS = new String[]{".rpt", ".xml", ".directoryName", ".dataview"};

    public final static String[] PERMISSION_FILE_NAMES = new String[]{".inet.permissions", "reportPermissions.xml"};

    private final RepositorySource source;

    public AbstractRepositoryItem( AbstractFolder folder, RepositorySource source )
    {
        this.source = source;
        // The folder must be non-null, because getUri and checkPermission dereference it.
        if( folder == null )
        {
            throw new IllegalArgumentException( DrivePlugin.MSG_SERVER.getMsg( "error.IAE.folder.null" ) );
        }

        this.folder = folder;
        // Child names are read once here; later changes in the source are seen only after another
        // reloadChildNames call.
        reloadChildNames();
    }

    /**
     * Reloads the list of child file names from the repository.
     */
    protected void reloadChildNames()
    {
        // clear the current list
        childNames.clear();

        // get all the children from the source
        List<String> childrenNames = source.getChildNames();
        // A null list from the source leaves the list empty instead of failing.
        if( null != childrenNames )
        {
            // add the children names to the list
            childNames.addAll( childrenNames );
        }
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }

        // Any RepositoryFile implementation compares equal when the URIs match; hashCode uses the
        // same URI, so equal items hash alike.
        if( obj instanceof RepositoryFile )
        {
            URI thisURI = getUri();
            URI objURI = ((RepositoryFile)obj).getUri();
            return thisURI == null ? objURI == null : thisURI.equals( objURI );
        }

        return super.equals( obj );
    }

    @Override
    public int hashCode()
    {
        return getUri().hashCode();
    }

    @Override
    public String getName()
    {
        return source.getName();
    }

    /**
     * Gets the folder containing this file or<br>
     * <code>null</code> if it has no parent. (e.g. because its the root).
     *
     * @return the folder
     */
    public AbstractFolder getFolder()
    {
        return folder;
    }

    /**
     * Checks the access level of this item.
     *
     * @param name the name of the subject
     * @param requiredLevels the required access levels
     */
    protected void checkPermission( String name, int... requiredLevels )
    {
        // When system permissions are disabled, no check is made and every call passes.
        if( RepositoryPermissions.isSystemPermissionEnabled() )
        {
            checkAccess( folder, name, requiredLevels );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        // The folder path is expected to end with "/", e.g. "/reports/" + "a.rpt" gives
        // "/reports/a.rpt"; without a folder the path is "/" + name.
        return (getFolder() != null ? getFolder().getPath() : "/") + getName();
    }

    /**
     * Gets the {@link URI} for this item.
     *
     * @return the uri
     */
    @Override
    public URI getUri()
    {
        URI baseURI = getFolder().getUri();
        String path = baseURI.getPath();
        // Guarantees a separator before the name, e.g. "/db/folder" becomes "/db/folder/".
        if( !path.endsWith( "/" ) )
        {
            path += "/";
        }
        try
        {
            String name = getName();
            if( source instanceof PersistenceFile )
            {
                // Persistence names are encoded as URL-safe Base64 without padding, using
                // UTF-8, so any character fits in the path. For example, "ab" gives
                // "YWI".
                name = Base64.getUrlEncoder().withoutPadding().encodeToString( name.getBytes( StandardCharsets.UTF_8 ) );
            }
            // Only scheme, host, path and fragment of the folder URI are carried over; any port,
            // user info or query is not.
            return new URI( baseURI.getScheme(), baseURI.getHost(), path + name, baseURI.getFragment() );
        }
        catch( URISyntaxException e )
        {
            // should never happen
            return URI.create( path + getName() );
        }
    }

    /**
     * Tests whether the underlying source of this item exists.
     *
     * @return true, if the source exists
     */
    @Override
    public boolean exists()
    {
        // The check passes if the mask fully contains 4 or fully contains 1; one of them is
        // enough.
        checkPermission( source.getName(), 4, 1 );
        return source.exists();
    }

    /**
     * Open an {@link InputStream} to this item. The caller is responsible to close this stream after it is used to free
     * all required resources.
     *
     * @param checkPermission true, that the current user has access to this item.
     * @return the stream
     */
    public InputStream openStream( boolean checkPermission )
    {
        if( checkPermission )
        {
            // Reading requires only level 4.
            checkPermission( source.getName(), new int[]{ 4 } );
        }
        return source.openStream();
    }

    /**
     * @return the source
     */
    public RepositorySource getSource()
    {
        return source;
    }

    /**
     * Checks the access level of this item.
     *
     * @param subject to check.
     * @param requiredLevels the required access levels
     * @throws AccessDeniedException if the check failed.
     */
    private void checkAccess( RepositoryFolder folder, String subject, int... requiredLevels )
    {
        int level = folder.getAccessMask( subject );
        boolean ok = false;
        for( int i = 0; i < requiredLevels.length; i++ )
        {
            // Each required level is a bit mask, and a single fully contained mask is enough. With
            // level 5 and required {4, 1}, 5 & 4 == 4 passes; with level 2, both fail.
            ok |= (level & requiredLevels[i]) == requiredLevels[i];
        }

        if( !ok )
        {
            // At least one level must be given, since the message reads requiredLevels[0]; it
            // reports only that first level.
            throw accessDenied( requiredLevels[0], level );
        }
    }

    /**
     * Gets a named exception.
     *
     * @param expected expected access level.
     * @param actual actual access level.
     * @return the exception
     */
    private @Nonnull AccessDeniedException accessDenied( int expected, int actual )
    {
        return new AccessDeniedException( "Required level: " + FilePermissions.getStringRepresentation( expected ).trim()
                + ", had level: " + FilePermissions.getStringRepresentation( actual ).trim() );
    }

    /** {@inheritDoc} */
    @Override
    public RepositoryFolder getParent()
    {
        return getFolder();
    }

}

package com.inet.drive.setup.repository.abstracts;

import com.inet.drive.DrivePlugin;
import com.inet.drive.setup.repository.RepositoryFile;
import com.inet.drive.setup.repository.permission.DrivePermissions;
import com.inet.drive.setup.repository.persistence.EncodedRepository;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.FilePermissions;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This is a base implementation of {@link RepositoryFile} that use a {@link FileSource} to access the required data.
 */
public class FileEntry implements RepositoryFile
{

    /**
     * Never null once construction finishes.
     */
    private RepositoryFolder folder;

    /**
     * The names of the children as returned by the source.
     */
    private ArrayList<String> childNames = new ArrayList<>();

    private static final FileFilter hiddenFilter = new FileFilter()
    {
        /**
         * @hidden
         */
        @Override
        public boolean accept( File f )
        {
            // Matches regular files whose names start with "." except "._" and ".~" names and the
            // exact names ".directoryName" and ".version". Names are compared with case.
            return f.isFile() && f.getName().startsWith( "." ) && !f.getName().startsWith( "._" ) && !f.getName().startsWith( ".~" )
                && !f.getName().equals( ".directoryName" ) && !f.getName().equals( ".version" );
        }
    };

    public static final FileFilter reservedFilter = new FileFilter()
    {
        /**
         * @hidden
         */
        @Override
        public boolean accept( File f )
        {
            // A prefix match, so "reportPermissions.xml.bak" counts as reserved too.
            for( int i = 0; i < permissionFileNames.length; i++ )
            {
                if( f.isFile() && f.getName().startsWith( permissionFileNames[i] ) )
                {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Only files with one of the listed extensions are shown. Files with no extension at all are never shown, e.g.
     * .inet.permissions, .version.
     * 
     * @hidden
     */
    public static final FileFilter visibleFileFilter = new FileFilter()
    {
        /**
         * @hidden
         */
        @Override
        public boolean accept( File f )
        {
            // The name is lowercased, so the entries of supportedExtensions must be lowercase; a
            // file is showable only if it ends with one of them.
            String fileName = f.getName().toLowerCase();
            boolean showable = false;
            for( int i = 0; i < supportedExtensions.length; i++ )
            {
                if( fileName.toLowerCase().endsWith( supportedExtensions[i] ) )
                {
                    showable = true;
                    break;
                }
            }
            return showable && !hiddenFilter.accept( f ) && !reservedFilter.accept( f );
        }
    };

    /**
     * 
     * @hidden
     */
    public static final FileFilter fileFilter = new FileFilter()
    {

        /**
         * @hidden
         */
        @Override
        public boolean accept( File f )
        {
            // Regular files of any extension, minus hidden and reserved ones.
            return f.isFile() && !hiddenFilter.accept( f ) && !reservedFilter.accept( f );
        }
    };

    /**
     * returns every non system (.files or .version), includes encoded names
     * 
     * @hidden
     */
    public static final FileFilter nonSystemFilter = new FileFilter()
    {
        @Override
        public boolean accept( File f )
        {
            // There is no isFile check, so directories pass.
            return !hiddenFilter.accept( f ) && !reservedFilter.accept( f );
        }
    };

    /**
     * @hidden
     */
    public static final String[] supportedExtensions = new String[]{ ".rpt", ".xml", ".directoryname", ".dataview" };

    /**
     * Matched as case-sensitive prefixes by reservedFilter.
     */
    public static final String[] permissionFileNames = new String[]{ ".inet.permissions", "reportPermissions.xml" };


    private final FileSource source;

    /**
     * The basic file that can delegate most methods to the source or the folder.
     * 
     * @param parent the parent folder
     * @param source the source
     */
    public FileEntry( RepositoryFolder parent, FileSource source )
    {
        this.source = source;
        // loadChildNames runs inside the constructor, so an override runs before the subclass's
        // own fields are initialized.
        if( parent == null )
        {
            throw new IllegalArgumentException( DrivePlugin.MSG_SERVER.getMsg( "error.IAE.folder.null" ) );
        }
        this.folder = parent;
        loadChildNames();
    }

    protected void loadChildNames()
    {
        // The list is cleared first, so a reload replaces the names instead of appending. Null
        // names leave it empty.
        childNames.clear();
        List<String> names = source.getChildNames();
        if( names != null )
        {
            childNames.addAll( names );
        }
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        if( obj instanceof RepositoryFile )
        {
            URI thisUri = getUri();
            URI otherUri = ( (RepositoryFile)obj ).getUri();
            return thisUri == null ? otherUri == null : thisUri.equals( otherUri );
        }
        return super.equals( obj );
    }

    @Override
    public int hashCode()
    {
        // The folder URI must not be null, or this throws.
        return getUri().hashCode();
    }

    @Override
    public String getName()
    {
        return source.getName();
    }

    public RepositoryFolder getFolder()
    {
        return folder;
    }

    /**
     * Throws an access exception if the current user has none of the rights.
     * 
     * @param assetName the asset name
     * @param rights the rights
     */
    protected void requireAccess( String assetName, int... rights )
    {
        // With permission checks disabled this never throws.
        if( DrivePermissions.isPermissionCheckEnabled() )
        {
            verifyAccess( folder, assetName, rights );
        }
    }

    @Override
    public String toString()
    {
        return getName();
    }

    @Override
    public String getPath()
    {
        return ( getFolder() != null ? getFolder().getPath() : "/" ) + getName();
    }

    /**
     * @hidden
     */
    @Override
    public URI getUri()
    {
        URI parentUri = getFolder().getUri();
        String parentPath = parentUri.getPath();
        // Ensures exactly one slash between the parent path and the name.
        if( !parentPath.endsWith( "/" ) )
        {
            parentPath += "/";
        }
        try
        {
            // names of encoded sources are base64 url encoded
            String name = getName();
            if( source instanceof EncodedRepository )
            {
                // URL-safe Base64 without padding, using the platform charset. Example: "a"
                // becomes "YQ".
                name = Base64.getUrlEncoder().withoutPadding().encodeToString( name.getBytes() );
            }
            return new URI( parentUri.getScheme(), parentUri.getHost(), parentPath + name, parentUri.getFragment() );
        }
        catch( URISyntaxException e )
        {
            // The fallback drops scheme and host. URI.create throws IllegalArgumentException if
            // the path is still invalid.
            return URI.create( parentPath + getName() );
        }
    }

    @Override
    public boolean exists()
    {
        // Existence needs bit 4 or bit 1. openStream needs bit 4, unless called with false.
        requireAccess( source.getName(), 4, 1 );
        return source.exists();
    }

    public InputStream openStream( boolean checkPermission )
    {
        if( checkPermission )
        {
            requireAccess( source.getName(), 4 );
        }
        return source.openStream();
    }

    /**
     * @return the source for the file
     */
    public FileSource getSource()
    {
        return source;
    }

    private void verifyAccess( com.inet.drive.setup.repository.RepositoryFolder r, String assetName, int... rights )
    {
        // The parent evaluates the rights, including ".~" resolution and location checks.
        int rightBits = r.getAccessMask( assetName );

        boolean hasRights = false;
        // the new rights are always ORed
        for( int i = 0; i < rights.length; i++ )
        {
            // Fully meeting any one entry is enough. Example: rights {4, 1} with bits 1 passes. At
            // least one right must be passed.
            if( ( rightBits & rights[i] ) == rights[i] )
            {
                hasRights = true;
            }
        }
        // check for rights, throw an AccessDeniedException if needed
        if( !hasRights )
        {
            // The message names only the first required right.
            throw buildAccessException( rights[0], rightBits );
        }
    }

    /**
     * Build an error message that makes sense to the user. Both access levels will be decoded to a string value.
     * 
     * @param required the required access level.
     * @param actual the had access level
     * @return an exception with an additional error message
     */
    @Nonnull
    private AccessDeniedException buildAccessException( int required, int actual )
    {
        return new AccessDeniedException( "Required level: " + FilePermissions.getStringRepresentation( required ).trim()
            + ", had level: " + FilePermissions.getStringRepresentation( actual ).trim() );
    }

    @Override
    public com.inet.drive.setup.repository.RepositoryFolder getParent()
    {
        return getFolder();
    }

}

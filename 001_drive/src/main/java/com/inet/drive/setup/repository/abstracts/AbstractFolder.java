package com.inet.drive.setup.repository.abstracts;

import com.inet.drive.setup.repository.RepositoryFile;
import com.inet.drive.setup.repository.RepositoryFolder;
import com.inet.drive.setup.repository.RepositoryManager;
import com.inet.drive.setup.repository.RepositorySource;
import com.inet.drive.setup.repository.UserSession;
import com.inet.drive.setup.repository.permission.RepositoryPermissions;
import com.inet.lib.util.EncodingFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.permissions.url.URLPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Folder implementation that wraps a repository specific backend.
 *
 */
public class AbstractFolder implements RepositoryFolder {

	/**
	 * Storage goes through a FolderBackend. Only the root, with a null parent, adds the virtual
	 * user folder and hides "users" from non-administrators.
	 */
	private final RepositoryFolder parent;

	private final FolderBackend backend;

	/**
	 * @param parent the parent node
	 * @param backend the backend that should be wrapped
	 */
	public AbstractFolder( RepositoryFolder parent, FolderBackend backend ) {
		this.parent = parent;
		this.backend = backend;
	}

	/**
	 * @return the repository specific backend
	 */
	public FolderBackend getBackend() {
		return backend;
	}

	@Override
	public boolean equals( Object o ) {
		// Equality is by URI against any RepositoryFolder implementation, so different wrappers of
		// the same URI are equal.
		if( o == this )
			return true;
		if( o instanceof RepositoryFolder ) {
			URI myURI = getUri();
			URI oURI = ((RepositoryFolder)o).getUri();

			// compare uri's
			return myURI == null ? oURI == null : myURI.equals( oURI );
		}
		return super.equals( o );
	}

	@Override
	public int hashCode() {
		// Uses the URI hash to match equals, and falls back to identity when the URI is null.
		return getUri() != null ? getUri().hashCode() : super.hashCode();
	}

	@Override
	public List<RepositoryFile> getFiles() {
		List<RepositoryFile> files = backend.getChildItems();
		// A null backend result becomes an empty list.
		return files == null ? new ArrayList<RepositoryFile>( 0 ) : files;
	}

	@Override
	public URI getUri() {
		return backend.toUri();
	}

	@Override
	public String getName() {
		return backend.getName();
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public RepositoryFolder getParent() {
		return parent;
	}

	@Override
	public List<RepositoryFolder> getFolders() {
		// Child folders pass the backend list through unchanged, which may be null.
		if( getParent() != null ) {
			//not root: 
			return backend.getSubFolders();
		}

		// check for user folder
		UserSession userSession = new UserSession();
		if( !userSession.isUserDirectoriesEnabled() )
			return backend.getSubFolders();

		List<RepositoryFolder> folders = new ArrayList<>();
		// The virtual user folder comes first, and only when both a home folder and a user folder
		// name exist.
		AbstractFolder userFolder = findUserHome( userSession );
		if( userFolder != null ) {
			String userName = RepositoryNames.findMissingName( this );
			if( userName != null ) {
				folders.add( new com.inet.drive.setup.repository.virtual.VirtualFolder( this, userFolder, userName ) );
			}
		}
		List<RepositoryFolder> children = backend.getSubFolders();
		if( children != null ) {
			for( RepositoryFolder child : children ){
				if( "users".equalsIgnoreCase( child.getName() ) && !userSession.isAdministrator() ) {
					//we skip users folder - a user should not see the other users
					continue;
				}
				folders.add( child );
			}
		}
		return folders;
	}

	/**
	 * A null or empty name resolves to this folder itself.
	 */
	public AbstractFolder resolveChild( String name ) {
		if( name == null || name.length() == 0 ) {
			return this;
		}
		AbstractFolder folder = backend.getChild( name );

		if( getParent() != null ) {
			//not root: 
			return folder;
		}

		// check for user folder
		UserSession userSession = new UserSession();
		if( !userSession.isUserDirectoriesEnabled() )
			return folder;

		//a reserved name is replaced by the virtual user folder
		folder = wrapVirtual( name, folder );

		//a normal user gets no access to the users folder
		if( !userSession.isAdministrator() && "users".equalsIgnoreCase( name ) ) {
			return null;
		}
		return folder;
	}

	private AbstractFolder wrapVirtual( String name, AbstractFolder folder ) {
		// Only a reserved name for which findAvailableName returns true is replaced; otherwise the
		// backend child is kept.
		if( !RepositoryNames.isReservedName( name ) || !RepositoryNames.findAvailableName( backend.getChild( name ), name ) ) {
			return folder;
		}
		AbstractFolder userFolder = findUserHome( new UserSession() );
		if( userFolder != null ) {
			return new com.inet.drive.setup.repository.virtual.VirtualFolder( this, userFolder, name );
		}
		return folder;
	}

	/**
	 * look for the user home folder
	 * 
	 * @param userSession the user session
	 * @return the home folder for the current user, if user directories are enabled
	 */
	protected AbstractFolder findUserHome( UserSession userSession ) {
		if( !userSession.isUserDirectoriesEnabled() || !userSession.hasUserName() )
			return null;
		RepositoryManager repositoryManager = RepositoryManager.getInstance();
		RepositorySource current = repositoryManager.getCurrent();
		if( current == null )
			return null;

		//we support only user directories for the root folder:
		if( getParent() != null )
			return null;

		RepositoryFolder root = current.getRootFolder();
		// Only the current repository's root qualifies, compared by URI through equals.
		if( root == null || !root.equals( this ) )
			return null;

		PermissionUrlObject permission = RepositoryPermissions.getCurrentUserPermissions();
		if( permission == null )
			return null; //if we get no permission, we can't see anything here

		//check again
		if( RepositoryPermissions.isSystemPermissionEnabled() && permission.getAccess() == 0 )
			return null; //if we get no permission, we can't see anything here

		//no user folder for the privileged account
		if( userSession.getUserAccountId() == null || userSession.getUserAccountId().equals( UserManager.PRIVILEGED_ACCOUNT_ID ) ) {
			return null;
		}

		// check for user folder
		AbstractFolder folder = backend.getChild( "users" );
		if( folder == null ) {
			return null;
		}

		//check again for admin or system
		if( userSession.getUserAccountId() == null || userSession.getUserAccountId().equals( UserManager.PRIVILEGED_ACCOUNT_ID ) ) {
			return folder;
		}
		String id = String.valueOf( userSession.getUserAccountId() );
		// Home layout is users/_XYZ/<id>, where XYZ is the first three characters of the id, so id
		// "abc123" resolves users/_abc/abc123. The id string needs at least three characters.
		String subFolderName = "_" + id.substring( 0, 3 ); //sharded by the first three characters of the id
		AbstractFolder subFolder = folder.backend.getChild( subFolderName );
		if( subFolder != null ) {
			//sub folder exists, so look for personal folder
			return subFolder.backend.getChild( id );
		}

		return null;
	}

	/**
	 * @return the default permissions and the permissions of the given object
	 */
	protected PermissionUrlObject[] getPermissionUrls( RepositoryPermissions permissions ) {
		PermissionUrlObject[] urls = new PermissionUrlObject[2];
		urls[0] = RepositoryPermissions.getDefaultPermissions();
		urls[1] = permissions.getPermissions();

		return urls;
	}

	@Override
	public String getPath() {
		// The root is "/"; each level appends its name and '/', so root > a > b gives "/a/b/".
		return getParent() != null ? getParent().getPath() + getName() + "/" : "/";
	}

	@Override
	public int getAccessMask( String name ) {
		// The name is resolved before the permission lookup. A folder for which exists() is false
		// always yields 0.
		name = resolveHiddenName( name );
		RepositoryPermissions permission = getPermissions();
		int access = permission.getAccess( name );
		if( !exists() ) {
			return 0;
		}
		return checkAccess( name, access );
	}

	/**
	 * check the security
	 * 
	 * @param name object name
	 * @param access requested access rights
	 * @return the access rights
	 */
	public int checkAccess( String name, int access ) {
		// The path is URL-encoded and checked as a "repo" URL. A failed check clears only bit 1,
		// so 5 becomes 4; the backend gets the final word.
		String path = EncodingFunctions.encodeUrlPath( getPath() + name );
		boolean accessByUrl = false;
		// remove the read bit if the url check fails
		try {
			checkUrlAccess( new URL( "repo", "", path ) );
			accessByUrl = true;
		} catch( AccessDeniedException ex ) {
			/* access by url stays denied */
		} catch( MalformedURLException malformedURLException ) {
			/* access by url stays denied */
		}
		if( !accessByUrl && (access & 1) == 1 ) {
			access--;
		}
		return backend.getAccessLevel( name, access );
	}

	private void checkUrlAccess( URL url ) throws AccessDeniedException {
		// system administrators have full access
		UserAccount user = UserManager.getInstance().getCurrentUserAccount();
		// Administrator accounts skip the URL check entirely.
		if( user != null && user.getAccountType() == UserAccountType.Administrator ) {
			return;
		}
		URLPermissionChecker.checkReportLocation( url );
	}

	@Override
	public boolean exists() {
		return backend.isVirtual();
	}

	@Override
	public RepositoryPermissions getPermissions() {
		RepositoryPermissions permission = backend.getPermissions();
		// The virtual folder flags the returned permissions as current-user-only.
		if( this instanceof com.inet.drive.setup.repository.virtual.VirtualFolder ) {
			permission.setCurrentUserOnly( true );
		}
		return permission;
	}

	/**
	 * Resolves a hidden name of the form ".~prefix~name" to the name of an existing file.
	 * 
	 * @param path the name to resolve
	 * @return the name of the existing file or the given path
	 */
	protected String resolveHiddenName( String path ) {
		// ".~x~report" resolves to "report" and ".~report" to "report", but only if that file
		// exists; otherwise the original name is kept. A null path throws NullPointerException.
		if( !path.startsWith( ".~" ) ) {
			//fastpath: not a hidden name
			return path;
		}
		String name = path.substring( 2 );
		int index = name.indexOf( '~' );
		if( index >= 0 ) {
			name = name.substring( index + 1 );
		}
		RepositoryFile file = getBackend().getItem( name );
		if( file != null && file.exists() ) {
			//is an existing file, so we have access via the .name
			return name;
		}
		return path;
	}

	@Override
	public RepositoryFolder getChild( String name ) {
		return resolveChild( name );
	}
}

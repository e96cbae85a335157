package com.inet.drive.setup.repository;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.drive.DrivePlugin;
import com.inet.drive.setup.repository.abstracts.AbstractRepository;
import com.inet.drive.setup.repository.db.DbRepository;
import com.inet.setupwizard.api.SetupLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * The RepositoryManger is a singleton that handles all repositories
 *
 */
public class RepositoryManager {

	private ArrayList<RepositorySource> repositories;

	private RepositorySource current;

	private static RepositoryManager instance = new RepositoryManager();

	/**
	 * Setting the path list reloads all repositories. instance is declared above, so it is already
	 * initialized when loadPathList runs.
	 */
	private static ConfigValue<String> pathListSetting = new ConfigValue<String>( ConfigKey.CCREPOSITORY_PATHLIST )
	{
		@Override
		protected void setValue( String pathlist ) throws IllegalArgumentException
		{
			pathListSetting = this;
			super.setValue( pathlist );
			synchronized( instance ) {
				instance.loadPathList( pathlist );
			}
		};
	};

	/**
	 * @return the singleton
	 */
	public static RepositoryManager getInstance() {
		return instance;
	}

	private RepositoryManager() {
		repositories = new ArrayList<>();
	}

	/**
	 * @return true, if a repository for this URI exists
	 */
	public boolean hasRepository( URI uri ) {
		return findRepository( uri ) != null;
	}

	/**
	 * @return the repository for this URI, null if not exists
	 */
	public synchronized RepositorySource findRepository( URI uri ) {
		if( uri == null )
			return null;

		for( RepositorySource repository : repositories )
			if( uri.equals( repository.getUri() ) )
				return repository;

		return null;
	}

	/**
	 * @return the current repository, null if non is set
	 */
	public RepositorySource getCurrent() {
		// Lazy activation: one active entry triggers loadPathList for the whole list, which loads
		// every active entry. The break only ends the search.
		synchronized( this ) {
			if( current == null ) {
				// if current dont exists, search for the active entry and initialize current with that entry
				String repositoryList = pathListSetting.get();

				if( repositoryList != null && repositoryList.length() > 0 ) {
					// Search for an active entry
					String[] repositoryEntries = repositoryList.split( Pattern.quote( "|" ) );

					// Check every entry for an activation
					for( String repositoryEntry : repositoryEntries ) {
						// Matches ignoring case and surrounding spaces, e.g. " file:/r;TRUE ".
						if( repositoryEntry.trim().toLowerCase().endsWith( ";true" ) ) {
							// Instantiate this repository
							loadPathList( repositoryList );

							// Set only the first repository
							break;
						}
					}
				}
			}
		}

		return current;
	}

	public void deactivateAll() {
		synchronized( this ) {
			String repositoryList = pathListSetting.get();
			// The setting must be non-null here. The replacement ignores case, as loading does.
			repositoryList = repositoryList.replaceAll( "(?i);true", ";false" );

			// Set the configuration without permission check
			ConfigurationManager.getInstance().getCurrent().put( ConfigKey.CCREPOSITORY_PATHLIST.getKey(), repositoryList );

			// Reload the path list. This will reset both current and repositories
			loadPathList( repositoryList );
		}
	}

	/**
	 * The list is '|'-separated "path;status" entries, e.g. "file:/a;true|jdbc:x;false". The list
	 * is cleared first, so only active entries that load remain. Entries without ';' are skipped.
	 */
	private void loadPathList( String repositoryList ) {
		String currentUri = null;

		// Clear repositories
		repositories.clear();

		// Split string into separate pathes
		String[] entries = repositoryList.split( Pattern.quote( "|" ) );

		// Iterate path entries...
		for( String entry : entries ) {
			entry = entry.trim();

			// ... if there is an entry...
			if( entry.indexOf( ";" ) != -1 ) {
				// ...split into path and active status...
				int index = entry.lastIndexOf( ";" );
				// Splits at the last ';' so a path may contain ';': "jdbc:x;a=b;true" gives path
				// "jdbc:x;a=b" and status "true".
				String path = entry.substring( 0, index );
				String status = entry.substring( index + 1 );

				// ...ask for activated/current status...
				RepositorySource r = null;
				// A failing entry, including an unsupported scheme, is only logged at debug level,
				// so the remaining entries still load.
				try {
					if( status.equalsIgnoreCase( "true" ) ) {
						// ... and create repository...
						r = createRepository( path );
					}
				} catch( Throwable e ) {
					if( SetupLogger.LOGGER.isDebug() ) {
						SetupLogger.LOGGER.debug( e.getMessage() );
					}
				}

				// ...add repository...
				if( r != null ) {
					// Each loaded repository overwrites currentUri, so the last active entry
					// becomes current.
					currentUri = r.getUri().toString();
					repositories.add( r );
				}
			}
		}

		// Set active and current repository
		if( currentUri != null && currentUri.trim().length() != 0 ) {
			RepositorySource r = null;

			try {
				// Search for repository for this URI
				RepositorySource found = findRepository( new URI( currentUri ) );
				if( found != null ) {
					r = found;
				}

				// Compare URI of current repository and the old one
				currentUri = current == null ? "" : current.getUri().toString();
				String rUri = r == null ? "" : r.getUri().toString();
				if( rUri.length() > 0 && !currentUri.equals( rUri ) ) {
					setCurrent( r );
				}
			} catch( URISyntaxException e ) {
				SetupLogger.LOGGER.debug( e );
			}
		} else {
			// With no active entry left, current is cleared.
			if( current != null )
				setCurrent( null );
		}

	}

	/**
	 * @return true, if a repository was set; false if null was given
	 */
	public synchronized boolean setCurrent( RepositorySource r ) {
		// Unknown repositories are registered by URI before becoming current. The method returns
		// true for any non-null argument.
		if( r != null ) {
			// ... register the repository if not known yet

			if( !hasRepository( r.getUri() ) ) {
				repositories.add( r );
			}

			// ... set this repo to current
			current = r;

			try {
				// ... test if the uri path can be queried
				current.getUri().getPath();

				// ... get the key detail this DB is accessed on
				if( current instanceof DbRepository ) {
					String uriString = current.getUri().toString();
					String key = uriString;

					// Check if there is a location part in the uri. 
					if( uriString.indexOf( '?' ) > -1 ) {
						// ...remove it
						key = uriString.substring( 0, uriString.indexOf( '?' ) );
					} else {
						// ...in the new URI they exists as semicolon seperated blocks, so what comes after one, is no more part:so cut it off
						if( uriString.indexOf( ';' ) > -1 ) {
							// ...remove it
							key = uriString.substring( 0, uriString.indexOf( ';' ) );
						}
					}

					// add the database name to the key
					int index = uriString.indexOf( "database=" );
					if( index > -1 ) {
						String databaseInfo = uriString.substring( index );
						index = databaseInfo.indexOf( '&' );
						if( index > -1 ) {
							databaseInfo = databaseInfo.substring( 0, index );
						}
						index = databaseInfo.indexOf( ';' );
						if( index > -1 ) {
							databaseInfo = databaseInfo.substring( 0, index );
						}
						key = key + "?" + databaseInfo;
					}
				}

			} catch( Throwable e ) {
				return true;
			}

			return true;
		} else {
			// ... if new is null, but not current...
			if( current != null ) {
				// ... remove current
				current = r;
			}
			// Returns false for null even when a current repository was just cleared.
			return false;
		}
	}

	/**
	 * Creates a repository from a path
	 */
	private RepositorySource createRepository( String repositoryPath ) {
		// Accepts "jdbc…" and "file…" URIs and the literal "Persistence"; anything else throws
		// IllegalArgumentException. A construction failure is logged and yields null, as does a
		// null path.
		AbstractRepository newRepository = null;

		// Check if there is a non-null entry...
		if( repositoryPath != null ) {
			repositoryPath = repositoryPath.trim();

			// ... backend dependent
			if( repositoryPath.startsWith( "jdbc" ) ) {
				try {
					URI uri = new URI( repositoryPath );
					newRepository = new com.inet.drive.setup.repository.db.DbRepository( uri );
				} catch( Throwable e ) {
					if( SetupLogger.LOGGER.isWarning() )
						SetupLogger.LOGGER.warn( e.getMessage() );
					if( SetupLogger.LOGGER.isDebug() )
						SetupLogger.LOGGER.debug( e );
				}
			} else if( repositoryPath.startsWith( "file" ) ) {
				try {
					URI uri = new URI( repositoryPath );
					newRepository = new com.inet.drive.setup.repository.local.LocalRepository( uri );
				} catch( Throwable e ) {
					if( SetupLogger.LOGGER.isWarning() )
						SetupLogger.LOGGER.warn( e.getMessage() );
					if( SetupLogger.LOGGER.isDebug() )
						SetupLogger.LOGGER.debug( e );
				}
			} else if( repositoryPath.equals( "Persistence" ) ) {
				try {
					newRepository = new com.inet.drive.setup.repository.persistence.PersistenceRoot();
				} catch( Throwable e ) {
					if( SetupLogger.LOGGER.isWarning() )
						SetupLogger.LOGGER.warn( e.getMessage() );
					if( SetupLogger.LOGGER.isDebug() )
						SetupLogger.LOGGER.debug( e );
				}
			} else {
				// ... the URL is not supported...
				throw new IllegalArgumentException( DrivePlugin.MSG_SERVER.getMsg( "error.IAE.create.invalide", new Object[] { repositoryPath } ) );
			}
		}

		return newRepository;
	}

}

package com.inet.drive.setup.repository;

import com.inet.authentication.LoginProcessor;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.drive.DrivePlugin;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.regex.Pattern;

/**
 * UserSession class for obtain the current user and user parameters
 */
public class UserSession {

	private String domain, userName, loginId;

	private boolean administrator;

	private boolean userDirectoriesEnabled;

	private GUID userAccountId;

	private static final ConfigValue<Boolean> userDirectoriesEnabledConfig = new ConfigValue<>( ConfigKey.USERDIRECTORIES_ENABLED );

	private static final ConfigValue<Boolean> guestAccountEnabledConfig = new ConfigValue<>( ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED );

	/**
	 * Create a new UserSession for the current user.
	 */
	public UserSession() {
		// The session is a snapshot taken at construction; later login changes are not reflected.
		loadSession();
	}

	/**
	 * Load the session of the current user
	 */
	private void loadSession() {

		// ... get config state
		userDirectoriesEnabled = userDirectoriesEnabledConfig.get();
		boolean guestAccountEnabled = guestAccountEnabledConfig.get();

		UserAccount user = UserManager.getInstance().getCurrentUserAccount();
		if( user == null ) {
			// No user...
			// ... continue without user
			return;
		}

		// A disabled guest account leaves every field but userDirectoriesEnabled unset, so it
		// behaves like no user.
		if( user.getAccountType() == UserAccountType.Guest && !guestAccountEnabled ) {
			// Guest account are disabled
			// ... set to public access
			return;
		}

		// administrator is set before the login processor check, so it can be true without a login
		// id or user name.
		administrator = SystemPermissionChecker.isAdministrator();
		LoginProcessor loginProcessor = LoginProcessor.getCurrent();
		if( loginProcessor == null ) {
			// no login processor
			// ... continue without user
			return;
		}

		userAccountId = loginProcessor.getUserAccountID();
		loginId = loginProcessor.getLoginID();
		if( loginId == null ) {
			// no login for this session
			// ... continue without user
			return;
		}
		String[] parts;
		// Splits on '/' or '\': "DOM\bob" gives domain "DOM" and user "bob", and "bob" gives only
		// the user. Three or more parts leave both unset.
		parts = splitPath( loginId, false );

		if( parts.length == 1 ) {

			userName = parts[0].length() > 0 ? parts[0] : null;
		} else if( parts.length == 2 ) {
			domain = parts[0].length() > 0 ? parts[0] : null;
			userName = parts[1].length() > 0 ? parts[1] : null;
		}
	}

	/**
	 * @return true if a username exists
	 */
	public boolean hasUserName() {
		return userName != null;
	}

	/**
	 * @return the login id of the current user
	 */
	public String getLoginId() {
		return loginId;
	}

	/**
	 * @return the user account id
	 */
	public GUID getUserAccountId() {
		return userAccountId;
	}

	/**
	 * @return true, if user directories are enabled
	 */
	public boolean isUserDirectoriesEnabled() {
		return userDirectoriesEnabled;
	}

	/**
	 * @return true, if the current user is an administrator
	 */
	public boolean isAdministrator() {
		return administrator;
	}

	/**
	 * @param path the split
	 * @param unexpectedRelative true, if a relative path should throw an exception
	 * @return the splitted path
	 */
	private String[] splitPath( String path, boolean unexpectedRelative ) {
		final Pattern PATH_SEPARATOR_PATTERN = Pattern.compile( "[/\\\\]" );

		PathSplitter splitter = new PathSplitter( path, PATH_SEPARATOR_PATTERN );

		if( unexpectedRelative && splitter.relative )
			throw new IllegalArgumentException( DrivePlugin.MSG_SERVER.getMsg( "error.IAE.path.relative", new Object[] { path } ) );

		return splitter.getPathParts();
	}

	private static class PathSplitter {

		private String[] parts;

		private int firstIndex = -1, lastIndex = -1;

		private boolean relative;

		/**
		 * parts keeps inner empty segments. firstIndex and lastIndex bound the non-blank ones and
		 * stay -1 when all parts are blank.
		 */
		PathSplitter( String value, Pattern pattern ) {
			value = value.trim();
			parts = pattern.split( value );

			// Find the occupied parts of the resulting array
			for( int i = 0; i < parts.length; i++ )
				if( parts[i].trim().length() != 0 ) {
					if( firstIndex == -1 )
						firstIndex = i;
					lastIndex = i;
				}

			// Determine whether the path is flagged as relative
			if( firstIndex > 0 || (firstIndex == 0 && parts[0].contains( ":" )) ) {
				relative = true;
			} else {
				// a value that consists of a single divider is also flagged
				relative = value.length() > 0 && pattern.matcher( value ).matches();
			}
		}

		/**
		 * Inner blank parts are counted: "a//b" gives ["a","","b"], so the size is 3.
		 */
		private int getSize() {
			int size = 0;

			if( lastIndex != -1 )
				size = lastIndex - firstIndex + 1;

			return size;
		}

		/**
		 * @return applicable pathParts
		 */
		private String[] getPathParts() {
			// Create resulting array
			int size = getSize();
			String[] result = new String[size];

			// Fill resulting array
			for( int i = 0; i < size; i++ ) {
				result[i] = parts[firstIndex + i];
			}

			return result;
		}

	}

}

package com.inet.drive.server.dashboard;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.mount.BrokenMountDriveEntry;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountUtils;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared, stateless helpers for the Drive dashboard widgets: value
 * formatting, byte-to-display unit conversion, lenient feature resolution,
 * top/other aggregation, a bounded-timeout mount status check, and
 * bounded widget option lookup.
 */
final class DriveWidgetUtils {

	/**
	 * A byte unit used to render storage values for the client.
	 *
	 * @param label display label, e.g. {@code "GB"}
	 * @param factor bytes per unit, e.g. {@code 1073741824} for GB
	 */
	record SizeUnit(@Nonnull String label, long factor) {
	}

	/**
	 * A named aggregate of bytes, e.g. within a top-N list tail.
	 *
	 * @param name display name of the aggregated bucket
	 * @param size the aggregated size in bytes
	 */
	record NamedSize(@Nonnull String name, long size) {
	}

	/**
	 * Diagnosis of a mount's connection state.
	 */
	enum MountStatusLevel {
		OK,
		ERROR,
		UNKNOWN
	}

	/**
	 * Result of a {@link #checkMountStatus(MountDescription, long)} run.
	 *
	 * @param level the {@link MountStatusLevel}
	 * @param message a short, human readable description of the outcome
	 */
	record MountStatus(@Nonnull MountStatusLevel level, @Nonnull String message) {}

	/**
	 * Formats a byte count into a human readable string, e.g. {@code 900 Byte},
	 * {@code 14 KB}, {@code 165.2 MB}. Byte values stay exact; the magnitude is
	 * chosen by the binary thresholds. Digits follow the user locale
	 * (e.g. a comma decimal separator for German).
	 *
	 * @param bytes the value in bytes
	 * @return the formatted string
	 */
	static @Nonnull String formatSize( long bytes ) {
		SizeUnit unit = unitFor( bytes );
		NumberFormat format = DecimalFormat.getInstance( ClientLocale.getThreadLocale() );
		// Byte values get no fraction digits and larger units up to two. With no minimum and no
		// grouping, 1536 gives "1.5 KB", 14336 gives "14 KB" and 1023 gives "1023 Byte" rather
		// than "1,023 Byte".
		format.setMaximumFractionDigits( unit.factor() == 1 ? 0 : 2 );
		format.setMinimumFractionDigits( 0 );
		format.setGroupingUsed( false );
		return format.format( (double) bytes / unit.factor() ) + ' ' + unit.label();
	}

	/**
	 * Converts a byte count to a value in the given unit, rounded to 2 decimal
	 * places.
	 *
	 * @param bytes the raw value in bytes
	 * @param unit the unit to render in
	 * @return the converted value
	 */
	static double toUnitValue( long bytes, @Nonnull SizeUnit unit ) {
		// For example, 1610612736 bytes in GB is 1.5, and 1 byte in MB rounds to 0.0.
		return Math.round( ( (double) bytes / unit.factor() ) * 100 ) / 100.0;
	}

	/**
	 * Picks the byte unit for a value: Byte below 1024, KB below 1024 KB, then MB,
	 * GB and TB (1024-based).
	 *
	 * @param bytes the byte count
	 * @return the unit to render in
	 */
	static @Nonnull SizeUnit unitFor( long bytes ) {
		// Negative counts are below 1024 and render as Byte. TB is the largest unit, so 2^50 bytes
		// show as 1024 TB.
		if( bytes < 1024 ) {
			return new SizeUnit( "Byte", 1 );
		}
		if( bytes < 1024L * 1024 ) {
			return new SizeUnit( "KB", 1024 );
		}
		if( bytes < 1024L * 1024 * 1024 ) {
			return new SizeUnit( "MB", 1024L * 1024 );
		}
		// The long literal keeps these products in long arithmetic; in int, 1024*1024*1024*1024
		// would overflow to 0.
		if( bytes < 1024L * 1024 * 1024 * 1024 ) {
			return new SizeUnit( "GB", 1024L * 1024 * 1024 );
		}
		return new SizeUnit( "TB", 1024L * 1024 * 1024 * 1024 );
	}

	/**
	 * Resolves an optional drive feature leniently. Anything thrown during the
	 * lookup is logged and swallowed, so a single odd entry cannot take down the
	 * whole widget.
	 *
	 * @param <T> the requested feature type
	 * @param entry the drive entry
	 * @param featureClass the feature class to resolve
	 * @return the feature instance, or {@code null} if it is absent or resolution failed
	 */
	static <T extends DriveFeature> @Nullable T resolveFeature( @Nonnull DriveEntry entry, @Nonnull Class<T> featureClass ) {
		// Only Exception is caught. A failure returns null just like an absent feature, so callers
		// cannot tell the two apart.
		try {
			return entry.getFeature( featureClass );
		} catch( Exception e ) {
			DrivePlugin.LOGGER.debug( "Drive dashboard widget: could not resolve feature "
					+ featureClass.getName() + " for " + entry.getID(), e );
			return null;
		}
	}

	/**
	 * Keeps the first {@code limit} entries and merges the remaining entries into
	 * one aggregated bucket named {@code otherName} appended at the end. If not
	 * more than {@code limit} entries exist, the input is returned unchanged. A
	 * non-positive {@code limit} disables the aggregation.
	 *
	 * @param sorted the entries, largest first
	 * @param limit the number of top entries to keep, or {@code <= 0} to keep all
	 * @param otherName the display name of the aggregated rest
	 * @return the list with at most {@code limit + 1} entries
	 */
	static @Nonnull List<@Nonnull NamedSize> limitEntries( @Nonnull List<@Nonnull NamedSize> sorted,
			int limit, @Nonnull String otherName ) {
		// When nothing is cut off, this returns the caller's own list, not a copy.
		if( limit <= 0 || sorted.size() <= limit ) {
			return sorted;
		}
		// The copy keeps the result independent of the input. For example, sizes 5, 4, 3, 2 with
		// limit 2 give 5, 4 and a bucket of 5. The order is taken as given and nothing is sorted
		// here.
		List<NamedSize> result = new ArrayList<>( sorted.subList( 0, limit ) );
		long otherSize = 0;
		for( int i = limit; i < sorted.size(); i++ ) {
			otherSize += sorted.get( i ).size();
		}
		result.add( new NamedSize( otherName, otherSize ) );
		return result;
	}

	/**
	 * Tells whether a system configuration key is a regular setting as opposed
	 * to the internal entries {@code PERSISTENCE_PROVIDER} and {@code sharing}.
	 *
	 * @param key the raw system configuration key
	 * @return {@code true} for a regular setting
	 */
	static boolean isDisplayableKey( @Nullable String key ) {
		return key != null
				&& !"PERSISTENCE_PROVIDER".equals( key )
				&& !"sharing".equals( key );
	}

	/**
	 * Shared daemon threads for the bounded mount status check, so an abandoned
	 * check can never block JVM shutdown.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool( new MountStatusThreadFactory() );

	/**
	 * Runs the mount status check in a privileged scope bounded by a hard timeout.
	 * On timeout the check is cancelled and {@link MountStatusLevel#UNKNOWN} is
	 * reported.
	 *
	 * @param description the mount to check
	 * @param timeoutMillis the time to wait before yielding {@link MountStatusLevel#UNKNOWN}
	 * @return the status result, never null
	 */
	static @Nonnull MountStatus checkMountStatus( @Nonnull MountDescription description, long timeoutMillis ) {
		Callable<MountStatus> check = () -> {
			// The privileged scope is opened and closed on the worker thread, so it covers only
			// this check.
			try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
				return resolveMountStatus( description );
			} catch( Exception e ) {
				return new MountStatus( MountStatusLevel.ERROR, MountUtils.getConnectionErrorMessage( e ) );
			}
		};
		Future<MountStatus> future = executor.submit( check );
		try {
			// A timeout of zero or less yields UNKNOWN unless the check has already finished.
			return future.get( timeoutMillis, TimeUnit.MILLISECONDS );
		} catch( InterruptedException e ) {
			// Restores the interrupt flag for the caller. The check is not cancelled on this path
			// and keeps running.
			Thread.currentThread().interrupt();
			return new MountStatus( MountStatusLevel.UNKNOWN,
					DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.mount.status.timeout" ) );
		} catch( ExecutionException e ) {
			// This branch is reached only for Errors, because the task turns every Exception into
			// a status itself.
			return new MountStatus( MountStatusLevel.ERROR, MountUtils.getConnectionErrorMessage( e ) );
		} catch( TimeoutException e ) {
			// cancel(true) only interrupts the worker; a check that ignores interrupts holds its
			// thread until it returns.
			future.cancel( true );
			return new MountStatus( MountStatusLevel.UNKNOWN,
					DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.mount.status.timeout" ) );
		}
	}

	/**
	 * Resolves the mount root and maps the outcome to a status.
	 *
	 * @param description the mount to check
	 * @return the status
	 */
	private static @Nonnull MountStatus resolveMountStatus( @Nonnull MountDescription description ) {
		DriveEntry root = description.resolve( null, "/" );
		if( root == null ) {
			return new MountStatus( MountStatusLevel.ERROR,
					DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.mount.status.noRoot" ) );
		}
		if( root instanceof BrokenMountDriveEntry brokenEntry ) {
			return new MountStatus( MountStatusLevel.ERROR,
					MountUtils.getConnectionErrorMessage( brokenEntry.getTh() ) );
		}
		// The result is ignored. An exception thrown here reaches the task's catch and is reported
		// as ERROR.
		root.hasFeature( Folder.class );
		return new MountStatus( MountStatusLevel.OK,
				DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.mount.status.ok" ) );
	}

	/**
	 * Rounds to 2 decimal places.
	 *
	 * @param value the value
	 * @return the rounded value
	 */
	static double roundTo2( double value ) {
		// For example, 1.234 becomes 1.23.
		return Math.round( value * 100 ) / 100.0;
	}

	/**
	 * Reads an integer option, falling back to the default if it is missing or
	 * non-numeric.
	 *
	 * @param options the widget's resolved options
	 * @param key the option key
	 * @param defaultValue returned when the option is missing or non-numeric
	 * @return the option value or {@code defaultValue}
	 */
	static int getIntOption( @Nonnull Map<String, Object> options, @Nonnull String key, int defaultValue ) {
		// Any Number counts, and intValue truncates, so 2.9 gives 2. A numeric string such as "10"
		// gives the default.
		return options.get( key ) instanceof Number number ? number.intValue() : defaultValue;
	}

	/**
	 * Reads a positive integer option, bounded to {@code max}. Missing,
	 * non-numeric or non-positive values fall back to {@code defaultValue}
	 * (kept as the configured default if it is ever larger than {@code max});
	 * explicit values are capped at {@code max}.
	 *
	 * @param options the widget's resolved options
	 * @param key the option key
	 * @param defaultValue returned when the option is missing, non-numeric or not positive
	 * @param max the upper bound for explicit values
	 * @return the option value, {@code defaultValue} or at most {@code max}
	 */
	static int getBoundedIntOption( @Nonnull Map<String, Object> options, @Nonnull String key,
			int defaultValue, int max ) {
		if( !(options.get( key ) instanceof Number number) ) {
			return defaultValue;
		}
		int value = number.intValue();
		// The default is returned uncapped. With default 10 and max 50, 0 or -3 give 10, 80 gives
		// 50 and 7 stays 7.
		return value <= 0 ? defaultValue : Math.min( value, max );
	}

	/**
	 * Resolves the display name of a user from their GUID. Falls back to the
	 * stored name when the user cannot be resolved, and to the GUID itself if
	 * no stored name is given.
	 *
	 * @param userId the user's GUID, may be null
	 * @param fallback the stored name used when the user is unknown
	 * @return the display name, never null
	 */
	static @Nonnull String resolveUserName( @Nullable GUID userId, @Nullable String fallback ) {
		if( userId == null ) {
			// With neither an id nor a fallback the result is the empty string.
			return fallback != null ? fallback : "";
		}
		try {
			UserAccount account = UserManager.getInstance().getUserAccount( userId );
			// An empty display name counts as unresolved and falls through to the fallback.
			if( account != null && !account.getDisplayName().isEmpty() ) {
				return account.getDisplayName();
			}
		} catch( RuntimeException e ) {
			DrivePlugin.LOGGER.debug( "Drive dashboard widget: could not resolve user " + userId, e );
		}
		return fallback != null ? fallback : userId.toString();
	}

	/**
	 * Creates the daemon threads for the mount status check.
	 */
	private static final class MountStatusThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread( @Nonnull Runnable r ) {
			Thread thread = new Thread( r, "DriveDashboardMountStatus" );
			thread.setDaemon( true );
			return thread;
		}
	}
}

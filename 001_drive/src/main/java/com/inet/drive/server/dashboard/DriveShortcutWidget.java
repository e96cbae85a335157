/*
 * Shows a dashboard shortcut to one Drive file or folder chosen in the widget settings. register
 * stores a registration per client widget (a settings copy, the current user account and the
 * candidate paths parsed from the chosen value) and subscribes to Drive events when the first
 * registration arrives; unregister drops it and unsubscribes once none remain. Drive events pass
 * through shouldRefresh, and refreshAll then hands each registration a loader to sendData. The
 * loader, loadData, resolves the first existing candidate path as the registering user and turns
 * the entry into a DriveShortcutData with open, download and thumbnail URLs, or into a status-only
 * record when nothing is configured or found.
 */
package com.inet.drive.server.dashboard;

import com.inet.annotations.JsonData;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.feature.Content;
import com.inet.drive.webgui.server.data.DriveGuiEntry;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIFileProperty;
import com.inet.lib.util.EncodingFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Dashboard widget that shows a shortcut to a configured Drive entry.
 */
public class DriveShortcutWidget implements DashboardWidget, DriveObserver
{

    /**
     * Scheme prefixes are matched case-insensitively; the text after them is URL-decoded into
     * extra candidate paths.
     */
    private static final String DRIVE_SCHEME = "drive:";
    private static final String REPO_SCHEME = "repo:";
    /**
     * Settings key where the file chooser stores the selected entry; register and loadData both
     * read the shortcut target from it.
     */
    private static final String ENTRY_FIELD = "drive.dashboard.widget.shortcut.entry";
    private static final String MESSAGE_PREFIX = "drive.dashboard.widget.shortcut.";
    private static final String TYPE_LABEL_PREFIX = MESSAGE_PREFIX + "type.";
    /**
     * STATUS_READY is set only by buildData; the empty and notFound statuses come from loadData
     * through DriveShortcutData.status.
     */
    private static final String STATUS_READY = "ready";
    private static final String STATUS_EMPTY = "empty";
    private static final String STATUS_NOT_FOUND = "notFound";

    /**
     * Registrations keyed by client and widget ID, guarded by synchronizing on the map itself; the
     * map going from empty to one entry and back controls the Drive observer subscription.
     */
    @Nonnull
    private final Map<ClientWidgetKey, WidgetRegistration> widgets = new HashMap<>();

    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "drive.dashboard.widget.shortcut";
    }

    @Override
    @Nonnull
    public String getCategory()
    {
        return DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.category");
    }

    @Override
    @Nonnull
    public String getDisplayName()
    {
        return DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.shortcut.title");
    }

    @Override
    @Nonnull
    public String getDescription()
    {
        return DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.shortcut.description");
    }

    @Override
    public URL getIcon()
    {
        return getClass().getResource("/com/inet/drive/server/dashboard/icons/drive.svg");
    }

    @Override
    public boolean isAvailable()
    {
        return SystemPermissionChecker.checkAccess(DrivePermission.DRIVE_PERMISSION);
    }

    @Nonnull
    @Override
    public String getRenderer( @Nonnull Map<String, Object> settings )
    {
        return "dashboard-widget-drive-shortcut";
    }

    @Override
    public void register( @Nonnull String clientId, @Nonnull DashboardWidgetDefinition widget )
    {
        ClientWidgetKey key = new ClientWidgetKey( clientId, widget.getID() );
        GUID accountId = UserManager.getInstance().getCurrentUserAccountID();
        // The settings are copied into a new map, and the account ID is captured now so that later
        // refreshes triggered by Drive events load data as this user rather than as whatever
        // thread delivers the event.
        WidgetRegistration registration = new WidgetRegistration( key, new HashMap<>( widget.getSettings() ), accountId,
                                                                  parseEntries( (String) widget.getSettings().get(
                                                                      ENTRY_FIELD ) ) );
        synchronized( widgets )
        {
            widgets.put( key, registration );
            // A size of one right after the put means the map was empty, so the observer is added
            // at that transition.
            if( widgets.size() == 1 )
            {
                Drive.getInstance().addObserver( this );
            }
        }
        // Reloads every registered widget, not only the one just added.
        refreshAll();
    }

    @Override
    public void unregister( @Nonnull String clientId, @Nonnull DashboardWidgetDefinition widget )
    {
        synchronized( widgets )
        {
            widgets.remove( new ClientWidgetKey( clientId, widget.getID() ) );
            // After the last registration is removed the widget stops observing Drive, and isValid
            // reports false from then on.
            if( widgets.isEmpty() )
            {
                Drive.getInstance().removeObserver( this );
            }
        }
    }

    @Override
    public boolean isValid()
    {
        synchronized( widgets )
        {
            return !widgets.isEmpty();
        }
    }

    @Override
    public <T> void changed( @Nonnull EventType<T> eventType, @Nonnull T object )
    {
        if( shouldRefresh( eventType, object ) )
        {
            refreshAll();
        }
    }

    @Nonnull
    @Override
    public UIBuilder getSettingsUI()
    {
        UIBuilder config = new UIBuilder( DrivePlugin.MSG_SERVER, MESSAGE_PREFIX );
        appendBaseSettings( config );
        // The chooser is limited to the "drive" location and allows both files and folders; the
        // chosen value lands under ENTRY_FIELD.
        config.group( "drive.dashboard.widget.shortcut.groupLabel",
                      DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.widget.shortcut.groupLabel" ) ).chooser()
            .file( ENTRY_FIELD, DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.widget.shortcut.entry" ), null, null,
                   null, List.of( "drive" ),
                   new UIFileProperty.Option[] { UIFileProperty.Option.files, UIFileProperty.Option.folders } );
        return config;
    }

    @Nonnull
    static DriveShortcutData loadData( @Nonnull Map<String, Object> settings, @Nullable GUID accountId )
    {
        List<String> paths = parseEntries( (String) settings.get( ENTRY_FIELD ) );
        // An empty or missing setting returns the empty status without any Drive lookup.
        if( paths.isEmpty() )
        {
            return DriveShortcutData.status( STATUS_EMPTY,
                                             DrivePlugin.MSG_SERVER.getMsg(
                                                 "drive.dashboard.widget.shortcut.error.noEntry" ) );
        }
        // Try-with-resources accepts a null resource and skips close for it, so without an account
        // ID the lookup runs in the caller's own user context.
        try (UserAccountScope ignored = accountId != null ? UserAccountScope.create( accountId ) : null)
        {
            DriveEntry entry = findExistingEntry( paths );
            if( entry == null || !entry.exists() )
            {
                return DriveShortcutData.status( STATUS_NOT_FOUND,
                                                 DrivePlugin.MSG_SERVER.getMsg(
                                                     "drive.dashboard.widget.shortcut.error.notFound" ) );
            }
            // buildData runs while the scope is still open, so its Drive calls act as the same
            // account.
            return buildData( entry, settings );
        }
    }

    @Nonnull
    static DriveShortcutData buildData( @Nonnull DriveEntry entry, @Nonnull Map<String, Object> settings )
    {
        String entryId = entry.getID();
        DriveGuiEntry.EntryType type = getEntryType( entry );
        boolean downloadable = canDownload( entry, type );
        // A last-modified value of 0 is reported as a null lastModified but still appears as 0 in
        // the thumbnail URL.
        long lastModified = getLastModifiedSafe( entry );
        // The open URL encodes the ID as a path segment and the others encode it as a query value;
        // for an ID with a space, "a b", the open URL ends in "a%20b" and the download URL in
        // "entry=a+b".
        return new DriveShortcutData( STATUS_READY, null, entryId, entry.getName(), type.name(), entry.getPath(),
                                      lastModified > 0L ? Long.valueOf( lastModified ) : null,
                                      "drive/entry/" + encodeForPath( entryId ),
                                      downloadable ? "drive/?method=drive.download&entry=" + urlEncode( entryId )
                                          : null,
                                      "drive/?method=drive.getthumbnail&entryid=" + urlEncode( entryId )
                                          + "&entryname=" + urlEncode( entry.getName() ) + "&lastmodified="
                                          + lastModified + "&large=false",
                                      DrivePlugin.MSG_SERVER.getMsg(
                                          "drive.dashboard.widget.shortcut.action.open.label" ),
                                      DrivePlugin.MSG_SERVER.getMsg(
                                          "drive.dashboard.widget.shortcut.action.download.label" ),
                                      DrivePlugin.MSG_SERVER.getMsg( TYPE_LABEL_PREFIX + type.name().toLowerCase(
                                          Locale.ROOT ) ) );
    }

    @Nonnull
    static String resolveEntryPath( @Nullable String value )
    {
        List<String> paths = parseEntries( value );
        if( paths.isEmpty() )
        {
            return "";
        }
        // For a scheme-prefixed value the list is the raw value followed by its decoded remainder,
        // so index 1 is the path without the scheme; a value without a scheme, or whose remainder
        // decoded to nothing, yields the raw value.
        return value != null && hasScheme( value.trim() ) && paths.size() > 1 ? paths.get( 1 ) : paths.get( 0 );
    }

    @Nonnull
    static List<String> parseEntries( @Nullable String value )
    {
        if( value == null )
        {
            return List.of();
        }
        String raw = value.trim();
        if( raw.isEmpty() )
        {
            return List.of();
        }

        // Insertion order matters because findExistingEntry tries candidates in this order, raw
        // value first; the set also drops a repeated candidate.
        Set<String> paths = new LinkedHashSet<>();
        paths.add( raw );
        if( startsWithIgnoreCase( raw, DRIVE_SCHEME ) )
        {
            addDecodedPath( paths, raw.substring( DRIVE_SCHEME.length() ).trim() );
        }
        else if( startsWithIgnoreCase( raw, REPO_SCHEME ) )
        {
            addDecodedPath( paths, raw.substring( REPO_SCHEME.length() ).trim() );
        }
        return new ArrayList<>( paths );
    }

    private void refreshAll()
    {
        List<WidgetRegistration> currentWidgets;
        synchronized( widgets )
        {
            // Only the snapshot is taken under the lock, so the slower loading below runs without
            // blocking register or unregister.
            currentWidgets = new ArrayList<>( widgets.values() );
        }
        for( WidgetRegistration widget : currentWidgets )
        {
            // Each loader closes over its own registration, so every widget loads with its own
            // settings and account.
            sendData( widget.key(), () -> loadData( widget.settings(), widget.accountId() ) );
        }
    }

    private <T> boolean shouldRefresh( @Nonnull EventType<T> eventType, @Nonnull T object )
    {
        // Event types missing from the entry-event list, LOCK among them, never trigger a refresh.
        if( !isEntryEvent( eventType ) )
        {
            return false;
        }
        Set<String> entryIds = collectEntryIds( eventType, object );
        synchronized( widgets )
        {
            // Structural events and events whose payload yielded no ID refresh everything; only
            // CONTENT_CHANGE and THUMBNAIL reach the per-widget match of event IDs against the
            // stored candidate strings.
            return !widgets.isEmpty() && (isStructuralEvent( eventType ) || entryIds.isEmpty()
                || widgets.values().stream().anyMatch( widget -> widget.matchesAny( entryIds ) ));
        }
    }

    private static <T> boolean isEntryEvent( @Nonnull EventType<T> eventType )
    {
        return eventType == EventType.CREATED || eventType == EventType.CONTENT_CHANGE
            || eventType == EventType.REMOVED || eventType == EventType.MODIFIED || eventType == EventType.MOVE
            || eventType == EventType.THUMBNAIL || eventType == EventType.PERMISSION;
    }

    private static <T> boolean isStructuralEvent( @Nonnull EventType<T> eventType )
    {
        return eventType == EventType.CREATED || eventType == EventType.REMOVED || eventType == EventType.MODIFIED
            || eventType == EventType.MOVE || eventType == EventType.PERMISSION;
    }

    @Nonnull
    private static <T> Set<String> collectEntryIds( @Nonnull EventType<T> eventType, @Nonnull T object )
    {
        // Each branch needs both the event type and the matching payload type; a mismatched
        // payload leaves the set empty, which shouldRefresh treats as a reason to refresh.
        Set<String> entryIds = new HashSet<>();
        if( (eventType == EventType.CREATED || eventType == EventType.CONTENT_CHANGE || eventType == EventType.LOCK
            || eventType == EventType.PERMISSION) && object instanceof DriveEntry entry )
        {
            entryIds.add( entry.getID() );
        }
        else if( eventType == EventType.REMOVED && object instanceof EventType.RemoveEvent removeEvent )
        {
            entryIds.add( removeEvent.getId() );
        }
        else if( eventType == EventType.MODIFIED && object instanceof EventType.MetaDataChange metaDataChange )
        {
            entryIds.add( metaDataChange.getID() );
        }
        else if( eventType == EventType.THUMBNAIL && object instanceof EventType.ThumbnailEvent thumbnailEvent )
        {
            entryIds.add( thumbnailEvent.getEntry().getID() );
        }
        else if( eventType == EventType.MOVE && object instanceof EventType.MoveEvent moveEvent )
        {
            entryIds.add( moveEvent.getEntryID() );
        }
        return entryIds;
    }

    @Nullable
    private static DriveEntry findExistingEntry( @Nonnull List<String> paths )
    {
        Drive drive = Drive.getInstance();
        for( String path : paths )
        {
            // Candidates are tried in order and the first existing one wins; for "drive:docs" the
            // raw string is resolved before the decoded "docs" and "/docs".
            DriveEntry entry = drive.resolve( path );
            if( entry != null && entry.exists() )
            {
                return entry;
            }
        }
        return null;
    }

    private static DriveGuiEntry.EntryType getEntryType( @Nonnull DriveEntry entry )
    {
        try
        {
            return DriveGuiEntry.EntryType.fromEntry( entry );
        }
        catch( RuntimeException e )
        {
            // A failed type lookup is logged at debug level and falls back to CONTENT, which
            // canDownload then always treats as downloadable.
            DrivePlugin.LOGGER.debug( e );
            return DriveGuiEntry.EntryType.CONTENT;
        }
    }

    private static boolean canDownload( @Nonnull DriveEntry entry, DriveGuiEntry.EntryType type )
    {
        // CONTENT entries skip the feature lookup; other types are downloadable only with the
        // Content feature, and an I/O error there suppresses the download URL.
        if( type == DriveGuiEntry.EntryType.CONTENT )
        {
            return true;
        }
        try
        {
            return entry.hasFeature( Content.class );
        }
        catch( DriveIOException e )
        {
            DrivePlugin.LOGGER.debug( e );
            return false;
        }
    }

    private static long getLastModifiedSafe( @Nonnull DriveEntry entry )
    {
        try
        {
            return entry.getLastModified();
        }
        catch( DriveIOException e )
        {
            DrivePlugin.LOGGER.debug( e );
            // Zero stands for an unknown time; buildData maps it to a null lastModified.
            return 0L;
        }
    }

    private static boolean hasScheme( @Nonnull String value )
    {
        return startsWithIgnoreCase( value, DRIVE_SCHEME ) || startsWithIgnoreCase( value, REPO_SCHEME );
    }

    private static boolean startsWithIgnoreCase( @Nonnull String value, @Nonnull String prefix )
    {
        // Compares only the first prefix.length() characters ignoring case, and returns false when
        // the value is shorter than the prefix.
        return value.regionMatches( true, 0, prefix, 0, prefix.length() );
    }

    private static void addDecodedPath( @Nonnull Set<String> paths, @Nonnull String encodedPath )
    {
        // A scheme with nothing after it adds no candidate, leaving only the raw value in the
        // list.
        if( encodedPath.isEmpty() )
        {
            return;
        }
        String decodedPath = EncodingFunctions.decodeUrlPath( encodedPath );
        if( decodedPath == null || decodedPath.isBlank() )
        {
            return;
        }
        paths.add( decodedPath );
        if( !decodedPath.startsWith( "/" ) )
        {
            // A relative decoded path also gets a slash-prefixed variant, so both "docs" and
            // "/docs" are tried.
            paths.add( "/" + decodedPath );
        }
    }

    @Nonnull
    private static String encodeForPath( @Nonnull String value )
    {
        // URLEncoder encodes a space as "+", which does not mean a space inside a URL path, so it
        // is rewritten to %20 for the path segment.
        return urlEncode( value ).replace( "+", "%20" );
    }

    @Nonnull
    private static String urlEncode( @Nonnull String value )
    {
        return URLEncoder.encode( value, StandardCharsets.UTF_8 );
    }

    /**
     * Per-widget state captured at registration; entryPaths holds the parsed candidate strings
     * that matchesAny compares against event entry IDs.
     */
    private record WidgetRegistration(
            @Nonnull ClientWidgetKey key,
            @Nonnull Map<String, Object> settings,
            @Nullable GUID accountId,
            @Nonnull List<String> entryPaths)
    {
        private boolean matchesAny( @Nonnull Set<String> entryIds )
        {
            return entryPaths.stream().anyMatch( entryIds::contains );
        }
    }

    /**
     * Result of loadData for one widget: either a ready entry with URLs and localized labels, or a
     * status with a message and every other field null.
     */
    @JsonData
    public record DriveShortcutData(
            @Nonnull String status,
            @Nullable String message,
            @Nullable String id,
            @Nullable String name,
            @Nullable String type,
            @Nullable String path,
            @Nullable Long lastModified,
            @Nullable String openUrl,
            @Nullable String downloadUrl,
            @Nullable String thumbnailUrl,
            @Nullable String openLabel,
            @Nullable String downloadLabel,
            @Nullable String typeLabel)
    {
        @Nonnull
        static DriveShortcutData status( @Nonnull String status, @Nonnull String message )
        {
            // Only status and message are set; the entry fields, URLs and labels stay null for the
            // empty and notFound cases.
            return new DriveShortcutData( status, message, null, null, null, null, null, null, null, null, null, null,
                                          null );
        }
    }
}

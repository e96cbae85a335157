package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.mount.BrokenMountDriveEntry;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.DriveGuiEntry.EntryType;
import com.inet.drive.webgui.server.model.CachedDriveEntry;
import com.inet.drive.webgui.server.model.EntryField;
import com.inet.drive.webgui.server.utils.DriveEntryHelper;
import com.inet.drive.webgui.server.utils.EntryLabels;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The data used to fill the folder list
 */
@JsonData
public class FolderListData
{
    /**
     * Cache for the comparator for sorting
     */
    private static final ConcurrentHashMap<Locale, LocaleNameComparator> NAME_SORTERS = new ConcurrentHashMap<>();

    /**
     * The parent folder of the folder info
     */
    private String parentID;

    /**
     * path to the parent folder
     */
    private List<DriveGuiEntry> path;

    /**
     * Children of the parent folder
     */
    private List<DriveGuiEntry> folders;

    /**
     * If the current dir is one of the roots, this are all the roots
     */
    private List<DriveGuiEntry> roots;

    /**
     * If there is an error, it is displayed
     */
    private String errorMessage;

    /**
     * @param path to the latest folder
     * @param id folder to read
     * @param folders folder in this folder
     */
    public FolderListData( String id, List<DriveGuiEntry> path, List<DriveGuiEntry> folders )
    {
        // errorMessage and roots stay null here; roots is set later only when root data is
        // requested.
        this.parentID = id;
        this.path = path;
        this.folders = folders;
    }

    /**
     * @param errorMessage if the folder can not be build
     * @param id of broken folder
     */
    public FolderListData( String errorMessage, String id )
    {
        // Empty lists instead of null, so toString and serialization of an error result still see
        // lists.
        this.parentID = id;
        this.errorMessage = errorMessage;
        this.path = new ArrayList<>();
        this.folders = new ArrayList<>();
    }

    /**
     * @param roots the roots to set
     */
    public void setRoots( @Nullable List<DriveGuiEntry> roots )
    {
        this.roots = roots;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull
    String toString()
    {
        if( errorMessage != null )
        {
            return "ERROR: " + errorMessage;
        }
        return "Folder " + parentID + ": " + folders.size() + " children" + (roots != null ? roots.size() + " roots"
                                                                                         : "");
    }

    /**
     * @param folder to create the data from
     * @param id to use if not successple
     * @param addRootData folder list data needs the roots only for some usecases
     * @param showShares create also the shares
     * @return the data for the folder list
     */
    public static FolderListData buildFromFolder( final DriveEntry folder, String id, boolean addRootData,
                                                  boolean showShares )
    {
        // Broken mounts, null entries and entries that do not exist all get the same "not
        // accessible" message. The null check comes before exists() is called.
        if( folder instanceof BrokenMountDriveEntry )
        {
            return new FolderListData( DrivePlugin.MSG_SERVER.getMsg( "drive.error.notaccessible" ), id );
        }
        if( folder == null || !folder.exists() )
        {
            return new FolderListData( DrivePlugin.MSG_SERVER.getMsg( "drive.error.notaccessible" ), id );
        }
        if( !folder.hasFeature( Folder.class ) )
        {
            return new FolderListData( DrivePlugin.MSG_SERVER.getMsg( "drive.error.notAFolder" ), id );
        }

        // Fetched once and reused for every path element and every root.
        List<EntryField> cachedEntryFields = ServerPluginManager.getInstance().get( EntryField.class );

        // fill the path to the folder. The last element is the target folder
        LinkedList<DriveGuiEntry> path1 = new LinkedList<>();
        // Walking up via getParent yields the nearest ancestor first. addFirst reverses this, e.g.
        // target c under b under a gives [a, b, c].
        path1.add( toGuiEntry( folder, true, cachedEntryFields ) );
        DriveEntry lastEntryInPath = folder.getParent();
        while( lastEntryInPath != null )
        {
            path1.addFirst( toGuiEntry( lastEntryInPath, true, cachedEntryFields ) );
            lastEntryInPath = lastEntryInPath.getParent();
        }

        // fill the data with all children
        @Nonnull
        List<DriveGuiEntry> children = new ArrayList<>();
        for( DriveEntry child : folder.executeFeatureNN( Folder.class, f -> f.getChildren(), () -> new ArrayList<DriveEntry>() ) )
        {
            // If showShares is false, children whose ID starts with "s_" are left out.
            if( !showShares && child.getID().startsWith( "s_" ) )
            {
                continue;
            }
            String name = EntryLabels.getEntryLabel( child );
            try
            {
                // Only folders are listed. Only MountStorageException is caught, giving a
                // MOUNT_ERROR entry; any other exception leaves the method.
                if( child.hasFeature( Folder.class ) )
                {
                    EntryType type = EntryType.fromEntry( child );
                    DriveGuiEntry childEntry = new DriveGuiEntry( name, child.getID(), "", type, -1, -1 );
                    if( type == EntryType.MOUNT )
                    {
                        String mountKey = DriveEntryHelper.getMountKey( child );
                        if( mountKey != null )
                        {
                            childEntry.setMimeKey( mountKey );
                        }
                    }
                    // Each child is marked writable only if the current permission checker grants
                    // EDITOR on its ID.
                    childEntry.setWritable( DriveHolder.getDrive()
                                                       .getPermissionChecker()
                                                       .hasPermission( child.getID(), false, "EDITOR" ) );
                    children.add( childEntry );
                }
            }
            catch( MountManager.MountStorageException e )
            {
                // the mount failed to load, this should be reported.
                children.add( new DriveGuiEntry( name, child.getID(), "", EntryType.MOUNT_ERROR, -1, -1 ) );
            }
        }

        // One comparator per client locale, created on first use and shared by later requests.
        LocaleNameComparator comparator = NAME_SORTERS.computeIfAbsent( ClientLocale.getThreadLocale(),
                                                                        l -> new LocaleNameComparator( l ) );
        Collections.sort( children, comparator );
        // The result uses the folder's own ID; the id argument is used only in the error results.
        FolderListData fd = new FolderListData( folder.getID(), path1, children );

        if( addRootData )
        {
            // add all the roots for example if a file is moved and the target can be placed in two distinct roots
            @Nonnull
            List<DriveGuiEntry> guiRoots = new ArrayList<>();
            @Nonnull
            Map<Drive.ROOT_TYPES, List<DriveEntry>> roots = Drive.getInstance().getRoots();
            for( Drive.ROOT_TYPES type : Drive.ROOT_TYPES.values() )
            {
                List<DriveEntry> nodes = roots.get( type );
                // SHARED roots are skipped unless showShares is set. Roots use the same comparator
                // as the children.
                if( nodes != null && !nodes.isEmpty() && (showShares || type != Drive.ROOT_TYPES.SHARED) )
                {
                    for( DriveEntry rootNode : nodes )
                    {
                        // path is false here, so roots are never passed through replaceRoot.
                        guiRoots.add( toGuiEntry( rootNode, false, cachedEntryFields ) );
                    }
                }
            }
            Collections.sort( guiRoots, comparator );
            fd.setRoots( guiRoots );
        }

        return fd;
    }

    /**
     * copy the drive entry to a gui entry.
     *
     * @param e the drive entry
     * @param path true, if the entry is part of the path
     * @param fields to use for creating the cached entry
     * @return the gui entry
     */
    private static @Nonnull DriveGuiEntry toGuiEntry( @Nonnull DriveEntry e, boolean path,
                                                      @Nullable List<EntryField> fields )
    {
        boolean sharedEntry = e.getMetaData( MetaData.PARENT_ID ) != null;
        if( !sharedEntry && path )
        {
            // sharedEntry is false here, so the null branch of replaceRoot is never reached from
            // this call.
            e = replaceRoot( e );
        }
        CachedDriveEntry cached = new CachedDriveEntry( e, fields, false );
        @Nonnull
        DriveGuiEntry result = cached.toGuiEntry();
        // Mount entries always get a mime key: the mount key, or else the upper-case "MOUNT"
        // (unlike the lower-case keys in DriveTree).
        if( cached.getType() == EntryType.MOUNT )
        {
            String mountKey = DriveEntryHelper.getMountKey( e );
            if( mountKey != null )
            {
                result.setMimeKey( mountKey );
            }
            else
            {
                result.setMimeKey( EntryType.MOUNT.name() );
            }
        }
        return result;
    }

    /**
     * When a shared folder is the path, we need to return the path to the shared folder and not to the relative
     * directory.
     *
     * @param e the entry to replace
     * @return the new entry
     */
    private static @Nullable DriveEntry replaceRoot( @Nonnull DriveEntry e )
    {
        if( e.getMetaData( MetaData.PARENT_ID ) != null )
        {
            return null;
        }

        String path = e.getID();

        Map<Drive.ROOT_TYPES, List<DriveEntry>> roots = DriveHolder.getDrive().getRoots();
        // The first root whose ID is a prefix of the entry's ID wins, e.g. root "R" replaces entry
        // "R/x". Among overlapping root IDs, the map's iteration order decides.
        for( Iterator<Map.Entry<Drive.ROOT_TYPES, List<DriveEntry>>> it = roots.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<Drive.ROOT_TYPES, List<DriveEntry>> rootEntry = it.next();
            List<DriveEntry> rootsOfMount = rootEntry.getValue();
            for( DriveEntry root : rootsOfMount )
            {
                if( path.startsWith( root.getID() ) )
                {
                    return root;
                }
            }
        }

        // No root ID is a prefix, so the entry is returned unchanged.
        return e;

    }

    /**
     * Sorts the entries by type priority, locale-aware name and id
     */
    private static class LocaleNameComparator implements Comparator<DriveGuiEntry>
    {

        private Collator collator;

        public LocaleNameComparator( Locale locale )
        {
            collator = Collator.getInstance( locale );
            // PRIMARY strength ignores case and accent differences, so "a", "A" and "á" compare
            // equal and fall through to the ID.
            collator.setStrength( Collator.PRIMARY );
        }

        public int compareEntries( @Nonnull DriveGuiEntry ge1, @Nonnull DriveGuiEntry ge2 )
        {
            int diff = Integer.compare( ge1.getType().getActionPriority(), ge2.getType().getActionPriority() );
            if( diff != 0 )
            {
                return diff;
            }
            diff = collator.compare( ge1.getName(), ge2.getName() );
            if( diff != 0 )
            {
                return diff;
            }
            // The ID makes the order total for names the collator treats as equal.
            return ge1.getId().compareTo( ge2.getId() );
        }

        @Override
        public int compare( @Nonnull DriveGuiEntry ge1, @Nonnull DriveGuiEntry ge2 )
        {
            return compareEntries( ge1, ge2 );
        }

    }
}

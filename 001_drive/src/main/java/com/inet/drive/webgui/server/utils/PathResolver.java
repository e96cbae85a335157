package com.inet.drive.webgui.server.utils;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.DriveOperationConflictException.RESOLUTION;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.webgui.pluginapi.ResolveRenameHandler;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The PathResolver can resolve the entries for a list of paths and check them for conflicts.
 */
public class PathResolver
{

    /**
     * Structure the renamed entries to track existing entries with conflicts with not alternative entry actions.
     * 
     * The key is the entry id of the originally entry and the value is the entry id of the newly added entry.
     */
    public static class RenameMap extends HashMap<String, String>
    {

    }

    /**
     * Contain all data, which can be used later-on to map the paths to DriveEntries.
     */
    private class PathNode
    {
        private String name;

        /**
         * Cache of resolved names on this level. Paths sharing a prefix reuse the same nodes and
         * do not query the drive again.
         */
        private Map<String, PathNode> children;

        /** The corresponding entry to the name on the path on this level, or null if it will be just added later. */
        private DriveEntry entry;

        /**
         * used to identify if the node is virtual and has no drive entry.
         */
        private boolean virtual = false;

        /**
         * The resolution for this path. It is inherited from the parent node if set there, else it is looked up by
         * the entry id.
         */
        private RESOLUTION resolution;

        /**
         * Create a structure for different paths with common subnodes.
         * 
         * @param entry the first entry for the path structure
         * @param name name of the path
         * @param parent the parent node to inherit the resolution from, or null
         */
        public PathNode(
                @Nonnull DriveEntry entry,
                @Nonnull String name,
                @Nullable PathNode parent )
        {
            // Once a node on a path has a resolution, every descendant inherits it. Until then
            // each node looks up its own entry id in the resolutions map.
            this.children = new HashMap<>();
            this.entry = entry;
            this.name = name;
            if( parent != null && parent.resolution != null )
            {
                // inherit the resolution from top node
                this.resolution = parent.resolution;
            }
            else
            {
                this.resolution = resolutions.get( entry.getID() );
            }
        }

        /**
         * Create a virtual, not existing folder
         * 
         * @param name the name of the new folder
         */
        public PathNode( @Nonnull String name )
        {
            // Virtual nodes have no entry and no resolution. They stand for folders that do not
            // exist yet or that get a new name.
            this.children = new HashMap<>();
            this.name = name;
            this.virtual = true;
        }

        /**
         * Resolve and create if needed virtual children for this folder by name.
         * 
         * @param name of the subpath
         * @return existing or created virtual tree node
         * @throws DriveOperationConflictException when path is not resolvable
         */
        public @Nonnull PathNode resolveChild( @Nonnull String name ) throws DriveOperationConflictException
        {
            // Check-only variant: nothing is created and renameMap is not changed. Cached nodes
            // are either virtual or existing writable folders.
            PathNode virtualNode = children.get( name );
            if( virtualNode != null )
            {
                // get from cache
                return virtualNode;
            }
            // Nothing can exist below a folder that is still to be created, so every descendant of
            // a virtual node is virtual and conflict-free.
            if( virtual )
            {
                // virtual node -> can not find anything 
                virtualNode = new PathNode( name );
                children.put( name, virtualNode );
                return virtualNode;
            }
            // find the entry with same name
            DriveEntry child = DriveEntryHelper.findChildByName( entry.getFeature( Folder.class ), name );
            if( child != null )
            {
                // entry already renamed
                String renamedId = renameMap.get( child.getID() );
                // A child replaced by an earlier rename is swapped for its renamed entry, so the
                // checks below apply to that entry.
                if( renamedId != null )
                {
                    child = DriveHolder.getDrive().resolve( renamedId );
                }
            }
            // A child that only privileged access can see is always reported as a conflict here,
            // whatever resolution is stored for it.
            if( child == null )
            {
                // does not exist for the current user
                // check if it is only hidden by missing permissions
                try( UserAccountScope scope = UserAccountScope.createPrivileged() )
                {
                    child = DriveEntryHelper.findChildByName( entry.getFeature( Folder.class ), name );
                }
                if( child != null )
                {
                    CONFLICT conflict = child.hasFeature( Folder.class ) ? CONFLICT.alreadyExistsFolder : CONFLICT.alreadyExists;
                    throw DriveOperationConflictException.createSingleConflictException(
                            false,
                            new SingleEntryConflict(
                                    child.getID(),
                                    conflict ) );
                }

                // Creating a new folder requires EDITOR on this folder.
                boolean write = DriveHolder.getDrive().getPermissionChecker().hasPermission( entry.getID(), false, "EDITOR" );
                if( !write )
                {
                    // parent folder has no write permission -> not allowed to create
                    throw DriveOperationConflictException.createSingleConflictException(
                            false,
                            new SingleEntryConflict(
                                    entry.getID(),
                                    CONFLICT.writeProtected ) );
                }

                virtualNode = new PathNode( name );
                children.put( name, virtualNode );
            }
            else
            {
                // inspect the content entry
                RESOLUTION currentResolution = resolutions.get( child.getID() );
                // Here the resolution is looked up by the child id. A non-folder, or a folder
                // without EDITOR, lets the path continue only with rename, as a virtual node with
                // a new unique name. That node stays keyed by the original name.
                if( !child.hasFeature( Folder.class ) )
                {
                    // not supported for resolve
                    if( currentResolution != RESOLUTION.rename )
                    {
                        throw DriveOperationConflictException.createSingleConflictException(
                                false,
                                new SingleEntryConflict(
                                        child.getID(),
                                        CONFLICT.format ) );
                    }
                    // rename the child and add a virtual child element with the new name
                    virtualNode = new PathNode( ResolveRenameHandler.getRenameName( name, entry ) );
                }
                else
                {
                    // folder -> check write access
                    boolean write = DriveHolder.getDrive().getPermissionChecker().hasPermission( child.getID(), false, "EDITOR" );
                    if( !write )
                    {
                        // element has no write permission -> not allowed to write
                        if( currentResolution != RESOLUTION.rename )
                        {
                            throw DriveOperationConflictException.createSingleConflictException(
                                    false,
                                    new SingleEntryConflict(
                                            child.getID(),
                                            CONFLICT.writeProtected ) );
                        }
                        // rename the child and add a virtual child element with the new name
                        virtualNode = new PathNode( ResolveRenameHandler.getRenameName( name, entry ) );
                    }
                    else
                    {

                        // existing writable folder
                        virtualNode = new PathNode( child, name, this );
                    }
                }
                children.put( name, virtualNode );
            }
            return virtualNode;
        }

        /**
         * Get the existing or create the virtual or real children for the path.
         * 
         * @param name of the child entry
         * @return the created node for the path.
         * @throws DriveOperationConflictException if conflict occur during the resolution.
         */
        public @Nullable PathNode resolveOrCreateChild( @Nonnull String name ) throws DriveOperationConflictException
        {
            // Virtual nodes cached by an earlier check have no entry and are rebuilt here with a
            // real one. Only nodes with an entry are reused.
            PathNode virtualNode = children.get( name );
            if( virtualNode != null && virtualNode.entry != null )
            {
                // get from cache
                return virtualNode;
            }

            // check if the child has a conflict
            DriveEntry child = DriveEntryHelper.findChildByName( entry.getFeature( Folder.class ), name );
            // Not visible to the current user: either hidden by permissions or missing. A missing
            // folder is created under the requested name.
            if( child == null )
            {
                // the element may only be hidden by missing permissions
                try( UserAccountScope scope = UserAccountScope.createPrivileged() )
                {
                    child = DriveEntryHelper.findChildByName( entry.getFeature( Folder.class ), name );
                }
                if( child != null )
                {
                    // entry already renamed
                    String renamedId = renameMap.get( child.getID() );
                    // A hidden entry renamed earlier maps to its renamed folder, so that folder is
                    // reused.
                    if( renamedId != null )
                    {
                        child = DriveHolder.getDrive().resolve( renamedId );
                    }
                    else
                    {
                        // Decisions for a hidden entry use this node's resolution, inherited or
                        // looked up for this folder, not one looked up by the child id.
                        if( resolution == RESOLUTION.skip )
                        {
                            // do not create anything 
                            return null;
                        }
                        // For a hidden entry, overwrite acts like rename: the hidden entry is left
                        // untouched and a new folder with a unique name is created.
                        if( resolution != RESOLUTION.rename && resolution != RESOLUTION.overwrite )
                        {
                            // inform about the conflict
                            CONFLICT conflict = child.hasFeature( Folder.class ) ? CONFLICT.alreadyExistsFolder : CONFLICT.alreadyExists;
                            throw DriveOperationConflictException.createSingleConflictException(
                                    false,
                                    new SingleEntryConflict(
                                            child.getID(),
                                            conflict ) );
                        }
                        // create a new folder with a unique name instead of the existing entry
                        String old = child.getID();
                        child = entry.getFeature( Folder.class ).createChild( ResolveRenameHandler.getRenameName( name, entry ) );
                        // Recording old id to new id lets later paths, and later resolvers sharing
                        // this map, reuse the renamed folder instead of creating another one.
                        renameMap.put( old, child.getID() );
                    }
                }
                else
                {
                    // does not exist
                    // try to create
                    child = entry.getFeature( Folder.class ).createChild( name );
                }
            }
            else
            {
                // check if child is used in rename map
                String renamedId = renameMap.get( child.getID() );
                // After this mapping, oldEntryId below is the id of the renamed folder, not of the
                // original entry.
                if( renamedId != null )
                {
                    child = DriveHolder.getDrive().resolve( renamedId );
                }

                // read access is allowed, check if a problem occur
                String oldEntryId = child.getID();
                RESOLUTION currentResolution = resolutions.getOrDefault( oldEntryId, resolution );
                // A non-folder, or a folder without EDITOR, is only passed with rename, which
                // creates a folder with a unique name beside it. Skip and overwrite end in a
                // conflict here.
                if( !child.hasFeature( Folder.class ) )
                {
                    // not supported for resolve

                    // create a folder with a new unique name instead
                    if( currentResolution != RESOLUTION.rename )
                    {
                        throw DriveOperationConflictException.createSingleConflictException(
                                false,
                                new SingleEntryConflict(
                                        child.getID(),
                                        CONFLICT.format ) );
                    }

                    child = entry.getFeature( Folder.class ).createChild( ResolveRenameHandler.getRenameName( name, entry ) );
                    // add in map for the new name               
                    renameMap.put( oldEntryId, child.getID() );
                }
                else
                {
                    // folder -> check write access
                    boolean write = DriveHolder.getDrive().getPermissionChecker().hasPermission( child.getID(), false, "EDITOR" );
                    if( !write )
                    {
                        // element has no write permission -> not allowed to write

                        // create a folder with a new unique name instead
                        if( currentResolution != RESOLUTION.rename )
                        {
                            throw DriveOperationConflictException.createSingleConflictException(
                                    false,
                                    new SingleEntryConflict(
                                            child.getID(),
                                            CONFLICT.writeProtected ) );
                        }

                        child = entry.getFeature( Folder.class ).createChild( ResolveRenameHandler.getRenameName( name, entry ) );
                        // add in map for the new name
                        renameMap.put( oldEntryId, child.getID() );
                    }
                    // else the folder can be used
                }
            }
            // The new node inherits this node's resolution if it has one.
            virtualNode = new PathNode( child, name, this );
            children.put( name, virtualNode );
            return virtualNode;
        }
    }

    /**
     * Contains resolved information about a path. 
     */
    public static class ResolvedPath
    {
        /** the resolved entry. This entry will be an existing entry in the drive or a newly created entry. */
        private DriveEntry entry;

        /**
         * The resolution for the path with preference to the complete path.
         */
        private RESOLUTION resolution;

        /**
         * 
         * @param entry the resolved entry. This entry will be an existing entry in the drive or a newly created entry.
         * @param resolution The resolution for the path with preference to the complete path.
         */
        private ResolvedPath( @Nonnull DriveEntry entry, @Nullable RESOLUTION resolution )
        {
            this.entry = entry;
            this.resolution = resolution;
        }

        /**
         * Get the entry for the path. The entry is a new or existing folder in the drive.
         * 
         * @return the entry which can be target for a creation
         */
        public @Nonnull DriveEntry getEntry()
        {
            return entry;
        }

        /**
         * The resolution for the path with preference to the complete path.
         * 
         * @return the result of the resolution
         */
        public @Nullable RESOLUTION getResolution()
        {
            return resolution;
        }
    }

    /**
     * The root node of all paths.
     */
    private PathNode root;

    /**
     * The resolutions by entry id.
     */
    private Map<String, RESOLUTION> resolutions;

    /**
     * The current renamed entries in the structure. Could be cached between resolution operation.
     */
    private RenameMap renameMap;

    /**
     * Create a new PathResolver.
     * 
     * @param root for all paths and represents the start of all paths
     * @param resolutions a map with existing resolutions
     * @param renameMap the already renamed entries, or null
     */
    public PathResolver( @Nonnull DriveEntry root, @Nullable Map<String, RESOLUTION> resolutions, @Nullable RenameMap renameMap )
    {
        // Without resolutions no rename, skip or overwrite applies, so every detected conflict is
        // thrown.
        this.resolutions = resolutions != null ? resolutions : new HashMap<>();
        // The root node takes its resolution from the map by the root id; if set, it applies to
        // all paths.
        this.root = new PathNode( root, root.getName(), null );
        // Passing the map of an earlier resolver shares its renamed folders; otherwise the map
        // starts empty.
        this.renameMap = renameMap != null ? renameMap : new RenameMap();
    }

    /**
     * Check if conflict occur for a new path.
     * 
     * @param path A relative path for {@link DriveUtils#splitPath(String)} based on the entry.
     * @return a {@link DriveOperationConflictException} when a conflict occurs, else null.
     */
    public @Nullable DriveOperationConflictException checkPathConflict( @Nonnull String path )
    {
        // Stops at the first conflict and returns it instead of throwing. Nodes resolved so far
        // stay cached for later checks and resolves.
        @Nonnull
        String[] pathElement = DriveUtils.splitPath( path );

        PathNode pn = root;
        for( String element : pathElement )
        {
            try
            {
                pn = pn.resolveChild( element );
            }
            catch( DriveOperationConflictException ex )
            {
                // element of path not allowed or unknown
                return ex;
            }
        }

        // in case all elements are resolvable
        return null;
    }

    /**
     * Resolve a new path to the corresponding {@link DriveEntry}.
     * 
     * @param path A relative path for {@link DriveUtils#splitPath(String)} based on the entry.
     * @return the resolved {@link ResolvedPath} information about the path or null when the path is skipped.
     * @throws DriveOperationConflictException when a conflict occurs
     */
    public @Nullable ResolvedPath resolvePath( @Nonnull String path ) throws DriveOperationConflictException
    {
        @Nonnull
        String[] pathElement = DriveUtils.splitPath( path );

        PathNode pn = root;
        for( String element : pathElement )
        {
            // Missing folders are created along the way. Folders created before a later conflict
            // or skip are not removed here.
            pn = pn.resolveOrCreateChild( element );
            // A skip on any level drops the whole path.
            if( pn == null )
            {
                // path skipped
                return null;
            }
        }

        // in case all elements are resolvable you should have now the corresponding entry
        return pn != null ? new ResolvedPath( pn.entry, pn.resolution ) : null;
    }

    /**
     * Get a map from original entry id to assigned entry id.
     * 
     * @return the map from previous entryId to assigned renamed entryID
     */
    public RenameMap getRenameMap()
    {
        // Returns the live map itself. Hand it to the next PathResolver to keep renames
        // consistent.
        return renameMap;
    }

}

package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.LinkFeature;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.webgui.server.data.DriveGuiEntry.EntryType;
import com.inet.drive.webgui.server.model.fields.NameField;
import com.inet.drive.webgui.server.utils.DriveEntryHelper;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tree structure of the folder view
 */
@JsonData
public class DriveTree
{
    /**
     * marker id for nodes that are just temporary
     */
    public static final String LOADING_ID = "LOADING_ID";

    /**
     * The tree root nodes
     */
    private List<DriveTreeNode> tree;

    /**
     * ID of the nodes at the tree root. Is used if there is only one tree root.
     */
    private String rootId;

    /**
     * ID of the node to expand if the user accesses a deep link. This is the folder with the files view.
     */
    private String idToExpand;

    /**
     * @param tree nodes
     */
    public DriveTree( List<DriveTreeNode> tree )
    {
        // Only the tree is set here; rootId and idToExpand stay null, and toString prints them as
        // "null".
        this.tree = tree;
    }

    /**
     * @param rootId to expand
     * @param idToExpand to expand
     * @param tree nodes
     */
    public DriveTree( String rootId, String idToExpand, List<DriveTreeNode> tree )
    {
        super();
        this.rootId = rootId;
        this.idToExpand = idToExpand;
        this.tree = tree;
    }

    /**
     * @return the tree
     */
    public List<DriveTreeNode> getTree()
    {
        return tree;
    }

    /**
     * @return the root id to expand
     */
    public String getRootId()
    {
        return rootId;
    }

    /**
     * @return the node to expand
     */
    public String getIdToExpand()
    {
        return idToExpand;
    }

    /**
     * The tree structure.
     */
    @JsonData
    public static class DriveTreeNode
    {

        /**
         * name of the drive entry
         */
        private @Nonnull String name;

        /**
         * type of the drive entry
         */
        private EntryType type;

        /**
         * mime-key of the drive entry
         */
        private String mimeKey;

        /**
         * id of the drive entry
         */
        private @Nonnull String id;

        /**
         * since thy drive entry will be displayed multiple times in the tree, we need a source ID to distinguish the
         * entries in the tree.
         */
        private transient String sourceId;

        /**
         * Null for the loading placeholders built in getChildren; an empty list for nodes with no
         * known subfolders and for redirect nodes.
         */
        private List<DriveTreeNode> children;

        /**
         * The mime key is the lower-cased type name, e.g. EntryType.FOLDER gives "folder", so type
         * must not be null here.
         */
        public DriveTreeNode( @Nonnull String name, @Nonnull String id, String sourceID, EntryType type,
                              List<DriveTreeNode> children )
        {
            this.name = name;
            this.id = id;
            this.sourceId = sourceID;
            this.type = type;
            this.mimeKey = type.name().toLowerCase();
            this.children = children;
        }

        /**
         * Takes the mime key as given, so mount nodes can carry their mount key instead of the
         * type name.
         */
        public DriveTreeNode( @Nonnull String name, @Nonnull String id, String sourceID, EntryType type, String mimekey,
                              List<DriveTreeNode> children )
        {
            this.name = name;
            this.id = id;
            this.sourceId = sourceID;
            this.type = type;
            this.mimeKey = mimekey;
            this.children = children;
        }

        public List<DriveTreeNode> getChildren()
        {
            return children;
        }

        public String getId()
        {
            return id;
        }

        public String getSourceId()
        {
            return sourceId;
        }

        public String getName()
        {
            return name;
        }

        /**
         * Stores the passed list by reference, so later changes to that list show up in this node.
         */
        public void setChildren( List<DriveTreeNode> children )
        {
            this.children = children;
        }
    }

    /**
     * A tree node that should be displayed twice in the tree. This data should redirect to its shared instances.
     */
    @JsonData
    public static class DriveTreeRedirectNode extends DriveTreeNode
    {

        /**
         * The id of the redirect
         */
        private String redirectID;

        /**
         * @param name the name
         * @param redirectID the id of the redirect
         * @param sourceId the source id
         * @param type the entry type
         * @param mimeKey the mime-key
         */
        public DriveTreeRedirectNode( @Nonnull String name, String redirectID, String sourceId, EntryType type,
                                      String mimeKey )
        {
            // the redirect id can not be used as the real id since it is not unique, so a fixed prefix is added
            super( name, "REDIRECT_TO_" + redirectID, sourceId, type, mimeKey, new ArrayList<>() );
            // Keeps the unprefixed target, e.g. redirectID "x" gives the node id "REDIRECT_TO_x"
            // while redirectID stays "x".
            this.redirectID = redirectID;
        }
    }

    /**
     * Get the user-visible children of the folder or the root elements if entry == null Create the recursive subtree
     * for all children in the folder.
     *
     * @param entry the entry to get the children for
     * @param includeSubfolders true if the subfolders of the children should be checked if they got folders. If they
     *            have some children. True is usually passed on the first step from root elements to have them
     *            collapsable.
     * @return List of Childs in the Folder or the root elements if entry == null.
     */
    public static @Nonnull List<DriveTreeNode> getChildren( DriveEntry entry, boolean includeSubfolders )
    {
        // A null entry lists all roots, otherwise the folder's children. Only folders and
        // qualifying mounts become nodes. The result is sorted and never null.
        List<DriveEntry> children;
        if( entry != null )
        {
            Folder folderFeature;
            try
            {
                folderFeature = entry.getFeature( Folder.class );
                // An entry without a Folder feature and a failure while reading the children both
                // give an empty list. The error is logged only in debug mode.
                if( folderFeature == null )
                {
                    return new ArrayList<>();
                }
                children = folderFeature.getChildren();
            }
            catch( ClientMessageException | IllegalStateException | DriveIOException e )
            {
                if( DrivePlugin.LOGGER.isDebug() )
                {
                    DrivePlugin.LOGGER.debug( e );
                }
                return new ArrayList<>();
            }
        }
        else
        {
            children = new ArrayList<>();
            @Nonnull
            Map<Drive.ROOT_TYPES, List<DriveEntry>> roots = Drive.getInstance().getRoots();
            // Roots are collected in ROOT_TYPES order, and missing or empty lists are skipped. The
            // final sort decides the displayed order.
            for( Drive.ROOT_TYPES type : Drive.ROOT_TYPES.values() )
            {
                List<DriveEntry> nodes = roots.get( type );
                if( nodes != null && !nodes.isEmpty() )
                {
                    children.addAll( nodes );
                }
            }
        }
        List<DriveTreeNode> resultList = new ArrayList<>();
        NameField nameField = new NameField();
        for( DriveEntry child : children )
        {
            // A child counts as a folder if it has the Folder feature or is a link-root mount
            // whose provider key is not "sharing". Null children and children that throw here are
            // dropped without logging.
            Boolean isFolder = false;
            try
            {
                isFolder = child != null && (child.hasFeature( Folder.class )
                                             || child.executeFeature( Mount.class, //
                                                                      mount -> mount.isLinkRoot()
                                                                               && !"sharing".equals(
                                                                                                    mount.getProviderKey() ), //
                                                                      false ));
                if( !isFolder )
                {
                    continue;
                }
            }
            catch( RuntimeException e )
            {
                continue;
            }
            try
            {
                // Applies only below the roots. If the last ID part of a linked child already
                // occurs in the parent's ID, a redirect node is added instead of expanding that
                // entry again.
                if( child.hasFeature( LinkFeature.class ) && entry != null )
                {
                    // at this point it is possible that we already have a feature redirect
                    @Nonnull
                    String usedPath = entry.getID();
                    @Nonnull
                    String[] splittedChild = DriveIDUtils.splittID( child.getID() );
                    @Nonnull
                    String splittedChildLastPart = splittedChild[splittedChild.length - 1];
                    // The target is the parent ID cut after the first occurrence of that part,
                    // e.g. parent "a/L/b" and part "L" give "a/L".
                    if( usedPath.contains( splittedChildLastPart ) )
                    {
                        // redirect to the entry that is already part of the used path
                        String redirectPath = usedPath.substring( 0, usedPath.indexOf( splittedChildLastPart ) )
                                              + splittedChildLastPart;
                        EntryType localType = EntryType.fromEntry( child );
                        String mimeKey = localType.name().toLowerCase();
                        @Nonnull
                        String childName = nameField.getDisplayName2( child );
                        DriveTreeRedirectNode localChildNode = new DriveTreeRedirectNode( childName, redirectPath,
                                                                                          DriveIDUtils.getSourceID(
                                                                                                                  child ),
                                                                                          localType, mimeKey );
                        resultList.add( localChildNode );
                        continue;
                    }
                }
            }
            catch( DriveIOException e )
            {
                // ignore the problem
            }
            catch( RuntimeException e )
            {
                // A DriveIOException above still adds the child normally; any other runtime error
                // drops the child.
                if( DrivePlugin.LOGGER.isDebug() )
                {
                    DrivePlugin.LOGGER.debug( e );
                }
                continue;
            }

            // Empty means no known subfolders. A single LOADING_ID placeholder marks the node as
            // expandable before its children are loaded.
            List<DriveTreeNode> subChildren = new ArrayList<>();

            try
            {
                // At root level, only the root with ID "Drive" is expanded one level ahead. It
                // uses includeSubfolders true, so its children get placeholders too. Every other
                // root gets a placeholder unconditionally.
                if( entry == null )
                {
                    // the children are the roots
                    if( child.getID().equals( "Drive" ) )
                    {
                        // the "Drive" root is expanded directly
                        subChildren.addAll( getChildren( child, true ) );
                    }
                    else
                    {
                        // placeholder until the entry is expanded
                        subChildren.add( new DriveTreeNode( DrivePlugin.MSG_SERVER.getMsg( "drive.tree.loading" ),
                                                            LOADING_ID, LOADING_ID, EntryType.FOLDER, null ) );
                    }
                }
                else if( includeSubfolders )
                {
                    // Link-root mounts whose provider is neither PERSISTENCE_PROVIDER nor file get
                    // a placeholder without their content being read.
                    if( child.executeFeature( Mount.class, mount -> {
                        if( !mount.isLinkRoot() )
                        {
                            return false;
                        }
                        // The provider is read inside a privileged scope, which try-with-resources
                        // closes before the result is returned.
                        try(UserAccountScope userAccountScope = UserAccountScope.createPrivileged())
                        {
                            String provider = mount.getDescription().getProvider();
                            return !"PERSISTENCE_PROVIDER".equals( provider )
                                   && !"file".equals( provider );
                        }
                    }, false ) )
                    {
                        subChildren.add( new DriveTreeNode( DrivePlugin.MSG_SERVER.getMsg( "drive.tree.loading" ),
                                                            LOADING_ID, LOADING_ID, EntryType.FOLDER, null ) );

                    }
                    else if( child.hasFeature( Folder.class ) )
                    {
                        //find out if the child has children or not
                        @Nullable
                        Folder childFolderFeature = child.getFeature( Folder.class );
                        // One placeholder is enough: the loop stops at the first grandchild
                        // folder, and grandchildren that throw are skipped.
                        if( childFolderFeature != null && childFolderFeature.hasChildren() )
                        {
                            List<DriveEntry> grandchildren = child.executeFeatureNN( Folder.class,
                                                                                     f -> f.getChildren(),
                                                                                     () -> new ArrayList<>() );
                            for( DriveEntry grand : grandchildren )
                            {
                                try
                                {
                                    if( grand != null && grand.hasFeature( Folder.class ) )
                                    {
                                        subChildren.add(
                                                         new DriveTreeNode(
                                                                            DrivePlugin.MSG_SERVER.getMsg(
                                                                                                           "drive.tree.loading" ),
                                                                            LOADING_ID, LOADING_ID, EntryType.FOLDER,
                                                                            null ) );
                                        break;
                                    }
                                }
                                catch( Exception e )
                                {
                                    // ignore
                                }
                            }
                        }
                    }
                }
            }
            catch( Exception e )
            {
                // After a failure here the child is still added, with whatever placeholders were
                // collected before the error.
                if( DrivePlugin.LOGGER.isDebug() )
                {
                    DrivePlugin.LOGGER.debug( e );
                }
            }

            // Mount nodes show their mount key as the mime key when one exists, otherwise the
            // lower-cased type name.
            EntryType type = EntryType.fromEntry( child );
            String mimeKey = type.name().toLowerCase();
            if( type == EntryType.MOUNT )
            {
                String mountKey = DriveEntryHelper.getMountKey( child );
                if( mountKey != null )
                {
                    mimeKey = mountKey;
                }
            }

            @Nonnull
            String childName = nameField.getDisplayName2( child );

            DriveTreeNode childNode = new DriveTreeNode( childName, child.getID(), DriveIDUtils.getSourceID( child ),
                                                         type, mimeKey, subChildren );
            resultList.add( childNode );
        }
        // sort entries by priority, name case-insensitive, name case-sensitive, drive entry id
        Collections.sort( resultList, ( a, b ) -> {
            int compare = Integer.compare( a.type.getActionPriority(), b.type.getActionPriority() );
            if( compare != 0 )
            {
                return compare;
            }

            // Comparing lower-cased names first keeps, e.g., "b" between "A" and "C" rather than
            // after every upper-case name.
            compare = a.name.toLowerCase().compareTo( b.name.toLowerCase() );
            if( compare != 0 )
            {
                return compare;
            }

            compare = a.name.compareTo( b.name );
            if( compare != 0 )
            {
                return compare;
            }

            // The ID as the last key makes the order total, so entries with equal names keep a
            // fixed order.
            return a.id.compareTo( b.id );
        } );
        return resultList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String toString()
    {
        return "Root: " + rootId + ", expand: " + idToExpand + ", children: " + tree.size();
    }
}

package com.inet.drive.server.linked;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.server.eventlog.DriveEventType;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.error.ErrorCode;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A folder that gives access to the children of a folder in a linked mount, using the account of the mount owner.
 */
public abstract class LinkedFolder implements Folder {

    /**
     * The entry of the folder where the mount is located.
     */
    private final DriveEntry mountEntry;

    /**
     * The description of the mount.
     */
    private final MountDescription mountDescription;

    /**
     * The entry in the mount that is the root of the mount.
     * This is the entry whose id the link id represents.
     */
    private final DriveEntry linkEntry;

    /**
     * A path that can be used to reference this linked folder.
     */
    private final String linkPath;

    /**
     * @param mountEntry       {@link #mountEntry}
     * @param mountDescription {@link #mountDescription}
     */
    public LinkedFolder( @Nonnull DriveEntry mountEntry, @Nonnull MountDescription mountDescription ) {
        // The mount entry itself serves as the link entry, and "/" is the link path of the mount
        // root.
        this( mountEntry, mountDescription, mountEntry, "/" );
    }

    /**
     * @param mountEntry       {@link #mountEntry}
     * @param mountDescription {@link #mountDescription}
     * @param srcEntry         {@link #linkEntry}
     * @param linkPath         {@link #linkPath}
     */
    public LinkedFolder( @Nonnull DriveEntry mountEntry, @Nonnull MountDescription mountDescription,
                         @Nonnull DriveEntry srcEntry, String linkPath ) {
        this.mountEntry = mountEntry;
        this.mountDescription = mountDescription;
        this.linkEntry = srcEntry;
        this.linkPath = linkPath;
    }

    /**
     * Get the folder in the mount that is mounted by this linked folder.
     *
     * @return the target folder or null if not found
     */
    protected abstract Folder resolveTarget();

    /*
     * (non-Javadoc)
     * @see com.inet.drive.api.feature.Folder#getChildren()
     */
    @Override
    public @Nonnull
    List<DriveEntry> getChildren() {
        // Read access is checked under the caller's account, before the scope below switches to
        // the mount owner.
        LinkUtils.checkReadAccess( this.linkEntry );
        List<DriveEntry> result = new ArrayList<>();
        String linkIDOfFolder = null;
        // if the folder is in the folder of another link we need the root dir mount features to check
        // if the folder were in but not belong to this link
        Mount linkRootMountFeature = linkEntry.getFeature( DriveEntry.MOUNT );
        // linkIDOfFolder stays null when the link entry has no mount feature, so then no child is
        // passed through unwrapped.
        if( linkRootMountFeature != null ) {
            linkIDOfFolder = linkRootMountFeature.getLinkID();
        }
        // All access to the target runs as the mount owner. The scope is closed on return and also
        // before the catch block runs, so handleException sees the caller's account again.
        try( UserAccountScope ignore = UserAccountScope.create( mountDescription.getUserID() ) ) {
            Folder resultFolder = resolveTarget();
            // A target that cannot be resolved yields an empty list, not an error.
            if( resultFolder == null ) {
                // no data
                return result;
            }
            List<DriveEntry> children = resultFolder.getChildren();
            for( DriveEntry child : children ) {
                Mount childMountFeature = child.getFeature( DriveEntry.MOUNT );
                // Only a child that is itself the root of this same link ID is passed through. A
                // link root with a different link ID is still wrapped.
                if( childMountFeature != null && childMountFeature.isLinkRoot()
                    && linkIDOfFolder != null && linkIDOfFolder.equals( childMountFeature.getLinkID() ) ) {
                    // the child is the root of the same link, it is added unwrapped to avoid a cycle
                    result.add( child );
                    continue;
                }
                // Every other child is wrapped so that it carries this folder's mount, link entry
                // and link path.
                result.add( new LinkedDriveEntry( mountDescription, mountEntry.getID(), mountEntry, linkEntry,
                                                  child, DriveHolder.getDrive(), linkPath ) );
            }
        } catch( Throwable ex ) {
            handleException( ex );
        }
        return result;
    }

    /**
     * Translate a exception to the correct drive exception
     *
     * @param ex the throwable
     */
    private void handleException( Throwable ex ) {
        // NotConnectionException is a better exception to signal that the mount failed,
        // AccessDeniedException is thrown with the name of the mount owner
        String mountMessage = "";
        // The server details are read from the outermost exception, because the loop below
        // replaces ex with one of its causes.
        if( ex instanceof DriveIOException ) {
            DriveIOException ioException = (DriveIOException)ex;
            mountMessage = ioException.getServerDetails();
        }
        // Stops at the first ConnectException in the cause chain, or else at the innermost cause.
        // Only that exception is tested below.
        while( !(ex instanceof ConnectException) && ex.getCause() != null ) {
            ex = ex.getCause();
        }
        // The provider here is the caller who is also the mount owner. The owner scope is already
        // closed at this point, so the current account is the caller's.
        boolean provider = mountDescription.getUserID().equals( UserManager.getInstance().getCurrentUserAccountID() );
        if( ex instanceof ConnectException || ex instanceof UnknownHostException ) {
            // Only the owner sees the server details and the low-level message. Other users see
            // just the provider name.
            if( provider ) {
                throw new MountManager.NotConnectionException( mountMessage, ex.getLocalizedMessage() );
            } else {
                throw new MountManager.NotConnectionException( mountDescription.getProvider() );
            }
        } else if( ex instanceof AccessDeniedException ) {
            // Fallback when the owner account no longer exists, for example "ID " followed by the
            // owner GUID.
            String userName = "ID " + mountDescription.getUserID();
            UserManager userManager = UserManager.getInstance();
            UserAccount user = userManager.getUserAccount( mountDescription.getUserID() );
            if( user != null ) {
                userName = user.getDisplayName();
            }
            // The original access message is replaced so that it names the mount owner and the
            // link path.
            ex = new AccessDeniedException(
                DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.link", userName, linkEntry.getPath() ) );
        }

        // rethrow any other exception
        ErrorCode.throwAny( ex );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.drive.api.feature.Folder#hasChildren()
     */
    @Override
    public boolean hasChildren() {
        // As in getChildren, the read check runs as the caller, before the owner scope starts.
        LinkUtils.checkReadAccess( this.linkEntry );
        boolean result = false;
        try( UserAccountScope ignore = UserAccountScope.create( mountDescription.getUserID() ) ) {
            Folder resultFolder = resolveTarget();
            if( resultFolder == null ) {
                // no data
                return result;
            }
            result = resultFolder.hasChildren();
        } catch( Throwable ex ) {
            handleException( ex );
            result = false;
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.drive.api.feature.Folder#createChild(java.lang.String)
     */
    @Override
    public DriveEntry createChild( @Nonnull String name ) throws DriveOperationConflictException {
        // The call is deferred so that validateCreate runs first, and the creation itself runs
        // inside runAsUser as the mount owner.
        return createEntry( () -> resolveTarget().createChild( name ) );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.drive.api.feature.Folder#createChild(com.inet.drive.api.DataEntry)
     */
    @Override
    public DriveEntry createChild( @Nonnull DataEntry child ) throws DriveOperationConflictException {
        return createEntry( () -> resolveTarget().createChild( child ) );
    }

    /**
     * Do create the entry
     *
     * @param createMethod the task that creates the child in the target folder
     * @return the new DriveEntry
     * @throws DriveOperationConflictException if create fail
     */
    private DriveEntry createEntry( ChildCreator createMethod ) throws DriveOperationConflictException {
        // not creation in read only links
        validateCreate();

        // perform the create
        DriveEntry child;
        try {
            // runAsUser records the link entry ID and the caller's account in thread locals for
            // the duration of the task, and runs it as the mount owner.
            child = LinkUtils.runAsUser( linkEntry.getID(), mountDescription, () -> {
                DriveEntry newChild = createMethod.createChild();
                // notify the observers for this link mount
                // Linked entries are hidden from the drive but observers
                // are notified for the underlaying MountRoot of the linked entries
                // in this case we need to replace the parent entry by the MountRoot of the entry
                LinkUtils.notifyMountObservers( mountDescription, DriveObserver.EventType.CREATED,
                                                LinkUtils.resolveMountRoot( mountDescription, newChild ) );
                // log entry only for stand alone links
                if( LinkUtils.isStandaloneLink( linkEntry ) ) {
                    // stand alone links are visible and must be logged
                    DriveEventType.Create.logEntry(
                        new LinkedDriveEntry( mountDescription, mountEntry.getID(), mountEntry, linkEntry, newChild,
                                              DriveHolder.getDrive(), linkPath ) );
                }
                // The raw child is returned here; it is wrapped for the caller after the owner
                // scope has ended.
                return newChild;
            } );
        } catch( DriveOperationConflictException ex ) {
            // we need to replace the MountRoot ID that contains the MountID and the Mount-Root-Owner-UserID
            // by the right MountRoot ID that contains only the MountID
            if( !"PERSISTENCE_PROVIDER".equals( mountDescription.getProvider() ) ) {
                // Conflict IDs are rewritten only for mounts whose provider is not
                // PERSISTENCE_PROVIDER. Persistence conflicts keep their IDs.
                for( DriveOperationConflictException.SingleEntryConflict singleEntryConflict : ex.getConflicts() ) {
                    String childID = singleEntryConflict.getExistingEntryID();
                    if( childID != null ) {
                        childID = DriveIDUtils.getMountRootID( this.mountDescription.getID(), childID );
                        singleEntryConflict.setExistingEntryID( childID );
                    }
                }
            }
            // The same exception object is rethrown, with its conflict IDs changed in place.
            throw ex;
        }

        // The new child is wrapped in the same way as the children returned by getChildren.
        return new LinkedDriveEntry( mountDescription, mountEntry.getID(), mountEntry, linkEntry, child,
                                     DriveHolder.getDrive(), linkPath );
    }

    /**
     * Check if the create operation is allowed
     * @throws DriveOperationConflictException if the operation is not allowed
     */
    private void validateCreate() throws DriveOperationConflictException {
        // With required set to false, no AccessDeniedException is thrown here. A missing EDITOR
        // permission is reported as a writeProtected conflict on the link entry instead. Entries
        // without a link ID always pass.
        if( !LinkUtils.hasEditorPermission( linkEntry, false ) ) {
            // the use has only read access for the link id
            // it is as the link was read only
            throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                 new DriveOperationConflictException.SingleEntryConflict(
                                                                                     linkEntry.getID(),
                                                                                     DriveOperationConflictException.CONFLICT.writeProtected ) );
        }

        // check that the target folder can be resolved
        if( resolveTarget() == null ) {
            // "No login" is used when there is no current account.
            String userName = "No login";
            UserManager uM = UserManager.getInstance();
            UserAccount currentUserAccount = uM.getCurrentUserAccount();
            if( currentUserAccount != null ) {
                userName = currentUserAccount.getDisplayName();
            }
            // The conflict is reported on the mount entry with targetNotFound, and its detail text
            // carries the link path and the user name.
            throw DriveOperationConflictException.createSingleConflictException(
                false,
                new DriveOperationConflictException.SingleEntryConflict( this.mountEntry.getID(), DriveOperationConflictException.CONFLICT.targetNotFound,
                                         "Pfad/ID = " + this.linkPath + "\tuser = " + userName ) );
        }
    }

    /**
     * A task that creates a new child. The methods allows to unify the behavior
     * for different child creation process.
     */
    private interface ChildCreator {

        /**
         * Create a new child
         *
         * @return the new entry
         * @throws DriveOperationConflictException if the entry cannot be created
         */
        DriveEntry createChild() throws DriveOperationConflictException;
    }

}

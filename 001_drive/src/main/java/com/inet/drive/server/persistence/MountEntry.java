package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.server.AbstractDriveItem;
import com.inet.drive.server.DriveServer;
import com.inet.drive.server.EntryIds;
import com.inet.drive.server.mount.MountDescription;
import com.inet.drive.server.mount.MountManager;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A drive entry to mount an existing {@link DriveEntry} at a given {@link DriveEntry}.
 */
public class MountEntry extends AbstractDriveItem {

	private String mountId;
	private DriveEntry parentEntry;
	private DriveEntry sourceEntry;
	/**
	 * Null means the root state has not been computed yet; isRoot() fills it in on first use.
	 */
	private Boolean rootFlag;
	private Drive drive;
	DriveEntry parentLink;
	private MountDescription description;

	/**
	 * The description constructor sets at most one of descriptorKey and targetId. If neither is
	 * set, the entry is the root of the mount.
	 */
	private String descriptorKey = null;

	private String targetId = null;

	private final GUID userId;

	/**
	 * Direct mount of an entry with a known parent and name
	 * 
	 * @param userId the user GUID which belongs to the source entry
	 * @param linkId the id of the link
	 * @param parent the existing parent or null
	 * @param sourceEntry the source for this entry
	 * @param root if the given entry is the root of a MountDrive
	 * @param drive the known drives
	 */
	public MountEntry(@Nonnull GUID userId, String linkId, DriveEntry parent, DriveEntry sourceEntry, boolean root,
			Drive drive) {
		if (sourceEntry == null) {
			throw new IllegalArgumentException(DrivePlugin.MSG_SERVER.getMsg("drive.mount.error.sourcenull"));
		}
		this.userId = userId;
		this.mountId = linkId;
		this.parentEntry = parent;
		this.sourceEntry = sourceEntry;
		this.rootFlag = root;
		this.drive = drive;
		// If parent and source were the same instance, walking from the entry to its parent would
		// never end.
		if (parent == sourceEntry) {
			throw new IllegalStateException(DrivePlugin.MSG_SERVER.getMsg("drive.mount.error.endless"));
		}
	}

	/**
	 * Create link entry. The parent and target entry is resolved on access. The root is checked, while accessing
	 * {@link #getParent()} or {@link #getID()}
	 * 
	 * @param userId the user GUID
	 * @param parent the parent for this entry (there is no check for compatibility or avoiding an endless loop)
	 * @param target the target for this entry
	 * @param drive the known drives
	 */
	public MountEntry(@Nonnull GUID userId, DriveEntry parent, DriveEntry target, Drive drive) {
		if (target == null) {
			throw new IllegalArgumentException(DrivePlugin.MSG_SERVER.getMsg("drive.mount.error.sourcenull"));
		}
		this.userId = userId;
		// mountId is the parent's id. Without a parent it stays null, and then getID() returns the
		// plain source id.
		this.mountId = parent == null ? null : parent.getID();
		this.sourceEntry = target;
		this.drive = drive;
		this.parentLink = parent;
	}

	/**
	 * Create a entry with mount description
	 * 
	 * @param parent the parent link or null
	 * @param description the mount description
	 * @param drive a handle to the server actual drives
	 * @param isKey true if the id is a key that is resolved relative to the description entry
	 * @param id the key or id of the target, blank for the root of the mount
	 */
	public MountEntry(DriveEntry parent, @Nonnull MountDescription description, DriveServer drive, boolean isKey,
			String id) {
		if (description == null) {
			throw new IllegalArgumentException(DrivePlugin.MSG_SERVER.getMsg("drive.mount.error.descriptionnull"));
		}
		this.userId = description.getUserID();
		// A blank id marks the mount root, and the id must not be null.
		if (id.isBlank()) {
			this.rootFlag = true;
		} else if (isKey) {
			descriptorKey = id;
		} else {
			targetId = id;
		}
		this.parentLink = parent;
		this.drive = drive;
		this.description = description;
		this.mountId = parent == null ? null : parent.getID();
	}

	@Override
	@Nonnull
	public String getName() {
		return resolveTarget().getName();
	}

	@Override
	@Nonnull
	public String getPath() {
		if (mountId == null) {
			if (isRoot()) {
				// A root without a mount id takes the parent link's path, or "" when there is no
				// parent link.
				return parentLink == null ? "" : parentLink.getPath();
			}
		}
		String parentPath = getName();

		DriveEntry parent = getParent();
		if (parent != null && !parent.getPath().isEmpty()) {
			// A root stands at its parent's path, so its own name is not appended. Otherwise the
			// name is appended to the parent path, after a separator unless the path ends with one.
			parentPath = parent.getPath() + (isRoot() ? "" : (parent.getPath().endsWith("/") ? "" : "/") + parentPath);
		}

		return parentPath;
	}

	@Override
	@Nonnull
	public String getID() {
		String sourceId = resolveTarget().getID();
		if (sourceId.equals(mountId)) {
			return mountId;
		}
		// Non-link items are identified by getPath2() instead of getID(), so the joined id is
		// built from the source's path.
		if (!(sourceEntry instanceof MountLink)) {
			if (sourceEntry instanceof AbstractDriveItem) {
				sourceId = ((AbstractDriveItem)sourceEntry).getPath2();
			}
		}
		if (mountId == null) {
			return sourceId;
		}
		DriveEntry parent = getParent();
		while (parent != null && !(parent instanceof PersistentDriveEntry)) {
			parent = parent.getParent();
		}
		if (mountId.equals(sourceId)) {
			return mountId;
		}
		// Child ids combine the mount point id with the source id, so the same source can have
		// distinct ids under different mounts.
		return EntryIds.join(mountId, sourceId);
	}

	@Override
	public long getLastModified() {
		return resolveTarget().getLastModified();
	}

	@Override
	public boolean exists() {
		// Any resolution failure, such as an unresolvable mount description, is reported as a
		// missing entry rather than thrown.
		try {
			return resolveTarget().exists();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public <T extends DriveFeature> void runFeature(@Nonnull Class<T> type, @Nonnull Consumer<T> consumer,
			@Nonnull Runnable r) {
		resolveTarget().runFeature(type, consumer, r);
	}

	@Nonnull
	@Override
	public List<Class<? extends DriveFeature>> getFeatures() {
		return resolveTarget().getFeatures();
	}

	@Override
	public boolean hasFeature(Class<? extends DriveFeature> type) {
		try {
			return resolveTarget().hasFeature(type);
		} catch (Exception e) {
			return false;
		}
	}

	@Nullable
	@Override
	public <T extends DriveFeature> T getFeature(Class<T> type) {
		// Each child is wrapped in a MountEntry with this entry as parent, so navigating down or
		// up stays inside the mount.
		if (type == DriveEntry.FOLDER && hasFeature(type)) {
			// create folder feature for this entry: overwrite children to assign parent drive entries here
			return (T)new Folder() {

				private Folder folder = resolveTarget().getFeature(DriveEntry.FOLDER);
				private MountEntry self = MountEntry.this;

				@Nonnull
				@Override
				public List<DriveEntry> getChildren() {
					ensureReadAccess();
					List<DriveEntry> children = new ArrayList<>();
					List<DriveEntry> children2;
					// The source folder is listed with privileged rights. Access is decided only
					// by the ensureReadAccess() check on the mount point above.
					try (UserAccountScope unused = UserAccountScope.createPrivileged()) {
						children2 = resolveTarget().getFeature(DriveEntry.FOLDER).getChildren();
					}
					for (DriveEntry child : children2) {
						if (child instanceof MountLink) {
							// Links that already belong to this mount id are passed on unwrapped.
							if (MountEntry.this.mountId != null && MountEntry.this.mountId.equals(((MountLink)child).getLinkId())) {
								children.add(child);
							} else {
								// create MountEntry anyway
								children.add(new MountEntry(userId, mountId, self, child, false, drive));
							}
						} else {
							children.add(new MountEntry(userId, mountId, self, child, false, drive));
						}
					}
					return children;
				}

				@Override
				public boolean hasChildren() {
					return resolveTarget().getFeature(DriveEntry.FOLDER).hasChildren();
				}

				@Override
				public DriveEntry createChild(@Nonnull String name) throws DriveOperationConflictException {
					// This throws before creating anything if the user lacks EDITOR on the mount
					// point.
					checkWrite();
					DriveEntry child = resolveTarget().getFeature(DriveEntry.FOLDER).createChild(name);
					return new MountEntry(userId, mountId, self, child, false, drive);
				}

				@Override
				public DriveEntry createChild(@Nonnull DataEntry dataEntry) throws DriveOperationConflictException {
					checkWrite();
					DriveEntry child = folder.createChild(dataEntry);
					return new MountEntry(userId, mountId, self, child, false, drive);
				}

			};
		}
		if (type == DriveEntry.PERMISSIONS) {
		}
		return resolveTarget().getFeature(type);
	}

	@Override
	public boolean isLink() {
		return false;
	}

	/** Resolve the watched target */
	DriveEntry resolveTarget() {
		// Resolution runs only while sourceEntry is unset, and the result is cached for all later
		// calls.
		if (sourceEntry == null) {
			String path = description.getPath();
			DriveEntry source = drive.resolve(path);
			if (source == null) {
				// try to resolve the entry with more rights
				try (UserAccountScope unused = UserAccountScope.createPrivileged()) {
					source = drive.resolve(path);
				}
				if (source == null) {
					throw new MountManager.MountLinkException(
							DrivePlugin.MSG_SERVER.getMsg("drive.mount.error.cannotresolvedescription", path));
				}
			}
			if (targetId != null) {
				sourceEntry = drive.resolve(targetId);
				if (sourceEntry == null) {
					throw new MountManager.MountLinkException(
							DrivePlugin.MSG_SERVER.getMsg("drive.mount.error.cannotresolvedescriptionforid", targetId));
				}
			} else if (descriptorKey != null) {
				sourceEntry = ((DriveServer)drive).resolveByKey(source, descriptorKey);
				if (sourceEntry == null) {
					throw new MountManager.MountLinkException(
							DrivePlugin.MSG_SERVER.getMsg("drive.mount.error.cannotresolvedescriptionforid",
									source.getName(), descriptorKey));
				}
			} else { // if id and descriptorKey is null then the entry is root folder
				sourceEntry = source;
			}

			// overwrite view of source entry
			if (parentLink != null && !parentLink.isLink()) {
				sourceEntry = new MountEntry(userId, parentLink, sourceEntry, drive);
			}
		}
		// The home folder GUID is set again on every call, not only on first resolution.
		if (sourceEntry != null && sourceEntry instanceof PersistentDriveEntry) {
			((PersistentDriveEntry)sourceEntry).setHomeFolderGuid(userId);
		}

		return sourceEntry;
	}

	private DriveEntry resolveParent() {
		// The parent is computed once. For a root it is the parent link. A target without a parent
		// gives null. Otherwise the target's parent is wrapped, keeping the same description when
		// there is one.
		if (parentEntry == null) {
			if (isRoot()) {
				parentEntry = parentLink;
			} else {
				DriveEntry target = resolveTarget();
				if (target.getParent() == null) {
					parentEntry = null;
				} else if (description == null) {
					parentEntry = new MountEntry(userId, parentLink, target.getParent(), drive);
				} else {
					parentEntry = new MountEntry(parentLink, description, (DriveServer)drive, false,
							target.getParent().getID());
				}
			}
		}
		return parentEntry;
	}

	/**
	 * @return true if this is an entry which is watched as root
	 */
	public boolean isRoot() {
		if (this.rootFlag == null) {
			// With a parent link, the entry is root when the link's path2 or ID equals the
			// target's path2 or ID. Without one, it is root when the description resolves to the
			// same id as the target.
			if (parentLink != null) {
				String parentId = parentLink instanceof MountLink ? ((MountLink)parentLink).getPath2()
						: parentLink.getID();
				String targetId = resolveTarget().getID();
				if (resolveTarget() instanceof AbstractDriveItem) {
					targetId = ((AbstractDriveItem)resolveTarget()).getPath2();
				}
				rootFlag = parentId.equals(targetId);
			} else {
				// we want to check if the resolved entries are equal
				DriveEntry des = description.resolve(null);
				DriveEntry res = resolveTarget();
				if (des.getID().equals(res.getID())) {
					rootFlag = true;
				} else {
					rootFlag = false;
				}
			}
		}
		return rootFlag;
	}

	@Override
	public String getPath2() {
		if (resolveTarget() instanceof AbstractDriveItem) {
			return ((AbstractDriveItem)resolveTarget()).getPath2();
		}
		return resolveTarget().getID();
	}

	@Override
	public DriveEntry getParent2() {
		// This reads sourceEntry without resolving it, so before the first resolution it returns
		// null.
		DriveEntry returnEntry = sourceEntry;
		if (returnEntry instanceof AbstractDriveItem) {
			return ((AbstractDriveItem)returnEntry).getParent2();
		}
		return returnEntry;
	}

	@Override
	@Nullable
	public DriveEntry getParent() {
		// Read access on the mount point is required before the parent is exposed.
		ensureReadAccess();
		return resolveParent();
	}

	@Override
	public void delete(OperationProgressListener listener) throws DriveOperationConflictException {
		// deleting requires write access at the mount path
		hasWrite(true);
		resolveTarget().delete(listener);
	}

	@Nonnull
	@Override
	public String getExtensionName() {
		return resolveTarget().getExtensionName();
	}

	boolean ensureReadAccess() {
		return hasRead(true);
	}

	boolean hasRead(boolean error) {
		return hasPermission2(error, PersistencePermissions.READ_ACCESS);
	}

	boolean checkWrite() {
		return hasWrite(true);
	}

	boolean hasWrite(boolean error) {
		return hasPermission2(error, PersistencePermissions.EDITOR);
	}

	/**
	 * Permission lookup for this entry, or for the mount point if a mount id is set
	 * 
	 * @param error if a missing permission should be reported as error
	 * @param permissionTypes the permission type strings
	 * @return true if the current user has one of the given permission
	 */
	boolean hasPermission2(boolean error, @Nonnull String... permissionTypes) {
		// When a mount id is set, permissions are checked on the mount point instead of this
		// entry's own id. Having any one of the given types is enough.
		if (mountId == null) {
			return Drive.getInstance().getPermissionChecker().hasPermission(getID(),
					error, permissionTypes);
		}
		return Drive.getInstance().getPermissionChecker().hasPermission(mountId, error, permissionTypes);
	}
}

/*
 * Keeps the sharing state of one drive entry: the permission-based share data and the set of
 * anonymous share links, each stored as Bon binary under its own persistence key. Share data is
 * read once and then served from memory. Links are re-read on every access and re-parsed only when
 * the stored bytes differ from the bytes last seen. Every change is written, logged to the drive
 * event log where applicable, and announced to observers as a SHARE event. Expired links are
 * removed whenever the link set is parsed or read, which writes the reduced set back and sends
 * REMOVE events.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveObserver.EventType;
import com.inet.drive.api.DriveObserver.EventType.ShareEvent.ShareOperation;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.feature.ShareAnonymLink;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.server.eventlog.DriveEventType;
import com.inet.drive.server.eventlog.PermissionsChangeLog;
import com.inet.drive.server.eventlog.ShareLinkChange;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ShareStore implements ShareFeature
{

  @Nonnull
  private final PersistentDriveEntry entry;

  /**
   * Both keys sit beside the entry's own storage path: share data under ".share" and links under
   * ".sharelinks".
   */
  private final String shareKey;

  private final String shareLinksKey;

  /**
   * Once true, loadShare never reads persistence again, so later outside changes to the share
   * record are not picked up by this instance.
   */
  private boolean shareLoaded;

  private boolean linksLoaded;

  /**
   * The raw bytes behind shareLinks; loadShareLinks compares fresh bytes against them to decide
   * whether to parse again.
   */
  private byte[] linksBytes;

  /**
   * Callers only ever receive copies of this object, so outside changes cannot alter the cached
   * state.
   */
  private volatile ShareData shareData;

  @Nonnull
  private LinkedHashSet<@Nonnull ShareAnonymLink> shareLinks = new LinkedHashSet<>();

  public ShareStore(@Nonnull PersistentDriveEntry entry)
  {
    this.entry = entry;
    shareKey = entry.storagePathFor(entry.getID()) + ".share";
    shareLinksKey = entry.storagePathFor(entry.getID()) + ".sharelinks";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setShareData(@Nullable ShareData data)
  {
    entry.checkEditAccess();
    loadShare();
    ShareData oldData = shareData;
    // Data without permissions counts as removing the share, so an emptied share leaves no record
    // behind.
    if (data == null || !data.hasPermissions())
    {
      storeShareData((ShareData)null);
      // A REMOVE event is sent only if a share existed before; removing nothing stays silent.
      if (oldData != null)
      {
        entry.getServer()
             .notifyObservers(EventType.SHARE,
                              new EventType.ShareEvent(entry, ShareOperation.REMOVE, oldData.getId(),
                                                       oldData.getPermissions(false).keySet(),
                                                       oldData.getPermissions(true).keySet(), shareData));
      }
    }
    else if (oldData == null)
    {
      storeShareData(data);
      entry.getServer().notifyObservers(EventType.SHARE,
                                        new EventType.ShareEvent(entry, ShareOperation.ADD, data.getId()));
    }
    else if (oldData.getId().equals(data.getId()))
    {
      // An unchanged share is neither written nor logged nor announced.
      if (!data.equals(oldData))
      {
        storeShareData(data);
        entry.getServer().notifyObservers(EventType.SHARE,
                                          new EventType.ShareEvent(entry, ShareOperation.UPDATE, oldData.getId(),
                                                                   oldData.getPermissions(false).keySet(),
                                                                   oldData.getPermissions(true).keySet(), shareData));
      }
    }
    else
    {
      // When the IDs differ, the old ID is passed into a new ShareData and the method runs again.
      setShareData(new ShareData(data, oldData.getId()));
    }
  }

  /**
   * Compares if the share permissions has changes, i.e. if we need to write a sharing event log.
   *
   * @return true if permission where changed.
   */
  public static boolean hasPermissionChanges(Map<GUID, Set<String>> oldMap, Map<GUID, Set<String>> newMap)
  {
    // Compares two maps of principal ID to permission names. For example, {A:[read]} and
    // {A:[read,write]} have the same keys but different sets for A, so the result is true.
    Set<GUID> objectsBefore = oldMap.keySet();
    Set<GUID> objectsAfter = newMap.keySet();
    // Different key sets already mean a change; the loop below only runs when both maps name the
    // same principals.
    if (!Objects.equals(objectsBefore, objectsAfter))
    {
      return true;
    }
    // content did not change, only the order can be changed, compare all groups
    for (GUID key : objectsBefore)
    {
      Set<String> permsBefore = oldMap.get(key);
      Set<String> permsAfter = newMap.get(key);
      if (permsAfter == null)
      {
        return true;
      }
      if (!permsBefore.equals(permsAfter))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Write the share data.
   *
   * @param shareData of the drive entry.
   */
  private void storeShareData(@Nullable ShareData shareData)
  {
    // Group permissions (true) and user permissions (false) are logged as separate events. Each
    // compares against the cached previous data, so the cache must be replaced only after both
    // comparisons.
    if (shareData == null)
    {
      DrivePersistenceUtils.writeBytes(shareKey, null);
      Map<GUID, Set<String>> groupsBefore = this.shareData == null ? new HashMap<>()
        : this.shareData.getPermissions(true);
      if (hasPermissionChanges(groupsBefore, new HashMap()))
      {
        DriveEventType.ChangeGroupShare.logEntry(entry, new PermissionsChangeLog(true, groupsBefore, new HashMap()));
      }

      Map<GUID, Set<String>> userBefore = this.shareData == null ? new HashMap<>()
        : this.shareData.getPermissions(false);
      if (hasPermissionChanges(userBefore, new HashMap()))
      {
        DriveEventType.ChangeUserShare.logEntry(entry, new PermissionsChangeLog(true, userBefore, new HashMap()));
      }
      this.shareData = null;
    }
    else
    {
      // The write happens before logging and before the cache update, so a failing write leaves
      // the cache unchanged.
      byte[] bon = new Bon().toBinary(shareData);
      DrivePersistenceUtils.writeBytes(shareKey, bon);
      Map<GUID, Set<String>> groupsBefore = this.shareData == null ? new HashMap<>()
        : this.shareData.getPermissions(true);
      if (hasPermissionChanges(groupsBefore, shareData.getPermissions(true)))
      {
        DriveEventType.ChangeGroupShare.logEntry(entry,
                                                 new PermissionsChangeLog(true, groupsBefore,
                                                                          shareData.getPermissions(true)));
      }

      Map<GUID, Set<String>> userBefore = this.shareData == null ? new HashMap<>()
        : this.shareData.getPermissions(false);
      if (hasPermissionChanges(userBefore, shareData.getPermissions(false)))
      {
        DriveEventType.ChangeUserShare.logEntry(entry,
                                                new PermissionsChangeLog(true, userBefore,
                                                                         shareData.getPermissions(false)));
      }

      // A copy is cached so the caller's object cannot later change the stored state.
      this.shareData = new ShareData(shareData);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable ShareData getShareData()
  {
    entry.checkReadAccess();

    loadShare();
    ShareData shareData = this.shareData;
    return shareData == null ? null : new ShareData(shareData);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addAnonymLink(@Nonnull ShareAnonymLink anymShareAccess)
  {
    // The system-wide share-link permission is checked before the entry's own edit access.
    if (!SystemPermissionChecker.checkAccess(DrivePermission.DRIVE_SHARE_LINK_PERMISSION))
    {
      throw new AccessDeniedException(DrivePermission.DRIVE_SHARE_LINK_PERMISSION);
    }

    // A link that belongs to a different entry is ignored without error.
    if (anymShareAccess.getDriveEntryID().equals(entry.getID()))
    {
      entry.checkEditAccess();

      @Nonnull
      LinkedHashSet<@Nonnull ShareAnonymLink> accessLinks = getShareLinks();
      // The set keeps an existing equal element, yet the set is still saved, logged and announced.
      accessLinks.add(anymShareAccess);
      saveShareLinks(accessLinks);
      DriveEventType.AddShareLink.logEntry(entry, anymShareAccess.getId());

      entry.getServer()
           .notifyObservers(EventType.SHARE,
                            new EventType.ShareEvent(entry, ShareOperation.ADD, anymShareAccess.getId()));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeShare(@Nonnull String id)
  {
    if (!SystemPermissionChecker.checkAccess(DrivePermission.DRIVE_SHARE_LINK_PERMISSION))
    {
      throw new AccessDeniedException(DrivePermission.DRIVE_SHARE_LINK_PERMISSION);
    }
    entry.checkEditAccess();

    @Nonnull
    LinkedHashSet<@Nonnull ShareAnonymLink> accessLinks = getShareLinks();
    // Links are matched by ID only; an unknown ID changes nothing and sends no event.
    ShareAnonymLink remove = null;
    // check if the link is already known
    for (ShareAnonymLink link : accessLinks)
    {
      if (link.getId().equals(id))
      {
        remove = link;
        break;
      }
    }
    if (remove != null)
    {
      accessLinks.remove(remove);
      saveShareLinks(accessLinks);
      DriveEventType.RemoveShareLink.logEntry(entry, id);

      entry.getServer().notifyObservers(EventType.SHARE, new EventType.ShareEvent(entry, ShareOperation.REMOVE, id));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearShares()
  {
    if (!SystemPermissionChecker.checkAccess(DrivePermission.DRIVE_SHARE_LINK_PERMISSION))
    {
      throw new AccessDeniedException(DrivePermission.DRIVE_SHARE_LINK_PERMISSION);
    }
    entry.checkEditAccess();

    @Nonnull
    HashSet<@Nonnull ShareAnonymLink> accessLinks = getShareLinks();
    // The empty set is saved first; REMOVE events for each former link follow from the local copy
    // taken before.
    saveShareLinks(new LinkedHashSet<>());

    for (ShareAnonymLink link : accessLinks)
    {
      DriveEventType.RemoveShareLink.logEntry(entry, link.getId());
      entry.getServer().notifyObservers(EventType.SHARE,
                                        new EventType.ShareEvent(entry, ShareOperation.REMOVE, link.getId()));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateAnonymLink(@Nonnull ShareAnonymLink anymShareAccess)
  {
    if (!SystemPermissionChecker.checkAccess(DrivePermission.DRIVE_SHARE_LINK_PERMISSION))
    {
      throw new AccessDeniedException(DrivePermission.DRIVE_SHARE_LINK_PERMISSION);
    }

    if (anymShareAccess.getDriveEntryID().equals(entry.getID()))
    {
      entry.checkEditAccess();
      @Nonnull
      LinkedHashSet<@Nonnull ShareAnonymLink> accessLinks = readShareLinks();
      boolean change = false;
      ShareAnonymLink oldLink = null;
      for (ShareAnonymLink link : accessLinks)
      {
        if (link.getId().equals(anymShareAccess.getId()))
        {
          oldLink = link;
          // The change flag reflects the last link with a matching ID, compared field by field
          // through equalsObject.
          change = !link.equalsObject(anymShareAccess);
        }
      }
      if (change)
      {
        // Removing before adding makes the new instance replace the stored one, because add alone
        // keeps an existing equal element.
        accessLinks.remove(anymShareAccess);
        accessLinks.add(anymShareAccess);
        saveShareLinks(accessLinks);
        DriveEventType.ChangeShareLink.logEntry(entry, new ShareLinkChange(oldLink, anymShareAccess));

        entry.getServer().notifyObservers(EventType.SHARE,
                                          new EventType.ShareEvent(entry, ShareOperation.UPDATE,
                                                                   anymShareAccess.getId()));

      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull List<@Nonnull ShareAnonymLink> getAnonymLinks()
  {
    // Without the share-link permission, an empty list is returned instead of an exception, so
    // listing never fails for such users.
    if (!SystemPermissionChecker.checkAccess(DrivePermission.DRIVE_SHARE_LINK_PERMISSION))
    {
      return new ArrayList<>();
    }

    entry.checkReadAccess();
    return new ArrayList<>(getShareLinks());
  }

  /**
   * Load the share data from the persistence (when needed).
   */
  private void loadShare()
  {
    if (!shareLoaded)
    {
      byte[] bon = DrivePersistenceUtils.readBytes(shareKey);
      if (bon == null || bon.length == 0)
      {
        shareData = null;
      }
      else
      {
        try
        {
          shareData = new Bon().fromBinary(bon, ShareData.class);
        }
        catch (Exception e)
        {
          // Corrupt share data is logged and erased, so the error is reported once and the entry
          // then behaves as unshared.
          DrivePlugin.LOGGER.error(DrivePlugin.MSG_SERVER.getMsg("drive.entry.corrupt.share",
                                                                 entry.getID(), entry.getPath()),
                                   e);
          DrivePersistenceUtils.writeBytes(shareKey, null);
          shareData = null;
        }
      }
      shareLoaded = true;
    }
  }

  /**
   * Reload the share links if the persisted data has changed.
   */
  private void loadShareLinks()
  {
    byte[] bytes = DrivePersistenceUtils.readBytes(shareLinksKey);
    // The bytes are read on every call; parsing and expiry checks happen only on the first call or
    // after the stored bytes changed.
    if (!this.linksLoaded || !Arrays.equals(this.linksBytes, bytes))
    {
      this.linksBytes = bytes;
      this.linksLoaded = true;
      this.shareLinks = parseShareLinks(bytes);
    }
  }

  private @Nonnull LinkedHashSet<@Nonnull ShareAnonymLink> readShareLinks()
  {
    byte[] bon = DrivePersistenceUtils.readBytes(shareLinksKey);
    return parseShareLinks(bon);
  }

  private @Nonnull LinkedHashSet<@Nonnull ShareAnonymLink> parseShareLinks(byte[] bon)
  {
    LinkedHashSet<@Nonnull ShareAnonymLink> result;
    if (bon == null || bon.length == 0)
    {
      result = new LinkedHashSet<>();
    }
    else
    {
      try
      {
        LinkedHashSet<ShareAnonymLink> set = new Bon().fromBinary(bon, LinkedHashSet.class, ShareAnonymLink.class);
        if (set == null || set.isEmpty())
        {
          result = new LinkedHashSet<>();
        }
        else
        {
          // Expired links are dropped at parse time, which may write the reduced set back and send
          // REMOVE events.
          result = new LinkedHashSet<>(removeExpired(set));
        }
      }
      catch (Exception e)
      {
        DrivePlugin.LOGGER.error(DrivePlugin.MSG_SERVER.getMsg("drive.entry.corrupt.sharelinks",
                                                               entry.getID(), entry.getPath()),
                                 e);
        DrivePersistenceUtils.writeBytes(shareLinksKey, null);
        result = new LinkedHashSet<>();
      }
    }
    return result;
  }

  /**
   * Synchronized together with saveShareLinks, so the cached set and bytes are not replaced while
   * they are read. The caller gets a copy it may modify.
   */
  public synchronized @Nonnull LinkedHashSet<@Nonnull ShareAnonymLink> getShareLinks()
  {
    loadShare();
    loadShareLinks();
    // Expiry is checked again here, because links may have expired since the bytes were last
    // parsed.
    return new LinkedHashSet<>(removeExpired(shareLinks));
  }

  private @Nonnull Set<@Nonnull ShareAnonymLink> removeExpired(@Nonnull Set<@Nonnull ShareAnonymLink> shareLinks)
  {
    boolean change = false;
    // A first pass only detects whether anything expired, so the common case returns the same set
    // without writing.
    for (ShareAnonymLink link : shareLinks)
    {
      if (link.isExpired())
      {
        change = true;
        break;
      }
    }
    if (!change)
    {
      return shareLinks;
    }
    else
    {
      @Nonnull
      LinkedHashSet<@Nonnull ShareAnonymLink> keep = new LinkedHashSet<>();
      @Nonnull
      LinkedHashSet<@Nonnull ShareAnonymLink> delete = new LinkedHashSet<>();

      for (ShareAnonymLink link : shareLinks)
      {
        if (link.isExpired())
        {
          delete.add(link);
        }
        else
        {
          keep.add(link);
        }
      }
      // The reduced set is persisted before the REMOVE events go out, so observers reading the
      // links see them already gone.
      saveShareLinks(keep);
      for (ShareAnonymLink link : delete)
      {
        entry.getServer().notifyObservers(EventType.SHARE,
                                          new EventType.ShareEvent(entry, ShareOperation.REMOVE, link.getId()));
      }
      return keep;
    }
  }

  private synchronized void saveShareLinks(@Nonnull LinkedHashSet<@Nonnull ShareAnonymLink> shareLinks)
  {
    byte[] bon = new Bon().toBinary(shareLinks);

    DrivePersistenceUtils.writeBytes(shareLinksKey, bon);
    // Updating the cached bytes together with the set means the next loadShareLinks finds matching
    // bytes and does not parse again.
    this.shareLinks = shareLinks;
    this.linksBytes = bon;
    this.linksLoaded = true;
  }
}

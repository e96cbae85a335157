package com.inet.drive.server.sharing;

import com.inet.annotations.JsonData;
import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.feature.ShareAnonymLink;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.server.persistence.PersistenceContext;
import com.inet.drive.server.persistence.PersistenceLocks;
import com.inet.drive.server.search.SearchBackend;
import com.inet.drive.webgui.server.DriveProvider;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.permissions.AccessDeniedException;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.thread.EventDispatcher;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *
 * Manages shares data (e.g. which user will get which share and which user is a link visitor).
 *
 */
public class ShareManager implements DriveObserver {

  private static final String LOCK_KEY_SHAREMANAGER_CACHE = "LOCK_KEY_SHAREMANAGER_CACHE";

  private static final String LOCK_KEY_SHAREMANAGER_LISTENER = "LOCK_KEY_SHAREMANAGER_LISTENER";

  private static final String PATH_SHARE_DATA = "/drive/share/";

  private static volatile ShareManager sharedInstance;


  private MemoryStoreMap<String, String> shareIdToEntryId = new MemoryStoreMap<>(600, true);

  private MemoryStoreMap<String, String> entryIdToShareId = new MemoryStoreMap<>(600, true);

  private ConcurrentHashMap<@Nonnull GUID, EventDispatcher<ShareListener>> userListeners = new ConcurrentHashMap<>();

  private ConcurrentHashMap<@Nonnull GUID, Set<String>> groupShareIds = new ConcurrentHashMap<>();

  private ConcurrentHashMap<@Nonnull GUID, Set<String>> userShareIds = new ConcurrentHashMap<>();

  private static final ThreadLocal<ServerLock> activeLock = new ThreadLocal<>();


  public static ShareManager getInstance() {
    if (sharedInstance == null) {
      synchronized (ShareManager.class) {
        if (sharedInstance == null) {
          ShareManager instance = new ShareManager();
          DriveProvider.getDrive().addObserver(instance);
          sharedInstance = instance;
        }
      }
    }
    return sharedInstance;
  }

  /**
   * Returns all indexed share ID to the specified {@code user}.
   *
   * @param user the user.
   * @return a set of share ID.
   */
  @Nonnull
  private HashSet<String> getIndexedShareIDs(@Nonnull GUID user) {
    final HashSet<String> ids = new HashSet<>();

    if (UserManager.getRecoveryEnabledInstance().getUserAccount(user) != null) {
      synchronized (LOCK_KEY_SHAREMANAGER_CACHE) {
        ids.addAll(getCachedShareIDs(false, user));
        Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser(user);

        if (groups != null) {
          for (UserGroupInfo userGroupInfo : groups) {
            ids.addAll(getCachedShareIDs(true, userGroupInfo.getID()));
          }
        }
      }
    }

    return ids;
  }

  @Nonnull
  private Set<String> getCachedShareIDs(boolean groupValue, @Nonnull GUID id) {
    Map<GUID, Set<String>> cache = groupValue ? groupShareIds : userShareIds;
    String cacheTag = groupValue ? SearchBackend.SHARED_GROUPS.getTag() : SearchBackend.SHARED_USERS.getTag();

    return cache.computeIfAbsent(id, key -> searchShareIDs(cacheTag, key));
  }

  @Nonnull
  private Set<String> searchShareIDs(@Nonnull String cacheTag, @Nonnull GUID key) {
    Set<String> result = new HashSet<>();
    IndexSearchEngine engine = ((ServerDrive)DriveProvider.getDrive()).getSearchManager().getSearchEngine();
    SearchCondition condition = new SearchCondition(cacheTag, SearchCondition.SearchTermOperator.Contains, key);
    SearchCommand command = new SearchCommand(new SearchExpression[] { condition });
    Set<String> ids = engine.simpleSearch(command);
    if (!ids.isEmpty()) {
      try (UserAccountScope scope = UserAccountScope.createPrivileged()) {

        for (String id : ids) {
          DriveEntry entryByID = DriveProvider.getDrive().resolve(id);
          if (entryByID != null) {
            getShareID(entryByID).ifPresent(result::add);
          }
        }
      }
    }

    return Collections.synchronizedSet(result);
  }

  @Nonnull
  private Optional<String> getShareID(@Nonnull DriveEntry entry) {
    ShareFeature share = entry.getFeature(DriveEntry.SHARE);
    if (share != null) {
      ShareData shareData = share.getShareData();
      if (shareData != null) {
        return Optional.of(shareData.getId());
      }
    }

    return Optional.empty();
  }

  /**
   * Adds a new cached share ID to the specified {@code user}.
   *
   * @param groupValue {@code true} if the specified {@code user} is a {@code Group} otherwise {@code false}.
   * @param user the user.
   * @param id share ID.
   */
  private void addCachedShare(boolean groupValue, @Nonnull GUID user, String id) {
    getCachedShareIDs(groupValue, user).add(id);
  }

  /**
   * Removes the given share ID from the cache.
   *
   * @param groupValue {@code true} if the specified {@code user} is a {@code Group} otherwise {@code false}.
   * @param user the user.
   * @param s share ID.
   */
  private void removeCachedShare(boolean groupValue, @Nonnull GUID user, @Nonnull String s) {
    getCachedShareIDs(groupValue, user).remove(s);
  }

  /**
   * Register a new listener for share changes.
   *
   * @param shareListener the listener.
   */
  public void addListener(@Nonnull ShareListener shareListener) {
    try (ServerLock lock = Persistence.getRecoveryEnabledInstance().getWriteLock(LOCK_KEY_SHAREMANAGER_LISTENER, 1000)) {
      userListeners.computeIfAbsent(shareListener.getUserID(), user -> new EventDispatcher<>(false))
        .registerListener(shareListener);
    }
  }

  /**
   * Unregister a listener for share changes.
   *
   * @param shareListener the listener.
   */
  public void removeListener(ShareListener shareListener) {
    try (ServerLock lock = Persistence.getRecoveryEnabledInstance().getWriteLock(LOCK_KEY_SHAREMANAGER_LISTENER, 1000)) {
      EventDispatcher<ShareListener> eventDispatcher = userListeners.get(shareListener.getUserID());
      if (eventDispatcher != null) {
        eventDispatcher.unregisterListener(shareListener);
        if (eventDispatcher.getListeners().isEmpty()) {
          userListeners.remove(shareListener.getUserID());
        }
      }
    }
  }

  @Nullable
  private EventDispatcher<ShareListener> getDispatcher(@Nonnull GUID userID) {
    try (ServerLock lock = Persistence.getRecoveryEnabledInstance().getReadLock(LOCK_KEY_SHAREMANAGER_LISTENER, 1000)) {
      return userListeners.get(userID);
    }
  }

  @Nonnull
  private Set<@Nonnull GUID> getListenerUserIDs() {
    try (ServerLock lock = Persistence.getRecoveryEnabledInstance().getReadLock(LOCK_KEY_SHAREMANAGER_LISTENER, 1000)) {
      return new HashSet<>(userListeners.keySet());
    }
  }

  /**
   * Cleanup the share data for unknown users.
   */
  public static void cleanupShareData() {
    for (PersistenceEntry share : Persistence.getRecoveryEnabledInstance().resolve(PATH_SHARE_DATA).getChildren()) {
      String userID = share.getName();
      if (UserManager.getRecoveryEnabledInstance().getUserAccount(GUID.valueOf(userID)) == null) {
        DrivePlugin.LOGGER.debug("User " + userID + " not found so the drive share ids will be removed!");
        share.deleteValue();
      }
    }
  }

  /**
   * Returns the DriveEntry ID for a share ID.
   *
   * @param shareId the share ID.
   * @return the entry ID
   */
  @Nullable
  public String findEntryId(@Nullable String shareId) {
    String entryId = shareIdToEntryId.get(shareId);
    if (entryId == null) {
      IndexSearchEngine engine = ((ServerDrive)DriveProvider.getDrive()).getSearchManager().getSearchEngine();
      SearchCondition condition = new SearchCondition(SearchBackend.SHARE_ID.getTag(), SearchCondition.SearchTermOperator.Contains, shareId);
      SearchCommand command = new SearchCommand(new SearchExpression[] { condition });
      Set<String> ids = engine.simpleSearch(command);

      if (ids.isEmpty()) {
        return null;
      }
      entryId = ids.iterator().next();

      shareIdToEntryId.put(shareId, entryId);
      entryIdToShareId.put(entryId, shareId);
    }
    return entryId;
  }

  /**
   * Get the {@link DriveEntry} of the given share id.
   *
   * @param id share id
   * @return the {@link DriveEntry}
   */
  @Nullable
  public DriveEntry getEntryByShareId(String id) {
    String entryId = findEntryId(id);
    if (entryId == null) {
      return null;
    }

    try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
      DriveEntry driveEntry = DriveProvider.getDrive().resolve(entryId);
      if (driveEntry == null) {
        shareIdToEntryId.remove(id);
      }
      return driveEntry;
    }
  }

  @Nullable
  public ShareData getShareData(@Nonnull String shareId) {
    DriveEntry entry = getEntryByShareId(shareId);
    if (entry != null) {
      try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
        ShareFeature shareFeature = entry.getFeature(DriveEntry.SHARE);
        if (shareFeature != null) {
          ShareData data = shareFeature.getShareData();
          if (data != null && data.getId().equals(shareId)) {
            return data;
          }
        }
      }
    }
    return null;
  }

  @Nullable
  public ShareAnonymLink getAnonymousLink(@Nonnull String shareId) {
    DriveEntry entry = getEntryByShareId(shareId);
    if (entry != null) {
      ShareFeature shareFeature = entry.getFeature(DriveEntry.SHARE);
      if (shareFeature != null) {
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
          for (ShareAnonymLink anonymousLink : shareFeature.getAnonymousLinks()) {
            if (anonymousLink.getId().equals(shareId)) {
              return anonymousLink;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns {@code true} if the given share (and associated) ID is a valid one. The ID is valid only if it is not
   * expired and (also) not deleted.
   *
   * @param shareId given share ID.
   * @return {@code true} if the given share (and associated) ID is a valid one.
   */
  public boolean hasValidAnonymousLink(@Nonnull String shareId) {
    if (!DriveIDUtils.isShareID(shareId)) {
      return false;
    }
    String uuid = DriveIDUtils.getSharedRootID(shareId);
    if (uuid == null) {
      return false;
    }
    if (DriveIDUtils.getProviderID(shareId) != null) {
      return false;
    }
    DriveEntry entry = getEntryByShareId(shareId);
    if (entry != null) {
      ShareFeature shareFeature = entry.getFeature(DriveEntry.SHARE);
      if (shareFeature != null) {
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
          for (ShareAnonymLink anonymousLink : shareFeature.getAnonymousLinks()) {
            if (anonymousLink.getId().equals(shareId) && !anonymousLink.isExpired()) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  @Nonnull
  public HashSet<String> getHiddenShareIDs(@Nonnull GUID user) {
    return new HashSet<>(loadUserShareData(user).getHiddenShareIDs());
  }

  /**
   * Returns all visible share IDs for the specified {@code user}.
   *
   * @param user the user.
   * @return a set containing share IDs.
   */
  @Nonnull
  public HashSet<String> getVisibleShareIDs(@Nonnull GUID user) {
    HashSet<String> ids = getIndexedShareIDs(user);
    ShareUserData shareUserData = loadUserShareData(user);
    ids.removeAll(shareUserData.getHiddenShareIDs()); // remove the hidden shares;
    ids.addAll(shareUserData.getShareAccesses().keySet()); // add the password shared

    return ids;
  }

  /**
   * Check and verifies the given password for the the share specified by {@code shareId}.
   *
   * @param shareId the share ID.
   * @param user the user.
   * @param linkPassword the given password.
   * @throws AccessDeniedException if the password does not match with the original one.
   */
  public void verifyLinkPassword(@Nonnull String shareId, @Nonnull GUID user, @Nullable String linkPassword)
          throws AccessDeniedException {
    ShareAnonymLink anonymousLink = getAnonymousLink(shareId);
    if (anonymousLink != null && anonymousLink.getPassword() != null) {
      // The given link is secured by a password so check it.
      if (!anonymousLink.getPassword().equals(linkPassword)) {
        throw new AccessDeniedException("Invalid password");
      }

      grantShareAccess(user, shareId);
    }
  }

  /**
   * Grant the access for the specified {@code user} to the share specified by {@code shareId}.
   *
   * @param user the user.
   * @param shareId the share id.
   */
  private void grantShareAccess(@Nonnull GUID user, @Nonnull String shareId) {
    PersistenceEntry shareEntry = getUserShareEntry(user);
    try {
      try (ServerLock entryLock = PersistenceLocks.lockEntry(shareEntry)) {
        ShareUserData shareUserData = loadUserShareData(user);
        Map<String, Boolean> currAcs = new HashMap<>(shareUserData.getShareAccesses()); // clone the old one
        currAcs.put(shareId, true); //apply the new changes
        shareUserData.setShareAccesses(currAcs);

        saveUserShareData(shareEntry, shareUserData);
      }
    } catch (TimeoutException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Runs the action with the locked share entry of the user. If the current thread already holds a lock, the action
   * runs directly.
   */
  @Nullable
  private static <T> T runWithUserLock(@Nonnull GUID user, @Nonnull Function<@Nonnull PersistenceEntry, T> action,
                                       @Nullable Supplier<T> onFailure) {
    if (activeLock.get() != null) {
      PersistenceEntry shareEntry = getUserShareEntry(user);
      return action.apply(shareEntry);
    }

    PersistenceEntry shareEntry = getUserShareEntry(user);
    try {
      try (ServerLock entryLock = PersistenceLocks.lockEntry(shareEntry)) {
        activeLock.set(entryLock);
        return action.apply(shareEntry);
      }
    } catch (TimeoutException e) {
      throw new RuntimeException(e);
    } finally {
      activeLock.set(null);
    }
  }

  @Nonnull
  private static PersistenceEntry getUserShareEntry(@Nonnull GUID user) {
    return Persistence.getRecoveryEnabledInstance().resolve(PATH_SHARE_DATA + user);
  }

  /**
   * Returns {@code true} if the access of the share with the specified {@code shareId} is allowed otherwise
   * {@code false}.
   *
   * @param shareId the share ID.
   * @param user the user.
   * @return {@code true} if the access is allowed.
   */
  public boolean canAccessShare(@Nonnull String shareId, @Nonnull GUID user) {
    ShareData shareData = getShareData(shareId);
    if (shareData != null) {
      return hasSharePermission(shareData, user); //shared with users or groups, so access depends on the permissions.
    }

    ShareAnonymLink anonymousLink = getAnonymousLink(shareId);
    if (anonymousLink == null) {
      return false; //not shared, so access is denied.
    } else if (anonymousLink.getPassword() == null) {
      return true; //shared without authentication so access is allowed.
    }

    //we only get here if the given share is secured by a password.
    Map<String, Boolean> shareAccesses = loadUserShareData(user).getShareAccesses();
    Boolean access = shareAccesses.get(shareId);

    return Boolean.TRUE.equals(access);
  }

  /**
   * Returns {@code true} if the specified {@code user} or one of its groups is contained in the share permissions.
   *
   * @param shareData the share data.
   * @param user the user.
   * @return {@code true} if the user is permitted.
   */
  private static boolean hasSharePermission(@Nonnull ShareData shareData, @Nonnull GUID user) {
    if (shareData.getPermissions(false).containsKey(user)) {
      return true;
    }
    Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser(user);
    if (groups != null) {
      Map<GUID, ?> groupPermissions = shareData.getPermissions(true);
      for (UserGroupInfo groupInfo : groups) {
        if (groupPermissions.containsKey(groupInfo.getID())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Show the share to the specified user
   *
   * @param shareId the share id
   * @param user the user id
   */
  public void showShareToUser(@Nonnull String shareId, @Nonnull GUID user) {
    final ShareAnonymLink anonymousLink = getAnonymousLink(shareId);
    runWithUserLock(user, (Function<PersistenceEntry, Object>)shareEntry -> {

      ShareUserData shareUserData = loadUserShareData(user);
      if (anonymousLink == null) {
        HashSet<String> ids = new HashSet<>(shareUserData.getHiddenShareIDs());
        ids.remove(shareId);
        shareUserData.setHiddenShareIDs(ids);
      } else {
        Boolean access = anonymousLink.getPassword() == null ? null : Boolean.valueOf(Boolean.TRUE.equals(shareUserData.getShareAccesses().get(shareId)));
        Map<String, Boolean> currentAccess = new HashMap<>(shareUserData.getShareAccesses());
        currentAccess.remove(shareId);
        currentAccess.put(shareId, access);
        shareUserData.setShareAccesses(currentAccess);
      }

      saveUserShareData(shareEntry, shareUserData);

      return null;
    }, null);

    dispatchShareChanged(shareId, user, true);
  }

  /**
   * Hide a share for the given user.
   *
   * @param shareId the share id
   * @param user the user id
   */
  public void hideShareFromUser(@Nonnull String shareId, @Nonnull GUID user) {

    runWithUserLock(user, (Function<PersistenceEntry, Object>)shareEntry -> {

      ShareUserData shareUserData = loadUserShareData(user);
      boolean ownShare = getShareData(shareId) != null;
      if (ownShare) {
        HashSet<String> ids = new HashSet<>(shareUserData.getHiddenShareIDs());
        ids.add(shareId);
        shareUserData.setHiddenShareIDs(ids);
      } else {
        Map<String, Boolean> currentAccess = new HashMap<>(shareUserData.getShareAccesses());
        currentAccess.remove(shareId);
        shareUserData.setShareAccesses(currentAccess);
      }

      saveUserShareData(shareEntry, shareUserData);

      return null;
    }, null);

    dispatchShareChanged(shareId, user, false);
  }

  private void dispatchShareChanged(String shareId, GUID user, boolean show) {
    HashSet<String> hiddenShareIDs = new HashSet<>(getHiddenShareIDs(user));
    HashSet<String> visibleShareIDs = new HashSet<>(getVisibleShareIDs(user));
    HashSet<String> allShareIDs = new HashSet<>(hiddenShareIDs);
    allShareIDs.addAll(visibleShareIDs);

    boolean dispatchSharedWithMe = (show && (allShareIDs.isEmpty() || (allShareIDs.size() == 1 && allShareIDs.contains(shareId)))) //add event
            || (!show && hiddenShareIDs.isEmpty() && visibleShareIDs.isEmpty()); //remove event

    EventDispatcher<ShareListener> disp = getDispatcher(user);
    if (disp != null) {
      disp.dispatchEvent(l -> {
        try {
          if (show) {
            if (dispatchSharedWithMe) {
              l.onShareAdded("SharedWithMe");
            }
            l.onShareAdded(shareId);
          } else {
            l.onShareRemoved(shareId);
            if (dispatchSharedWithMe) {
              l.onShareRemoved("SharedWithMe");
            }
          }
        } catch (Exception e) {
          DrivePlugin.LOGGER.debug("Failed to notify observer: " + l, e);
        }
      });
    }
  }

  /**
   * Delete the user share data
   *
   * @param userID the users id
   */
  public void deleteUserShareData(@Nonnull GUID userID) {
    PersistenceEntry userEntry = getUserShareEntry(userID);
    if (!userEntry.exists()) {
      return;
    }

    try (ServerLock entryLock = PersistenceLocks.lockEntry(userEntry)) {
      userEntry.deleteValue();
    } catch (TimeoutException e) {
      throw new RuntimeException(e);
    }

  }

  @Nonnull
  private static ShareUserData loadUserShareData(@Nonnull GUID user) {
    return runWithUserLock(user, (Function<PersistenceEntry, ShareUserData>)shareEntry -> {

      byte[] bytes = shareEntry.getBytes();
      if (bytes != null) {
        ShareUserData result = null;
        try {
          result = new Bon().fromBinary(bytes, ShareUserData.class);
        } catch (Throwable t) {
          DrivePlugin.LOGGER.debug("Will be deleted because of wrong data format. " + shareEntry.getPath(), t);
          shareEntry.deleteValue();
        }
        if (result != null) {
          pruneHiddenShares(result, user);
          return result;
        }
      }

      return new ShareUserData();
    }, () -> new ShareUserData());
  }

  private static void pruneHiddenShares(@Nonnull ShareUserData userData, @Nonnull GUID user) {
    HashSet<String> hiddenShareIDs = new HashSet<>(userData.getHiddenShareIDs());
    Set<String> toRemove = new HashSet<>();

    synchronized (LOCK_KEY_SHAREMANAGER_CACHE) {
      for (String hiddenID : hiddenShareIDs) {
        boolean ok = false;
        if (getInstance().getCachedShareIDs(false, user).contains(hiddenID)) {
          ok = true;
        }
        for (UserGroupInfo groupInfo : Optional.ofNullable(UserGroupManager.getInstance().getGroupsForUser(user)).orElse(Collections.emptySet())) {
          if (getInstance().getCachedShareIDs(true, groupInfo.getID()).contains(hiddenID)) {
            ok = true;
          }
        }
        if (!ok) {
          toRemove.add(hiddenID);
        }
      }
    }

    hiddenShareIDs.removeAll(toRemove);
    userData.setHiddenShareIDs(hiddenShareIDs);
  }

  private static void saveUserShareData(@Nonnull PersistenceEntry shareEntry, @Nonnull ShareUserData shareUserData) {
    if (shareUserData.getShareAccesses().isEmpty() && shareUserData.getHiddenShareIDs().isEmpty()) {
      shareEntry.deleteValue();
    } else {
      shareEntry.setBytes(new Bon().toBinary(shareUserData));
    }
  }

  @JsonData
  public static class ShareUserData {

    @Nonnull
    HashSet<String> hiddenShareIDs = new HashSet<>();

    @Nonnull
    Map<String, Boolean> shareAccesses = new HashMap<>();

    private ShareUserData() {
    }

    /**
     * Return the set of hidden share IDs for the current user.
     *
     * @return set of share IDs.
     */
    @Nonnull
    public HashSet<String> getHiddenShareIDs() {
      return hiddenShareIDs;
    }

    /**
     * Return a map with shared IDs where their values are Boolean objects which represent whether the current user has
     * access to the shared ID or not.
     *
     * @return map with share access of the current user.
     */
    @Nonnull
    public Map<String, Boolean> getShareAccesses() {
      return shareAccesses;
    }

    /**
     * Change the hidden share IDs of the current user.
     *
     * @param hiddenShareIDs the new hidden share IDs.
     */
    public void setHiddenShareIDs(@Nonnull HashSet<String> hiddenShareIDs) {
      this.hiddenShareIDs = hiddenShareIDs;
    }

    /**
     * Change the share accesses of the current user.
     *
     * @param shareAccesses the share access.
     */
    public void setShareAccesses(@Nonnull Map<String, Boolean> shareAccesses) {
      this.shareAccesses = shareAccesses;
    }
  }

  interface ShareTask<T> {
    T execute();
  }

  interface ThrowingShareTask<T, E extends Throwable> {
    T execute() throws E;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean synchronizedEvent() {
    return true;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public <T> void changed(@Nonnull EventType<T> evt, @Nonnull T eventData) {
    if (evt == EventType.SHARE) {
      EventType.ShareEvent shareEvent = (EventType.ShareEvent)eventData;
      DriveEntry eventDriveEntry = shareEvent.getEntry();
      if (shareEvent.getType() == EventType.ShareEvent.ShareAction.REMOVE) {
        // remove
        shareIdToEntryId.remove(shareEvent.getShareId());
        entryIdToShareId.remove(eventDriveEntry.getID());
      } else {
        // add, change
        shareIdToEntryId.put(shareEvent.getShareId(), eventDriveEntry.getID());
        entryIdToShareId.put(eventDriveEntry.getID(), shareEvent.getShareId());
      }

      ShareFeature shareFeature = eventDriveEntry.getFeature(DriveEntry.SHARE);
      if (shareFeature == null) {
        return;
      }

      ShareData shareData;
      try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
        for (ShareAnonymLink anonymousLink : shareFeature.getAnonymousLinks()) {
          if (shareEvent.getShareId().equals(anonymousLink.getId())) {
            if (shareEvent.getType() == EventType.ShareEvent.ShareAction.REMOVE) {
              ForkJoinPool.commonPool().execute(() -> {

                for (GUID user : getListenerUserIDs()) {
                  if (getVisibleShareIDs(user).contains(shareEvent.getShareId())) {
                    hideShareFromUser(shareEvent.getShareId(), user);
                  }
                }
              });
            }
            return;
          }
        }

        shareData = shareFeature.getShareData();

        if (shareData == null) {
          // remove all old entries
          ForkJoinPool.commonPool().execute(() -> {
            for (GUID user : getListenerUserIDs()) {
              if (getVisibleShareIDs(user).contains(shareEvent.getShareId())) {
                hideShareFromUser(shareEvent.getShareId(), user);
              }
            }
          });
        } else if (!shareData.getId().equals(shareEvent.getShareId())) {
          return;
        }
      }

      Set<GUID> resetUsers = shareEvent.getRevokedGUIDs();
      Set<GUID> resetGroups = shareEvent.getGrantedGUIDs();

      Map<GUID, ?> users = shareData == null ? new HashMap<>() : shareData.getPermissions(false);
      Map<GUID, ?> groups = shareData == null ? new HashMap<>() : shareData.getPermissions(true);

      ForkJoinPool.commonPool().execute(() -> {
        synchronized (LOCK_KEY_SHAREMANAGER_CACHE) {
          for (GUID user : resetUsers) {
            if (!users.containsKey(user)) {
              removeCachedShare(false, user, shareEvent.getShareId());
            }
          }

          for (GUID group : resetGroups) {
            if (!groups.containsKey(group)) {
              removeCachedShare(true, group, shareEvent.getShareId());
            }
          }

          for (@Nonnull
               GUID user : users.keySet()) {
            if (!resetUsers.contains(user)) {
              addCachedShare(false, user, shareEvent.getShareId());
            }
          }

          for (@Nonnull
               GUID group : groups.keySet()) {
            if (!resetGroups.contains(group)) {
              addCachedShare(true, group, shareEvent.getShareId());
            }
          }
        }

        // notify listeners
        for (GUID userID : getListenerUserIDs()) {
          boolean old = resetUsers.contains(userID);
          boolean curr = users.containsKey(userID);
          Set<UserGroupInfo> groupsForUser = Optional.ofNullable(UserGroupManager.getInstance().getGroupsForUser(userID)).orElse(Collections.emptySet());

          for (UserGroupInfo groupInfo : groupsForUser) {
            old |= resetGroups.contains(groupInfo.getID());
            curr |= groups.containsKey(groupInfo.getID());
          }

          if (old != curr) {
            dispatchShareChanged(shareEvent.getShareId(), userID, curr);
          }
        }
      });
    } else if (evt == EventType.REMOVED) {
      EventType.RemoveEvent removeEvent = (EventType.RemoveEvent)eventData;
      String id = entryIdToShareId.get(removeEvent.getId());
      if (id != null) {
        shareIdToEntryId.remove(id);
        entryIdToShareId.remove(removeEvent.getId());
        ForkJoinPool.commonPool().execute(() -> {
          try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            synchronized (LOCK_KEY_SHAREMANAGER_CACHE) {
              for (GUID group : groupShareIds.keySet()) {
                Set<String> set = groupShareIds.get(group);
                if (set != null) {
                  set.remove(id);
                }
              }
              for (GUID user : userShareIds.keySet()) {
                Set<String> set = userShareIds.get(user);
                if (set != null) {
                  set.remove(id);
                }
              }
            }

            // notify listeners
            for (GUID user : getListenerUserIDs()) {
              dispatchShareChanged(id, user, false);
            }
          } catch (Throwable t) {
            DrivePlugin.LOGGER.error("An event occured an error: ", t);
          }
        });
      }
    }
  }

  /**
   * Execute an {@link ShareTask} with PersistenceContext of the given user
   *
   * @param <T> the return type of the runnable
   * @param userID the user id
   * @param runnable the runnable
   * @return the return object of {@link ShareTask#execute()}
   */
  public static <T> T runWithContext(@Nonnull String userID, @Nonnull ShareTask<T> runnable) {
    try {
      PersistenceContext.setUserId(userID);
      return runnable.execute();
    } finally {
      PersistenceContext.setUserId(null);
    }
  }

  /**
   * Execute an {@link ThrowingShareTask} with PersistenceContext of the given user
   *
   * @param <T> the return type of the runnable
   * @param <E> the exception type of the runnable
   * @param userID the user id
   * @param runnable the runnable
   * @return the return object of {@link ThrowingShareTask#execute()}
   * @throws E the exception
   */
  public static <T, E extends Throwable> T runWithThrowingContext(@Nonnull String userID,
                                                                  @Nonnull ThrowingShareTask<T, E> runnable)
          throws E {
    try {
      PersistenceContext.setUserId(userID);
      return runnable.execute();
    } finally {
      PersistenceContext.setUserId(null);
    }
  }

  /**
   * Listener for share changes.
   */
  public static interface ShareListener {


    /**
     * @return the user this listener is observing changes for.
     */
    @Nonnull
    public GUID getUserID();

    /**
     * Notify the listener a share is added.
     *
     * @param shareId the share id, or "SharedWithMe" for the shared with me node
     */
    public void onShareAdded(@Nonnull final String shareId);

    /**
     * Notify the listener a share is removed.
     *
     * @param shareId the share id, or "SharedWithMe" for the shared with me node
     */
    public void onShareRemoved(@Nonnull String shareId);
  }
}

/*
 * Keeps a persisted storage usage index for Drive entries, with per-entry rows holding bytes and
 * file, folder and link counts, plus a largest-files list, a set of home folder summaries, a state
 * record and a version marker, all under one persistence folder. Drive events reach changed, which
 * merges them into pendingChanges and queues a job on a single daemon worker; the worker applies
 * each batch through a Rebuilder that projects deltas up the stored parent chain, or walks the
 * whole tree when the state calls for repair. Readers go through generation-guarded memory caches,
 * fall back to persistent rows, and wait up to ten seconds on the worker when a row is missing.
 * Each update runs under a persistence write lock and marks the state dirty until its batch is
 * flushed; a failure sets a repair flag and a sixty-second backoff, and maybeRebuild queues a full
 * rebuild when repair is needed or the last rebuild is at least 24 hours old.
 */
package com.inet.drive.server.storage;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.DriveEntryInfo;
import com.inet.drive.api.feature.DriveEntryInfo.EntryType;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.server.persistence.DrivePersistenceUtils;
import com.inet.drive.server.persistence.LinkDriveEntry;
import com.inet.drive.server.persistence.PersistentDriveEntry;
import com.inet.drive.server.persistence.PersistentRootFolder;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Source-backed aggregate usage service with a single background writer. */
public class StorageUsageService implements DriveObserver
{
  /**
   * Age of the last full rebuild at which maybeRebuild queues a new one: 24 hours, which is
   * 86,400,000 ms.
   */
  private static final long REBUILD_INTERVAL_MS = TimeUnit.HOURS.toMillis(24);

  /**
   * Length of the backoff set after a failed update (60,000 ms); while it lasts maybeRebuild
   * queues nothing and ordinary updates on a dirty or repair-flagged state are skipped.
   */
  private static final long BACKOFF_MS = TimeUnit.SECONDS.toMillis(60);

  /**
   * Folder holding every row; markOrphans rebuilds an entry id by joining a two-character
   * subfolder name with a child name, so dot-prefixed files here are never mistaken for rows.
   */
  private static final String STORAGE_ROOT = "/drive/.storageusage/";

  /**
   * Path of the persistence write lock that runUpdate holds for a whole update, including the
   * flush.
   */
  private static final String LOCK_FILE = "/drive/.storageusage/.updateLock";

  /**
   * Bon-encoded map with the keys dirty, repair and lastRebuild, read by readState and written by
   * writeState.
   */
  private static final String STATE = "/drive/.storageusage/.state";

  /**
   * ASCII text of INDEX_VERSION; readState reports repair when this file is missing or holds
   * anything else, and only a full rebuild writes it.
   */
  private static final String VERSION = "/drive/.storageusage/.version";

  /**
   * Bon-encoded list of rows for every indexed file; readLargestFiles keys them by id, and the
   * same path is the single key used in largestFilesCache.
   */
  private static final String LARGEST_FILES = "/drive/.storageusage/.largestFiles";

  /**
   * Bon-encoded set of ids whose rows pass isHomeFolder, maintained by flush and read by
   * getAllUsage.
   */
  private static final String HOME_SUMMARIES = "/drive/.storageusage/.homeSummaries";

  /**
   * Raising this number makes readState report repair for any existing index until the next full
   * rebuild stores the new value.
   */
  private static final int INDEX_VERSION = 2;

  private static final StorageUsageService INSTANCE = new StorageUsageService();

  /**
   * Orders by size descending, then by id ignoring case so ties are stable; sizes 5, 9 and 9 with
   * ids "b" and "A" on the nines yield A, b, then the five.
   */
  private static final Comparator<DriveEntryInfo> LARGEST_FIRST = Comparator.comparingLong(DriveEntryInfo::getSize)
      .reversed()
      .thenComparing(DriveEntryInfo::getId, String.CASE_INSENSITIVE_ORDER);

  /**
   * Monitor for every mutable field below and the three caches; it is held only for bookkeeping
   * and never while persistence is read or written.
   */
  private final Object lock = new Object();

  /**
   * Rows by entry id, filled by findCached and by flush and cleared whenever the generation
   * advances.
   */
  private final MemoryStoreMap<String, DriveEntryInfo> entryCache = new MemoryStoreMap<>(60, false);

  /**
   * Holds at most one value, an unmodifiable copy of the file index, under the LARGEST_FILES key.
   */
  private final MemoryStoreMap<String, Map<String, DriveEntryInfo>> largestFilesCache = new MemoryStoreMap<>(60, false);

  /**
   * Holds at most one value under the STATE key; the repair flag is applied on each read rather
   * than stored here.
   */
  private final MemoryStoreMap<String, StorageState> stateCache = new MemoryStoreMap<>(60, false);

  /**
   * Unfinished keyed jobs, so a second submit with the same key returns the running future instead
   * of queuing another job.
   */
  private final Map<String, CompletableFuture<?>> pendingByKey = new HashMap<>();

  /**
   * Every unfinished queued future in submission order; awaitPending snapshots this set.
   */
  private final Set<CompletableFuture<?>> pendingFutures = new LinkedHashSet<>();

  /**
   * Futures already included in an awaitPending result; their failures reach that caller, so
   * complete does not keep them in lastFailure.
   */
  private final Set<CompletableFuture<?>> observedFutures = new HashSet<>();

  /**
   * Coalesced events by entry id in arrival order; the next worker job drains all of them at once.
   */
  private final Map<String, EntryChange> pendingChanges = new LinkedHashMap<>();

  /**
   * One thread, so only one job of this service runs at a time in this process; daemon, so it does
   * not keep the JVM alive.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "DriveStorageUsageService");
    thread.setDaemon(true);
    return thread;
  });

  /**
   * TRUE only while a worker job runs; submit then runs work inline, since queuing and waiting on
   * the single worker from inside it would block forever, and maybeRebuild returns at once.
   */
  private final ThreadLocal<Boolean> inWorker = new ThreadLocal<>();

  /**
   * Advanced by every invalidation and flush; loaders note it before reading and cache their
   * result only if it is unchanged afterwards.
   */
  private long generation;

  /**
   * Epoch milliseconds before which backoff is active; a successful flush resets it to zero.
   */
  private long backoffUntil;

  /**
   * Set by a failed runUpdate and cleared only by a flushed full rebuild; while set,
   * applyRepairFlag forces repair in every loaded state.
   */
  private boolean repairPending;

  /**
   * When true, isValid reports false, submit fails new jobs and changed drops events.
   */
  private boolean stopped;

  /**
   * First failure of a job no awaitPending caller covered; the next awaitPending reports it once
   * and clears it.
   */
  @Nullable
  private Throwable lastFailure;

  /**
   * @return the process-wide storage usage service.
   */
  public static @Nonnull StorageUsageService getInstance()
  {
    return INSTANCE;
  }

  /** Starts observing Drive changes and discards cached usage data. */
  public void start()
  {
    Drive.getInstance().addObserver(this);
    // Clearing after registering means nothing cached before start is served without rereading
    // storage.
    invalidateCaches();
  }

  /**
   * Resolves a known aggregate entry from the cache or persistent storage.
   *
   * @param entryId Drive entry id.
   * @return cached or loaded aggregate infos or read-only unknown infos for a new or missing id.
   */
  public @Nonnull DriveEntryInfo getEntryInfo(@Nonnull String entryId)
  {
    Objects.requireNonNull(entryId);
    final DriveEntryInfo cached;
    try
    {
      // Invalid stored rows throw here; the failure requests a repair rebuild before it reaches
      // the caller.
      cached = findCached(entryId);
    }
    catch (RuntimeException ex)
    {
      maybeRebuild(true);
      throw ex;
    }
    if (cached != null)
    {
      // A cache hit still checks for a due rebuild, asking for repair only when the row is
      // read-only because it is stale, unknown or the index needs repair.
      maybeRebuild(cached.isReadOnly());
      return cached;
    }
    // The "entry:" key merges concurrent lookups of the same id into one job, whose result is
    // awaited for at most ten seconds.
    DriveEntryInfo info = awaitResult(submit("entry:" + entryId, () -> {
      // Checked again on the worker because an earlier job may have written the row after the
      // cache miss.
      DriveEntryInfo loaded = loadEntry(entryId);
      if (loaded != null)
      {
        return loaded;
      }
      // With no old row, recordEntry computes the entry from the live tree, writes its row and
      // marks its stored parents read-only with repair set, since nothing can be subtracted; the
      // next maybeRebuild then queues a full rebuild.
      update(rebuilder -> rebuilder.recordEntry(entryId, null, false, false));
      DriveEntryInfo reloaded = loadEntry(entryId);
      // When the id no longer resolves, or is not countable, no row exists afterwards and a
      // read-only unknown placeholder is returned without being cached.
      return reloaded != null ? reloaded : unknownEntry(entryId, null);
    }));
    // loadState includes the process repair flag, so results stay read-only while the index is
    // waiting for repair.
    if (loadState().needsRepair())
    {
      info = info.asReadOnly();
    }
    maybeRebuild(info.isReadOnly());
    return info;
  }

  /**
   * @return the cached root aggregate or {@code null} if the root has not been indexed yet.
   */
  public @Nullable DriveEntryInfo getRoot()
  {
    // "Drive" is the id rebuildAll walks from; this only reads the cache or storage and never
    // queues a rebuild.
    return findCached("Drive");
  }

  /**
   * @return all persisted user-home summaries.
   */
  public @Nonnull List<DriveEntryInfo> getAllUsage()
  {
    final Set<String> ids;
    try
    {
      // Stored summaries and the live home folder map are merged. isHomeFolder then drops ids
      // whose row is no longer a home folder root. Each getEntryInfo may wait on the worker.
      ids = new LinkedHashSet<>(readHomeSummaries());
      ids.addAll(readHomeFolderIds());
    }
    catch (RuntimeException ex)
    {
      maybeRebuild(true);
      throw ex;
    }
    // Ids from the live map that have no row yet are indexed on demand through getEntryInfo, each
    // waiting on the worker.
    List<DriveEntryInfo> result = new ArrayList<>();
    for (String id : ids)
    {
      DriveEntryInfo info = getEntryInfo(id);
      if (isHomeFolder(info))
      {
        result.add(info);
      }
    }
    // Called without a repair request so only a stored repair, a pending repair or the 24-hour age
    // schedules a rebuild.
    maybeRebuild(false);
    return result;
  }

  /**
   * Returns the largest indexed files, optionally including files inside user home folders.
   *
   * @param limit maximum number of entries.
   * @param includeMounted also include files that lie in a user home folder.
   * @return the largest file rows sorted by size descending.
   */
  public @Nonnull List<DriveEntryInfo> getLargestEntries(int limit, boolean includeMounted)
  {
    // A zero or negative limit returns an empty list without reading storage.
    if (limit <= 0)
    {
      return List.of();
    }
    Map<String, DriveEntryInfo> files;
    try
    {
      files = loadLargestFiles();
    }
    catch (RuntimeException ex)
    {
      maybeRebuild(true);
      throw ex;
    }
    // Null means no file index is stored; during backoff the caller gets an error instead of
    // waiting on a rebuild that would be deferred.
    if (files == null)
    {
      if (isBackoffActive())
      {
        throw new IllegalStateException("Storage usage index repair is temporarily deferred after a failure");
      }
      awaitResult(scheduleRebuild());
      // A full rebuild always writes the file index (largestFilesValid is reset to true), so after
      // a successful wait it is expected to be present.
      files = Objects.requireNonNull(loadLargestFiles());
    }
    StorageState state = loadState();
    maybeRebuild(false);
    // Without includeMounted only files with no home folder id are kept; with a limit of 2 and
    // files of 9, 7 and 3 bytes, the result is the 9 and 7 byte rows.
    return files.values().stream()
        .filter(entry -> includeMounted || entry.getPath() == null)
        .map(entry -> state.needsRepair() ? entry.asReadOnly() : entry)
        .sorted(LARGEST_FIRST)
        .limit(limit)
        .toList();
  }

  /**
   * Schedules a full rebuild on the single storage usage worker.
   *
   * @return completion once the rebuild has been persisted.
   */
  public @Nonnull CompletionStage<Void> scheduleRebuild()
  {
    // The "rebuild" key merges with an unfinished rebuild; forceRebuild lets it run during
    // backoff, and either the updater or runUpdate's own repair path performs rebuildAll.
    return this.<Void>submit("rebuild", () -> {
      runUpdate(Rebuilder::rebuildAll, true);
      return null;
    }).minimalCompletionStage();
  }

  /**
   * @return a completion for all currently known pending indexing jobs.
   */
  public @Nonnull CompletionStage<Void> awaitPending()
  {
    // Only jobs queued before this call are covered; they are marked observed so their failures
    // surface through the returned stage rather than through lastFailure.
    synchronized (lock)
    {
      List<CompletableFuture<?>> futures = new ArrayList<>(pendingFutures);
      observedFutures.addAll(futures);
      if (lastFailure != null)
      {
        // A stored failure of an unobserved earlier job is added as an already failed future and
        // cleared, so it is reported to exactly one caller.
        futures.add(CompletableFuture.failedFuture(lastFailure));
        lastFailure = null;
      }
      return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).minimalCompletionStage();
    }
  }

  /**
   * Discards all in-memory caches and starts a new cache generation.
   */
  public void invalidateCaches()
  {
    synchronized (lock)
    {
      // Advancing the generation makes loads already in flight discard their results instead of
      // caching them.
      generation++;
      entryCache.clear();
      largestFilesCache.clear();
      stateCache.clear();
    }
  }

  @Override
  public boolean isValid()
  {
    synchronized (lock)
    {
      return !stopped;
    }
  }

  @Override
  public boolean synchronizedEvent()
  {
    return true;
  }

  @Override
  public <T> void changed(@Nonnull EventType<T> type, @Nonnull T eventData)
  {
    // Events unrelated to usage map to null and are ignored without queuing work.
    EntryChange change = toChange(type, eventData);
    if (change == null)
    {
      return;
    }
    synchronized (lock)
    {
      if (stopped)
      {
        return;
      }
      // Repeated events for one id merge: the newer parent id wins unless it is null, and created
      // and removed are ORed; a MOVE from P followed by a CONTENT_CHANGE gives (id, P, false,
      // false), keeping the old parent.
      pendingChanges.merge(change.id(), change,
                           (a, b) -> new EntryChange(b.id(), b.parentId() == null ? a.parentId() : b.parentId(),
                                                     a.created() || b.created(), a.removed() || b.removed()));
    }
    // Each event queues a keyless job, but the first to run drains every pending change, so later
    // jobs usually find the map empty and do nothing.
    submit(null, () -> {
      List<EntryChange> changes;
      synchronized (lock)
      {
        changes = new ArrayList<>(pendingChanges.values());
        pendingChanges.clear();
      }
      if (!changes.isEmpty())
      {
        update(rebuilder -> {
          for (EntryChange pending : changes)
          {
            rebuilder.recordEntry(pending.id(), pending.parentId(), pending.created(), pending.removed());
          }
        });
      }
      return null;
    });
  }

  @Override
  public <T> void changedRemote(@Nonnull EventType<T> type, @Nonnull T eventData)
  {
    // Changes seen from elsewhere only drop the caches here; no job is queued, so rows are reread
    // from persistence on the next access.
    if (toChange(type, eventData) != null)
    {
      invalidateCaches();
    }
  }

  private static <T> @Nullable EntryChange toChange(@Nonnull EventType<T> type, @Nonnull T data)
  {
    // Creations and content changes count only for persistent or link entries; removals and moves
    // keep the old parent id for ancestor updates; metadata changes matter only for the parent id
    // and home folder keys.
    if ((type == EventType.CREATED || type == EventType.CONTENT_CHANGE) && data instanceof DriveEntry entry)
    {
      return isCountable(entry) ? new EntryChange(entry.getID(), null, type == EventType.CREATED, false) : null;
    }
    if (type == EventType.REMOVED && data instanceof EventType.RemoveEvent remove)
    {
      return new EntryChange(remove.getId(), remove.getParentID(), false, true);
    }
    if (type == EventType.MOVE && data instanceof EventType.MoveEvent move)
    {
      return new EntryChange(move.getEntryID(), move.getOldParentID(), false, false);
    }
    if (type == EventType.MODIFIED && data instanceof EventType.MetaDataChange metaData &&
        (metaData.getMetaKey() == MetaData.PARENT_ID || metaData.getMetaKey() == MetaData.HOMEFOLDER))
    {
      return new EntryChange(metaData.getID(), null, false, false);
    }
    return null;
  }

  private <T> @Nonnull CompletableFuture<T> submit(@Nullable String key, @Nonnull Supplier<T> supplier)
  {
    // On the worker thread work runs inline under a privileged scope, bypassing key merging and
    // pending tracking; a runtime failure becomes a failed future.
    if (Boolean.TRUE.equals(inWorker.get()))
    {
      try (UserAccountScope ignored = UserAccountScope.createPrivileged())
      {
        return CompletableFuture.completedFuture(supplier.get());
      }
      catch (RuntimeException ex)
      {
        return CompletableFuture.failedFuture(ex);
      }
    }
    var future = new CompletableFuture<T>();
    synchronized (lock)
    {
      if (stopped)
      {
        return CompletableFuture.failedFuture(new IllegalStateException("Storage usage worker stopped"));
      }
      // Keyed merging returns whatever future holds the key; callers rely on each key always
      // carrying the same result type.
      if (key != null && pendingByKey.containsKey(key))
      {
        @SuppressWarnings("unchecked")
        CompletableFuture<T> existing = (CompletableFuture<T>)pendingByKey.get(key);
        return existing;
      }
      // Registered before execution so an awaitPending call made right after submit already covers
      // this job.
      pendingFutures.add(future);
      if (key != null)
      {
        pendingByKey.put(key, future);
      }
    }
    try
    {
      // Throwable is caught so that even Errors complete the future and are logged instead of
      // leaving callers waiting.
      worker.execute(() -> {
        T result = null;
        Throwable failure = null;
        inWorker.set(Boolean.TRUE);
        try (UserAccountScope ignored = UserAccountScope.createPrivileged())
        {
          result = supplier.get();
        }
        catch (Throwable ex)
        {
          failure = ex;
          DrivePlugin.LOGGER.warn("Drive storage usage update failed", ex);
        }
        try
        {
          complete(key, future, result, failure);
        }
        finally
        {
          inWorker.remove();
        }
      });
    }
    catch (RuntimeException ex)
    {
      // If the executor rejects the task, the future fails at once and its bookkeeping is released
      // through complete.
      complete(key, future, null, ex);
    }
    return future;
  }

  private <T> void complete(@Nullable String key, @Nonnull CompletableFuture<T> future, @Nullable T result,
                            @Nullable Throwable failure)
  {
    synchronized (lock)
    {
      // A failure is kept for awaitPending only when no awaitPending result covers this future and
      // no earlier failure is already stored.
      boolean observed = observedFutures.remove(future);
      if (failure != null && !observed && lastFailure == null)
      {
        lastFailure = failure;
      }
      if (key != null)
      {
        // Removes the key only while it still maps to this future, leaving a newer job under the
        // same key registered.
        pendingByKey.remove(key, future);
      }
    }
    // The future is completed outside the lock so dependent callbacks never run while holding it.
    if (failure == null)
    {
      future.complete(result);
    }
    else
    {
      future.completeExceptionally(failure);
    }
    synchronized (lock)
    {
      // Removed from the pending set only after completion, so a snapshot taken in between still
      // includes an already finished future, which allOf accepts.
      pendingFutures.remove(future);
      observedFutures.remove(future);
    }
  }

  private static <T> T awaitResult(@Nonnull CompletionStage<T> stage)
  {
    try
    {
      // Waits at most ten seconds; on timeout the job keeps running on the worker and only this
      // caller gives up.
      return stage.toCompletableFuture().get(10, TimeUnit.SECONDS);
    }
    catch (InterruptedException ex)
    {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while waiting for storage usage", ex);
    }
    catch (ExecutionException | TimeoutException | CancellationException ex)
    {
      // An ExecutionException is unwrapped so the job's own failure becomes the cause.
      throw new IllegalStateException("Storage usage job did not complete successfully",
                                      ex instanceof ExecutionException ? ex.getCause() : ex);
    }
  }

  private void update(@Nonnull Consumer<Rebuilder> updater)
  {
    runUpdate(updater, false);
  }

  private void runUpdate(@Nonnull Consumer<Rebuilder> updater, boolean forceRebuild)
  {
    boolean successful = false;
    // The lock is held for the whole update; if acquiring it fails, the finally block still sets
    // repair and backoff.
    try (ServerLock ignored = Persistence.getRecoveryEnabledInstance().getWriteLock(LOCK_FILE, 200))
    {
      StorageState state = readState();
      boolean stateRepair;
      synchronized (lock)
      {
        stateRepair = repairPending;
      }
      // During backoff an ordinary update on a dirty or repair-flagged index is skipped yet
      // counted as a success, so the backoff is not extended; the recorded changes are not
      // applied, and the later full rebuild recounts everything.
      if ((state.dirty() || stateRepair) && !forceRebuild && isBackoffActive())
      {
        successful = true;
        return;
      }
      try
      {
        Rebuilder rebuilder = new Rebuilder(state);
        // Deltas are applied only to a clean index; a dirty or repair-pending state gets a full
        // rebuild in place of the requested change.
        if (!state.dirty() && !stateRepair)
        {
          updater.accept(rebuilder);
        }
        else
        {
          rebuilder.rebuildAll();
        }
        rebuilder.flush();
      }
      catch (RuntimeException | Error ex)
      {
        try
        {
          // Marks the stored state dirty and in repair so other readers see the failure, keeping
          // the previous lastRebuild.
          writeState(new StorageState(true, true, state.lastRebuild()));
        }
        catch (RuntimeException stateEx)
        {
          ex.addSuppressed(stateEx);
        }
        throw ex;
      }
      successful = true;
    }
    finally
    {
      // Any failure, including locking, reading the state or the rethrown update error, sets the
      // repair flag, starts a sixty-second backoff and drops the caches.
      if (!successful)
      {
        synchronized (lock)
        {
          repairPending = true;
          backoffUntil = System.currentTimeMillis() + BACKOFF_MS;
        }
        invalidateCaches();
      }
    }
  }

  /**
   * Does nothing on the worker or during backoff. A rebuild is queued for a requested repair, a
   * stored or pending repair, or after 24 hours. The "maybeRebuild" key merges these requests with
   * each other, apart from scheduleRebuild.
   */
  private void maybeRebuild(boolean requiredRepair)
  {
    if (Boolean.TRUE.equals(inWorker.get()))
    {
      return;
    }
    StorageState state = loadState();
    long now = System.currentTimeMillis();
    synchronized (lock)
    {
      if (stopped || now < backoffUntil)
      {
        return;
      }
    }
    // A never-rebuilt index has lastRebuild 0, so the age test passes at once and a rebuild is
    // queued.
    if (requiredRepair || state.needsRepair() || now - state.lastRebuild() >= REBUILD_INTERVAL_MS)
    {
      // The "maybeRebuild" key drops duplicate requests while one is queued; because each full
      // rebuild strictly raises lastRebuild, a rebuild finished after this caller read the state
      // makes its repair request lapse.
      submit("maybeRebuild", () -> {
        update(rebuilder -> {
          // The state is re-read under the update lock; rebuild only if it still requires it.
          if ((requiredRepair && rebuilder.startState.lastRebuild() <= state.lastRebuild()) ||
              rebuilder.startState.needsRepair() ||
              System.currentTimeMillis() - rebuilder.startState.lastRebuild() >= REBUILD_INTERVAL_MS)
          {
            // Reached only on a clean stored state, since runUpdate rebuilds dirty or
            // repair-pending states before calling the updater.
            rebuilder.rebuildAll();
          }
        });
        return null;
      });
    }
  }

  private DriveEntryInfo findCached(@Nonnull String entryId)
  {
    final long localGeneration;
    DriveEntryInfo info;
    synchronized (lock)
    {
      localGeneration = generation;
      info = entryCache.get(entryId);
    }
    if (info != null)
    {
      // The cache holds rows as stored; the read-only view is applied per call from the current
      // state.
      return loadState().needsRepair() ? info.asReadOnly() : info;
    }
    // A cache miss reads persistent storage and may throw on an invalid row.
    info = loadEntry(entryId);
    synchronized (lock)
    {
      // Skip caching if the caches were invalidated while loading.
      if (info != null && generation == localGeneration)
      {
        entryCache.put(entryId, info);
      }
    }
    return info != null && loadState().needsRepair() ? info.asReadOnly() : info;
  }

  private @Nullable Map<String, DriveEntryInfo> loadLargestFiles()
  {
    final long localGeneration;
    synchronized (lock)
    {
      Map<String, DriveEntryInfo> files = largestFilesCache.get(LARGEST_FILES);
      if (files != null)
      {
        return files;
      }
      localGeneration = generation;
    }
    var loaded = readLargestFiles();
    if (loaded == null)
    {
      return null;
    }
    // An unmodifiable copy is cached and returned so no caller can change the shared map.
    loaded = Map.copyOf(loaded);
    synchronized (lock)
    {
      if (localGeneration == generation)
      {
        largestFilesCache.put(LARGEST_FILES, loaded);
      }
    }
    return loaded;
  }

  private @Nonnull StorageState loadState()
  {
    final long localGeneration;
    synchronized (lock)
    {
      StorageState state = stateCache.get(STATE);
      if (state != null)
      {
        // The repair flag is applied on every read instead of being stored, so setting
        // repairPending takes effect without invalidating caches.
        return applyRepairFlag(state);
      }
      localGeneration = generation;
    }
    StorageState state = readState();
    synchronized (lock)
    {
      if (localGeneration == generation)
      {
        stateCache.put(STATE, state);
      }
    }
    return applyRepairFlag(state);
  }

  private StorageState applyRepairFlag(StorageState state)
  {
    synchronized (lock)
    {
      return repairPending ? new StorageState(state.dirty(), true, state.lastRebuild()) : state;
    }
  }

  private static @Nonnull StorageState readState()
  {
    var versionBytes = DrivePersistenceUtils.readBytes(VERSION);
    // A missing or different version file forces repair regardless of the stored flags.
    boolean currentVersion = versionBytes != null &&
                             Integer.toString(INDEX_VERSION).equals(new String(versionBytes, StandardCharsets.US_ASCII));
    byte[] bytes = DrivePersistenceUtils.readBytes(STATE);
    if (bytes == null)
    {
      // No state file yet means nothing was indexed: clean but needing repair, with lastRebuild 0,
      // so maybeRebuild schedules a rebuild.
      return new StorageState(false, true, 0);
    }
    try
    {
      Object value = new Bon().fromBinary(bytes, Map.class);
      @SuppressWarnings("rawtypes")
      Map rawMap = value instanceof Map ? (Map)value : null;
      // A map lacking the expected types, or an unreadable one, is treated as dirty and needing
      // repair.
      if (rawMap == null || !(rawMap.get("dirty") instanceof Boolean) ||
          !(rawMap.get("repair") instanceof Boolean) || !(rawMap.get("lastRebuild") instanceof Number))
      {
        return new StorageState(true, true, 0);
      }
      return new StorageState(Boolean.TRUE.equals(rawMap.get("dirty")), !currentVersion || Boolean.TRUE.equals(rawMap.get("repair")),
                              toLong(rawMap.get("lastRebuild")));
    }
    catch (RuntimeException ex)
    {
      return new StorageState(true, true, 0);
    }
  }

  private static void writeState(@Nonnull StorageState state)
  {
    DrivePersistenceUtils.writeBytes(STATE,
                                     new Bon().toBinary(Map.of("dirty", state.dirty(),
                                                          "repair", state.repair(),
                                                          "lastRebuild", state.lastRebuild())));
  }

  private static @Nullable DriveEntryInfo loadEntry(@Nonnull String entryId)
  {
    byte[] bytes = DrivePersistenceUtils.readBytes(storageKey(entryId));
    // An empty byte array counts as a missing row, the same as no file.
    if (bytes == null || bytes.length == 0)
    {
      return null;
    }
    var row = new Bon().fromBinary(bytes, Map.class);
    validateRow(Objects.requireNonNull(row));
    DriveEntryInfo info = fromRow(row);
    // A row stored under a different id is rejected, which makes the callers request a repair
    // rebuild.
    if (!entryId.equals(info.getId()))
    {
      throw new IllegalStateException("Invalid storage usage row: " + entryId);
    }
    // Rows of unknown type are placeholders from markDirtyAncestors and are always returned
    // read-only.
    return info.getType() == EntryType.UNKNOWN ? info.asReadOnly() : info;
  }

  private static @Nullable Map<String, DriveEntryInfo> readLargestFiles()
  {
    byte[] bytes = DrivePersistenceUtils.readBytes(LARGEST_FILES);
    if (bytes == null)
    {
      return null;
    }
    Object value = new Bon().fromBinary(bytes, List.class);
    if (!(value instanceof List<?> list))
    {
      throw new IllegalStateException("Invalid storage usage file index");
    }
    Map<String, DriveEntryInfo> result = new LinkedHashMap<>();
    for (Object row : list)
    {
      if (!(row instanceof Map<?, ?> map))
      {
        throw new IllegalStateException("Invalid storage usage file index row");
      }
      validateRow(map);
      @SuppressWarnings("unchecked")
      DriveEntryInfo info = fromRow((Map<String, Object>)map);
      // An empty id, a non-file type, a negative size or a duplicate id (put returns the earlier
      // row) rejects the whole index.
      if (info.getId().isEmpty() || info.getType() != EntryType.FILE || info.getSize() < 0 ||
          result.put(info.getId(), info) != null)
      {
        throw new IllegalStateException("Invalid storage usage file index entry");
      }
    }
    return result;
  }

  private boolean isBackoffActive()
  {
    synchronized (lock)
    {
      return System.currentTimeMillis() < backoffUntil;
    }
  }

  private static void validateRow(@Nonnull Map<?, ?> row)
  {
    // Only identity, stale flag and the five counters are required; the other fields are optional
    // and get defaults in fromRow.
    if (!(row.get("entryID") instanceof String id) || id.isEmpty() || !(row.get("stale") instanceof Boolean))
    {
      throw new IllegalStateException("Invalid storage usage row identity or status");
    }
    for (String field : List.of("bytes", "fileCount", "folderCount", "linkCount", "updatedAt"))
    {
      if (!(row.get(field) instanceof Number number) || number.longValue() < 0)
      {
        throw new IllegalStateException("Invalid storage usage field: " + field);
      }
    }
  }

  private static @Nonnull Set<String> readHomeSummaries()
  {
    byte[] bytes = DrivePersistenceUtils.readBytes(HOME_SUMMARIES);
    if (bytes == null)
    {
      return Set.of();
    }
    Object value = new Bon().fromBinary(bytes, Set.class);
    if (!(value instanceof Iterable<?> values))
    {
      throw new IllegalStateException("Invalid storage usage home index");
    }
    Set<String> result = new LinkedHashSet<>();
    for (Object id : values)
    {
      // A null element aborts with an exception instead of being skipped.
      result.add(Objects.requireNonNull(id).toString());
    }
    return result;
  }

  private static @Nonnull Set<String> readHomeFolderIds()
  {
    Set<String> ids = new LinkedHashSet<>();
    // Values of the home folder map are entry ids; the Rebuilder constructor reads the keys as
    // owner GUIDs.
    for (Object id : PersistentRootFolder.getUserHomeFolderMap().values())
    {
      if (id != null)
      {
        ids.add(id.toString());
      }
    }
    return ids;
  }

  private static boolean isHomeFolder(@Nonnull DriveEntryInfo info)
  {
    // computeEntry makes a home folder root its own ancestor, so its home folder id equals its own
    // id and an owner GUID is set.
    return info.getOwnerID() != null && info.getId().equals(info.getPath());
  }

  private static @Nonnull String storageKey(@Nonnull String entryId)
  {
    return STORAGE_ROOT + DrivePersistenceUtils.toStoragePath(entryId);
  }

  private static @Nonnull Map<String, Object> toRow(@Nonnull DriveEntryInfo info)
  {
    Map<String, Object> values = new LinkedHashMap<>();
    // The row reuses DriveEntryInfo slots: the name holds the parent id, the path the home folder
    // id, the child count the file count, the file count the folder count and the read-only flag
    // the stale flag; fromRow maps them back the same way.
    values.put("entryID", info.getId());
    values.put("parentID", info.getName());
    values.put("homeFolderID", info.getPath());
    values.put("ownerID", info.getOwnerID() == null ? null : info.getOwnerID().toString());
    values.put("entryType", info.getType().name());
    values.put("bytes", info.getSize());
    values.put("fileCount", info.getChildCount());
    values.put("folderCount", info.getFileCount());
    values.put("linkCount", info.getLinkCount());
    values.put("updatedAt", info.getLastModified());
    values.put("stale", info.isReadOnly());
    return values;
  }

  private static @Nonnull DriveEntryInfo fromRow(@Nonnull Map<String, Object> values)
  {
    // Missing counters read as 0 and a missing or unrecognized type reads as UNKNOWN.
    return new DriveEntryInfo(Objects.toString(values.get("entryID"), ""),
                              string(values.get("parentID")),
                              string(values.get("homeFolderID")),
                              guid(values.get("ownerID")),
                              type(values.get("entryType")),
                              toLong(values.get("bytes")),
                              toInt(values.get("fileCount")),
                              toInt(values.get("folderCount")),
                              toInt(values.get("linkCount")),
                              toLong(values.get("updatedAt")),
                              Boolean.TRUE.equals(values.get("stale")));
  }

  private static @Nullable String string(@Nullable Object value)
  {
    return value == null ? null : value.toString();
  }

  private static @Nullable GUID guid(@Nullable Object value)
  {
    return value == null ? null : GUID.valueOf(value.toString());
  }

  private static long toLong(@Nullable Object value)
  {
    return value instanceof Number number ? number.longValue() : 0;
  }

  private static int toInt(@Nullable Object value)
  {
    return value instanceof Number number ? number.intValue() : 0;
  }

  private static @Nonnull EntryType type(@Nullable Object value)
  {
    if (value == null)
    {
      return EntryType.UNKNOWN;
    }
    try
    {
      return EntryType.valueOf(value.toString());
    }
    catch (IllegalArgumentException ex)
    {
      return EntryType.UNKNOWN;
    }
  }

  private static boolean sameUsage(@Nonnull DriveEntryInfo left, @Nonnull DriveEntryInfo right)
  {
    // The id and timestamp are ignored, so a recomputed row with unchanged usage keeps its old row
    // and timestamp and is not rewritten.
    return left.getType() == right.getType() && //
           left.getSize() == right.getSize() && //
           left.getChildCount() == right.getChildCount() && //
           left.getFileCount() == right.getFileCount() && //
           left.getLinkCount() == right.getLinkCount() && //
           left.isReadOnly() == right.isReadOnly() && //
           Objects.equals(left.getName(), right.getName()) && //
           Objects.equals(left.getPath(), right.getPath()) && //
           Objects.equals(left.getOwnerID(), right.getOwnerID());
  }

  private static @Nonnull DriveEntryInfo unknownEntry(@Nonnull String entryId, @Nullable String parentId)
  {
    // A read-only zero row that keeps the parent id, so ancestor walks can continue through it.
    return new DriveEntryInfo(entryId, parentId, null, null, EntryType.UNKNOWN, 0, 0, 0, 0, 0, true);
  }

  private static boolean isCountable(@Nonnull DriveEntry entry)
  {
    // Only these two entry kinds are indexed; events and recordEntry skip all others.
    return entry instanceof PersistentDriveEntry || entry instanceof LinkDriveEntry;
  }

  private static boolean isMountRoot(@Nonnull DriveEntry entry)
  {
    // A link-root mount is counted as one LINK and its contents are not walked.
    Mount mount = entry.getFeature(Mount.class);
    return mount != null && mount.isLinkRoot();
  }

  private static @Nullable String parentIdOf(@Nonnull DriveEntry entry)
  {
    // The PARENT_ID metadata wins over the live parent object.
    String value = entry.getMetaData(MetaData.PARENT_ID);
    if (value != null)
    {
      return value;
    }
    DriveEntry parent = entry.getParent();
    return parent == null ? null : parent.getID();
  }

  private static @Nonnull UsageDelta toDelta(@Nonnull DriveEntryInfo info)
  {
    // Gives an entry's contribution to its parent: a folder with files of 10 and 30 bytes and one
    // empty subfolder stores (40, 2, 1, 0) and contributes (40, 2, 2, 0), counting itself as one
    // folder.
    return switch (info.getType())
    {
      case FILE -> new UsageDelta(info.getSize(), 1, 0, 0);
      case FOLDER -> new UsageDelta(info.getSize(), info.getChildCount(), info.getFileCount() + 1, info.getLinkCount());
      case LINK -> new UsageDelta(0, 0, 0, 1);
      case UNKNOWN -> throw new IllegalStateException("Cannot aggregate unknown usage: " + info.getId());
    };
  }

  private static @Nonnull DriveEntryInfo applyDelta(@Nonnull DriveEntryInfo info, @Nonnull UsageDelta delta)
  {
    long bytes = info.getSize() + delta.bytes();
    int fileCount = info.getChildCount() + delta.fileCount();
    int folderCount = info.getFileCount() + delta.folderCount();
    int linkCount = info.getLinkCount() + delta.linkCount();
    // Negative totals mean the projection drifted: clamp them, keep the old timestamp and mark the row stale.
    boolean stale = info.isReadOnly() || bytes < 0 || fileCount < 0 || folderCount < 0 || linkCount < 0;
    // A row of 100 bytes given a delta of −150 becomes 0 bytes, stays at its old timestamp and is
    // marked stale.
    return new DriveEntryInfo(info.getId(), info.getName(), info.getPath(), info.getOwnerID(), info.getType(),
                              Math.max(0, bytes), Math.max(0, fileCount), Math.max(0, folderCount),
                              Math.max(0, linkCount), stale ? info.getLastModified() : System.currentTimeMillis(),
                              stale);
  }

  /**
   * Collects one batch of changes in memory for a single runUpdate; nothing is persisted until
   * flush.
   */
  private final class Rebuilder
  {
    /**
     * The state read under the update lock when this batch started; flush carries its lastRebuild
     * forward.
     */
    private final StorageState startState;

    /**
     * Memo of persisted rows by id, including null for ids without a row.
     */
    private final Map<String, DriveEntryInfo> loadedEntries = new HashMap<>();

    /**
     * Rows to write, overlaying persisted rows in currentEntry.
     */
    private final Map<String, DriveEntryInfo> pendingEntries = new LinkedHashMap<>();

    /**
     * Ids whose rows flush deletes; currentEntry treats them as gone even if a pending row exists.
     */
    private final Set<String> removedIds = new LinkedHashSet<>();

    /**
     * Ancestor deltas summed within one recordEntry call, applied at its end and then cleared.
     */
    private final Map<String, UsageDelta> projectedDeltas = new LinkedHashMap<>();

    /**
     * Home folder entry id mapped to the owner GUID taken from the home folder map key.
     */
    private final Map<String, GUID> guidByEntryId = new HashMap<>();

    @Nullable
    private Map<String, DriveEntryInfo> largestFiles;

    /**
     * Set whenever a file is added to or removed from the list, so flush rewrites it only then.
     */
    private boolean largestFilesChanged;

    /**
     * False when no stored list existed for an incremental batch, so flush never writes the
     * partial list built from it.
     */
    private boolean largestFilesValid = true;

    /**
     * Written as the repair flag of the state flush stores; any stale row or gap in the chain sets
     * it.
     */
    private boolean repair;

    private boolean fullRebuild;

    Rebuilder(@Nonnull StorageState startState)
    {
      this.startState = startState;
      this.repair = startState.repair();
      PersistentRootFolder.getUserHomeFolderMap()
          .forEach((guid, id) -> guidByEntryId.put(id.toString(), GUID.valueOf(guid)));
    }

    private DriveEntryInfo loadEntryCached(String id)
    {
      // Tested with containsKey so a missing row, memoized as null, is not reread.
      if (!loadedEntries.containsKey(id))
      {
        loadedEntries.put(id, StorageUsageService.loadEntry(id));
      }
      return loadedEntries.get(id);
    }

    private DriveEntryInfo currentEntry(String id)
    {
      // Precedence is removal first, then the pending row, then the persisted row.
      return removedIds.contains(id) ? null : pendingEntries.containsKey(id) ? pendingEntries.get(id) : loadEntryCached(id);
    }

    private AncestorRef findGuidAncestor(DriveEntry entry)
    {
      // Walks live parents from the entry itself to the nearest home folder root, failing on a
      // cycle.
      Set<String> visited = new HashSet<>();
      DriveEntry current = entry;
      while (current != null)
      {
        if (!visited.add(current.getID()))
        {
          throw new IllegalStateException("Cycle in Drive ancestry");
        }
        GUID guid = guidByEntryId.get(current.getID());
        if (guid != null)
        {
          return new AncestorRef(current.getID(), guid);
        }
        current = current.getParent();
      }
      return new AncestorRef(null, null);
    }

    void recordEntry(String id, @Nullable String oldParentId, boolean created, boolean removed)
    {
      DriveEntryInfo old = currentEntry(id);
      DriveEntry entry = removed ? null : com.inet.drive.webgui.server.DriveHolder.getDrive().resolve(id);
      if (entry != null && !entry.exists())
      {
        entry = null;
      }
      // Uncountable entries are ignored completely, and nothing is written for them.
      if (entry != null && !isCountable(entry))
      {
        return;
      }
      // The entry's subtree is recomputed from the live tree; computeEntry queues rows only for
      // parts whose usage changed.
      DriveEntryInfo current = entry == null ? null : computeEntry(entry, findGuidAncestor(entry), new HashSet<>());
      // Without a usable old row nothing can be subtracted: only a fresh creation adds its delta,
      // otherwise both parent chains are marked stale and repair is set.
      if (old == null || old.getType() == EntryType.UNKNOWN || old.isReadOnly())
      {
        if (current != null && created && old == null)
        {
          propagateDelta(current.getName(), toDelta(current));
        }
        else
        {
          markDirtyAncestors(old == null ? oldParentId : old.getName());
          if (current != null)
          {
            markDirtyAncestors(current.getName());
          }
        }
      }
      else
      {
        // Subtracts the old contribution along the old parent chain and adds the new one along the
        // new chain; moving a 50-byte file from A to B gives A's chain (−50, −1, 0, 0) and B's
        // chain (+50, +1, 0, 0), and shared ancestors sum to zero.
        propagateDelta(old.getName(), toDelta(old).negate());
        if (current != null)
        {
          propagateDelta(current.getName(), toDelta(current));
        }
      }
      if (current == null)
      {
        // A vanished entry's row is deleted, and files it contained are removed from the
        // largest-files list.
        removedIds.add(id);
        if (old != null)
        {
          removeLargestFilesUnder(id);
        }
      }
      for (Map.Entry<String, UsageDelta> projected : projectedDeltas.entrySet())
      {
        DriveEntryInfo row = currentEntry(projected.getKey());
        // Net-zero ancestors, such as those shared by the old and new parent of a move, are left
        // untouched.
        if (row != null && !projected.getValue().isZero())
        {
          DriveEntryInfo updated = applyDelta(row, projected.getValue());
          pendingEntries.put(updated.getId(), updated);
          // A clamped, stale result marks the whole batch for repair.
          repair |= updated.isReadOnly();
        }
      }
      projectedDeltas.clear();
    }

    void rebuildAll()
    {
      DriveEntry root = com.inet.drive.webgui.server.DriveHolder.getDrive().resolve("Drive");
      if (root == null)
      {
        throw new IllegalStateException("Drive root is unavailable for storage usage rebuild");
      }
      // Pending work is discarded because the walk recomputes every row; fullRebuild stops
      // computeEntry from comparing with stored rows, so all rows are rewritten.
      pendingEntries.clear();
      removedIds.clear();
      projectedDeltas.clear();
      largestFiles = new LinkedHashMap<>();
      fullRebuild = true;
      largestFilesValid = true;
      largestFilesChanged = true;
      repair = false;
      // The walk starts with no home folder ancestor; home folder roots set their own as it
      // descends.
      computeEntry(root, new AncestorRef(null, null), new HashSet<>());
      // Runs after the walk so every row it produced is known before stale rows are selected.
      markOrphans();
    }

    private void markOrphans()
    {
      PersistenceEntry storage = Persistence.getRecoveryEnabledInstance().resolve(STORAGE_ROOT);
      for (PersistenceEntry bucket : storage.getChildren())
      {
        String name = bucket.getName();
        // Only two-character folders without a leading dot are buckets; every stored row the walk
        // did not produce is queued for deletion.
        if (name.length() == 2 && !name.startsWith("."))
        {
          for (PersistenceEntry child : bucket.getChildren())
          {
            String id = name + child.getName();
            if (!pendingEntries.containsKey(id))
            {
              removedIds.add(id);
            }
          }
        }
      }
    }

    private DriveEntryInfo computeEntry(DriveEntry entry, AncestorRef inheritedAncestor, Set<String> tree)
    {
      String id = entry.getID();
      // The tree set is shared across the recursion, so an id met twice, by a cycle or by two
      // paths, aborts the walk.
      if (!tree.add(id))
      {
        throw new IllegalStateException("Cycle or duplicate entry in Drive tree: " + id);
      }
      // An entry that is itself a home folder root becomes the ancestor for its whole subtree.
      AncestorRef ancestor = guidByEntryId.containsKey(id) ? new AncestorRef(id, guidByEntryId.get(id)) : inheritedAncestor;
      UsageDelta delta = new UsageDelta(0, 0, 0, 0);
      EntryType type;
      if (isMountRoot(entry))
      {
        type = EntryType.LINK;
      }
      else
      {
        var content = entry.getFeature(Content.class);
        // An entry with content counts as a file even if it also has a folder feature.
        var folder = content == null ? entry.getFeature(Folder.class) : null;
        if (content != null)
        {
          type = EntryType.FILE;
          long size = content.getSize();
          if (size < 0)
          {
            // A negative size means the size is unknown, so the walk aborts instead of guessing.
            throw new IllegalStateException("Unknown Drive content size: " + id);
          }
          delta = new UsageDelta(size, 0, 0, 0);
        }
        else if (folder != null)
        {
          type = EntryType.FOLDER;
          for (DriveEntry child : folder.getChildren())
          {
            DriveEntryInfo childInfo = computeEntry(child, ancestor, tree);
            // Each child's recorded parent must be this folder; otherwise the tree moved during
            // the walk and the batch fails.
            if (!id.equals(childInfo.getName()))
            {
              throw new IllegalStateException("Drive tree changed during storage usage calculation: " + child.getID());
            }
            delta = delta.add(toDelta(childInfo));
          }
        }
        else
        {
          throw new IllegalStateException("Drive entry disappeared during storage usage calculation: " + id);
        }
      }
      DriveEntryInfo computed = new DriveEntryInfo(id, parentIdOf(entry), ancestor.id(), ancestor.guid(), type,
                                                   delta.bytes(), delta.fileCount(), delta.folderCount(),
                                                   delta.linkCount(), System.currentTimeMillis(), false);
      // In incremental mode an unchanged row is reused with its old timestamp and is not queued
      // for writing.
      DriveEntryInfo old = fullRebuild ? null : currentEntry(id);
      if (old != null && sameUsage(old, computed))
      {
        return old;
      }
      pendingEntries.put(id, computed);
      // Only new or changed files enter the list; unchanged files are already in the stored list.
      if (type == EntryType.FILE)
      {
        getLargestFiles().put(id, computed);
        largestFilesChanged = true;
      }
      return computed;
    }

    private void propagateDelta(@Nullable String parentId, @Nonnull UsageDelta delta)
    {
      Set<String> visited = new HashSet<>();
      String id = parentId;
      while (id != null)
      {
        if (!visited.add(id))
        {
          throw new IllegalStateException("Cycle in projected ancestry");
        }
        DriveEntryInfo parent = currentEntry(id);
        // A gap in the stored chain stops projecting there and marks that id and everything above
        // it dirty; deltas merged for lower ancestors remain.
        if (parent == null || parent.getType() == EntryType.UNKNOWN)
        {
          markDirtyAncestors(id);
          return;
        }
        projectedDeltas.merge(id, delta, UsageDelta::add);
        // The next ancestor comes from the parent id kept in the name slot.
        id = parent.getName();
      }
    }

    private void markDirtyAncestors(@Nullable String id)
    {
      Set<String> visited = new HashSet<>();
      // Repeated ids end the walk silently, unlike propagateDelta, which throws on a cycle.
      while (id != null && visited.add(id))
      {
        repair = true;
        DriveEntryInfo existing = currentEntry(id);
        if (existing != null)
        {
          pendingEntries.put(id, existing.asReadOnly());
          id = existing.getName();
        }
        else
        {
          // Ids without a row get an unknown placeholder carrying the live parent id, so the walk
          // can continue upward.
          DriveEntry entry = com.inet.drive.webgui.server.DriveHolder.getDrive().resolve(id);
          String parentId = entry == null ? null : parentIdOf(entry);
          pendingEntries.put(id, unknownEntry(id, parentId));
          id = parentId;
        }
      }
    }

    private Map<String, DriveEntryInfo> getLargestFiles()
    {
      if (largestFiles == null)
      {
        // Loaded lazily; when no stored list exists, an empty list is used, marked invalid and
        // repair is set.
        largestFiles = readLargestFiles();
        if (largestFiles == null)
        {
          largestFiles = new LinkedHashMap<>();
          largestFilesValid = false;
          repair = true;
        }
      }
      return largestFiles;
    }

    private void removeLargestFilesUnder(String rootId)
    {
      Map<String, DriveEntryInfo> files = getLargestFiles();
      // Iterates a copy because matching files are removed from the map, and walks each file's
      // stored parent chain looking for rootId.
      for (DriveEntryInfo file : new ArrayList<>(files.values()))
      {
        String id = file.getId();
        Set<String> visited = new HashSet<>();
        while (id != null && visited.add(id))
        {
          if (rootId.equals(id))
          {
            files.remove(file.getId());
            removedIds.add(file.getId());
            largestFilesChanged = true;
            break;
          }
          DriveEntryInfo parent = loadEntryCached(id);
          if (parent == null)
          {
            // A break in a file's stored chain leaves the file listed but marks the index for
            // repair.
            repair = true;
            break;
          }
          id = parent.getName();
        }
      }
    }

    void flush()
    {
      // An incremental batch with nothing to write leaves storage and the state untouched.
      if (pendingEntries.isEmpty() && removedIds.isEmpty() && !fullRebuild)
      {
        return;
      }
      // A full rebuild rebuilds the home set from scratch; an incremental batch edits the stored
      // one.
      Set<String> homeIds = fullRebuild ? new LinkedHashSet<>() : new LinkedHashSet<>(readHomeSummaries());
      Set<String> originalHomeIds = new LinkedHashSet<>(homeIds);
      // Mark the index dirty until the whole batch has been written.
      writeState(new StorageState(true, true, startState.lastRebuild()));
      // Deletions run first, and removed ids are skipped below, so a removal wins over a pending
      // row for the same id.
      for (String id : removedIds)
      {
        DrivePersistenceUtils.writeBytes(storageKey(id), null);
        homeIds.remove(id);
      }
      for (DriveEntryInfo info : pendingEntries.values())
      {
        if (!removedIds.contains(info.getId()))
        {
          DrivePersistenceUtils.writeBytes(storageKey(info.getId()), new Bon().toBinary(toRow(info)));
          if (isHomeFolder(info))
          {
            homeIds.add(info.getId());
          }
          else
          {
            homeIds.remove(info.getId());
          }
        }
      }
      // The home set is rewritten only on a full rebuild or when membership changed.
      if (fullRebuild || !homeIds.equals(originalHomeIds))
      {
        DrivePersistenceUtils.writeBytes(HOME_SUMMARIES, new Bon().toBinary(homeIds));
      }
      // An invalid partial list is never written, which keeps the stored list or its absence as it
      // was.
      if (largestFilesChanged && largestFilesValid)
      {
        List<Map<String, Object>> rows = Objects.requireNonNull(largestFiles).values().stream()
            .map(StorageUsageService::toRow)
            .toList();
        DrivePersistenceUtils.writeBytes(LARGEST_FILES, new Bon().toBinary(rows));
      }
      if (fullRebuild)
      {
        DrivePersistenceUtils.writeBytes(VERSION, Integer.toString(INDEX_VERSION).getBytes(StandardCharsets.US_ASCII));
      }
      // A full rebuild strictly raises lastRebuild: with the clock at 1000 and a stored 1000, it
      // becomes 1001, which maybeRebuild depends on.
      var newState = new StorageState(false, repair, fullRebuild ? Math.max(System.currentTimeMillis(), startState.lastRebuild() + 1) :
                                                               startState.lastRebuild());
      writeState(newState);
      synchronized (lock)
      {
        // Starting a new generation stops loads that began before the flush from caching older
        // rows; the caches are then seeded with what was just written.
        generation++;
        entryCache.clear();
        largestFilesCache.clear();
        stateCache.clear();
        for (var entry : pendingEntries.values())
        {
          if (!removedIds.contains(entry.getId()))
          {
            StorageUsageService.this.entryCache.put(entry.getId(), entry);
          }
        }
        if (largestFiles != null && largestFilesValid)
        {
          StorageUsageService.this.largestFilesCache.put(LARGEST_FILES, Map.copyOf(largestFiles));
        }
        StorageUsageService.this.stateCache.put(STATE, newState);
        // A successful flush ends any backoff, so later maybeRebuild calls may schedule again.
        backoffUntil = 0;
        if (fullRebuild)
        {
          // Only a full rebuild clears the repair flag; incremental batches leave it set.
          repairPending = false;
        }
      }
    }
  }

  /**
   * One coalesced event: parentId is the parent before the change, when known.
   */
  private record EntryChange(@Nonnull String id, @Nullable String parentId, boolean created, boolean removed)
  {
  }

  /**
   * dirty means a batch started without finishing or failed; repair means the counts cannot be
   * relied on; both make needsRepair true.
   */
  private record StorageState(boolean dirty, boolean repair, long lastRebuild)
  {
    boolean needsRepair()
    {
      return dirty || repair;
    }
  }

  /**
   * Nearest home folder root and its owner GUID, both null outside home folders.
   */
  private record AncestorRef(@Nullable String id, @Nullable GUID guid)
  {
  }

  /**
   * Change to an ancestor's totals; folderCount includes subfolders, each counted once by toDelta.
   */
  private record UsageDelta(long bytes, int fileCount, int folderCount, int linkCount)
  {
    UsageDelta negate()
    {
      return new UsageDelta(-bytes, -fileCount, -folderCount, -linkCount);
    }

    UsageDelta add(@Nonnull UsageDelta other)
    {
      return new UsageDelta(bytes + other.bytes, fileCount + other.fileCount, folderCount + other.folderCount,
                            linkCount + other.linkCount);
    }

    /**
     * Used to skip ancestors whose projected changes cancel out.
     */
    boolean isZero()
    {
      return bytes == 0 && fileCount == 0 && folderCount == 0 && linkCount == 0;
    }
  }
}

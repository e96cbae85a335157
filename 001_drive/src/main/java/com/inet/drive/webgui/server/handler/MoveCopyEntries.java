/*
 * Serves both drive.move and drive.copy; the constructor flag picks the operation. The handler
 * checks that the target is an existing folder. It sends a close event for an earlier conflict
 * task and stops early when every requested ID is marked skip. Otherwise it hands a MoveCopyTask
 * to ProgressManager and returns the progress ID. The task does the real work in getConflict().
 * There it reports progress through the listener, honours cancellation, and turns a conflict
 * exception into a ConflictEvent that carries the original request.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.UploadListener;
import com.inet.drive.webgui.server.data.MoveCopyEntriesRequest;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.drive.webgui.server.events.ConflictEvent;
import com.inet.drive.webgui.server.events.DriveEventSender;
import com.inet.drive.webgui.server.state.ProgressManager;
import com.inet.drive.webgui.server.state.ProgressManager.ProgressListener;
import com.inet.drive.webgui.server.state.ProgressManager.ProgressTask;
import com.inet.drive.webgui.server.state.SessionRegistry;
import com.inet.drive.webgui.server.utils.EntryLabels;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.annotation.Nonnull;

/**
 * Service method "drive.copy" and "drive.move", allows copying and moving entries.
 */
public class MoveCopyEntries extends ServiceMethod<MoveCopyEntriesRequest, SingleIDData> {

  /**
   * Decides both the method name and whether the task calls Drive.move or Drive.copy.
   */
  private boolean move;

  /**
   * Create method handler for drive.move or drive.copy
   *
   * @param move true if this is a move operation, false for copy operation
   */
  public MoveCopyEntries(boolean move) {
    this.move = move;
  }

  @Override
  public SingleIDData invoke(HttpServletRequest req, HttpServletResponse res, MoveCopyEntriesRequest data) throws IOException {
    return moveOrCopy(req, res, data);
  }

  private SingleIDData moveOrCopy(HttpServletRequest req, HttpServletResponse res, MoveCopyEntriesRequest data)
          throws IOException {
    Drive drive = Drive.getInstance();

    //get the target
    String targetID = data.getTargetID();
    if (targetID == null || targetID.isEmpty()) {
      throw new ClientMessageException(DrivePlugin.MSG_CLIENT.getMsg("drive.gui.error.targetMissing"));
    }
    // The target ID "Drive" is mapped to the empty ID before it is resolved.
    if("Drive".equals(targetID)) {
      targetID = "";
    }
    DriveEntry target = drive.resolve(targetID);
    //throw error if target does not exist or is not a folder
    if (target == null || !target.exists()) {
      throw new ClientMessageException(DrivePlugin.MSG_CLIENT.getMsg("drive.gui.error.targetMissing"));
    }

    if (!target.hasFeature(DriveEntry.FOLDER)) {
      throw new ClientMessageException(DrivePlugin.MSG_CLIENT.getMsg("drive.gui.error.targetNotFolder", target.getName()));
    }

    // send the close event for the source task
    String sourceID = data.getSourceTaskID();
    if(sourceID != null) {
      // The earlier task named by sourceTaskID is closed for the user before the follow-up
      // operation starts.
      SessionRegistry.getInstance().sendToUser(null, DriveEventSender.RESOLVE_CLOSE, sourceID);
    }

    {//if all selected entries are skipped, there is nothing to move
      Map<String, DriveOperationConflictException.RESOLUTION> resolutions = data.toAPIResolutionsMap();
      // Example: IDs [a,b] with {a=skip, b=skip} return null and start no task. With {a=skip}
      // only, b has no resolution, so the operation goes ahead. With no resolutions at all, this
      // check is skipped.
      if (resolutions != null && !resolutions.isEmpty()) {
        boolean allMovesSkipped = true;
        for (String id : data.getIds()) {
          DriveOperationConflictException.RESOLUTION resolution = resolutions.get(id);
          if (resolution == null || resolution != DriveOperationConflictException.RESOLUTION.skip) {
            allMovesSkipped = false;
            break;
          }
        }
        if (allMovesSkipped) {
          return null;
        }
      }
    }
    
    // start the work as a progress task
    MoveCopyTask task = new MoveCopyTask(move, target, data);
    // The task is started for the current user with the client's polling ID, and the progress ID
    // is returned.
    return new SingleIDData(ProgressManager.getInstance().startProgress(task, UserManager.getInstance().getCurrentUserAccountID(), data.getPollingID()));
  }

  @Override
  public String getMethodName() {
    return "drive." + (move ? "move" : "copy");
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * Progress task that ProgressManager drives. The manager first sets the ID and the listener,
   * then calls getConflict(), which runs the operation. The display methods read state that
   * getConflict() fills in.
   */
  private static class MoveCopyTask implements ProgressTask {

    /**
     * The constant names are used in message keys, for example "action.move.title" or
     * "action.copy.collecting".
     */
    private enum ActionType {
      check,
      copy,
      move
    };

    private MoveCopyEntriesRequest request;
    private DriveEntry entry;
    private ActionType actionType;
    private boolean move;
    /**
     * Volatile, so that a cancel() call from another thread is seen by the listener callbacks
     * while the operation runs.
     */
    private volatile boolean cancelled;
    private ProgressListener progress;
    private String taskId;
    /**
     * Stays null until getConflict() runs; getDisplayName() treats null like an empty selection.
     */
    private List<DriveEntry> selectedEntries;
    /**
     * Stays -1 until the operation reports its source set, so getTotal() returns -1 before that.
     */
    private int elementCount = -1;

    public MoveCopyTask(boolean move, DriveEntry entry, MoveCopyEntriesRequest request) {
      this.move = move;
      this.entry = entry;
      this.request = request;
      this.actionType = move ? ActionType.move : ActionType.copy;
    }

    @Override
    public void setProgressId(String taskId) {
      this.taskId = taskId;
    }

    @Override
    public void attachListener(ProgressListener progress) {
      this.progress = progress;
    }


    @Override
    public ConflictEvent getConflict() throws Throwable {
      // Whether this list is empty decides the fourth argument passed to move and copy.
      List resolve = request.toAPIResolutions();
      try {

        // determine selected entries when operation is executed
        selectedEntries = new ArrayList<>();

        Map<String, DriveOperationConflictException.RESOLUTION> map = request.toAPIResolutionsMap();
        // Entries marked skip are dropped here, when the operation runs, not when the request
        // arrives.
        for (DriveEntry selectedEntry : request.getSelectedEntries(false, false)) {
          DriveOperationConflictException.RESOLUTION resolution = map.get(selectedEntry.getID());
          if(resolution != DriveOperationConflictException.RESOLUTION.skip) {
            selectedEntries.add(selectedEntry);
          }
        }


        Drive drive = Drive.getInstance();
        //call the operation
        OperationProgressListener progressListener = new OperationProgressListener() {

          @Override
          public void startOperationFor(String id) {
            DriveEntry entry = drive.resolve(id);
            // The entry is reported before the cancel check, so the cancelled entry still shows as
            // current.
            progress.onEntry(entry);

            if (cancelled) {
              // The CancellationException is not caught in getConflict(), so it ends the drive
              // operation and leaves this method.
              throw new CancellationException("Cancelled by user");
            }
          }

          @Override
          public void collectElements(int elements, long collectedSize, @Nonnull String currentPath) {
            if (cancelled) {
              throw new CancellationException("Cancelled by user");
            }

            // Builds, for example, key "action.copy.collecting" with the current path, plus a
            // counter text of the elements collected so far.
            String label = DrivePlugin.MSG.getMsg("action." + actionType + ".collecting", currentPath);
            String counterText = DrivePlugin.MSG.getMsg("progress.counter", elements, DrivePlugin.MSG.getMsg("progress.collected"));
            progress.onProgress(label, counterText, true);
          }

          @Override
          public void operateElements(@Nonnull HashSet<String> sources) {
            // The number of source IDs becomes the total returned by getTotal().
            elementCount = sources.size();
          }

          @Override
          public UploadListener getUploadListener() {
            return null;
          }
        };
        if (move) {
          drive.move(selectedEntries, entry, resolve, !resolve.isEmpty(), progressListener);
        } else {
          drive.copy(selectedEntries, entry, resolve, !resolve.isEmpty(), progressListener);
        }
      } catch (DriveOperationConflictException e) {
        // The event records the method name, the original request and this task's ID. A later
        // request can name that task as sourceTaskID to have it closed.
        ConflictEvent conflictData = new ConflictEvent("drive." + (move ? "move" : "copy"), request, taskId);
        conflictData.addConflicts(e);
        // mark as not executed if the operation did not run
        if (!e.isOperationExecuted()) {
          conflictData.setNotExecuted();
        }
        return conflictData;
      }
      // Null means the operation finished without conflict.
      return null;
    }

    @Override
    public String getDisplayName() {
      if(selectedEntries == null || selectedEntries.isEmpty()) {
        return DrivePlugin.MSG.getMsg("action." + actionType + ".heading.empty", EntryLabels.getEntryLabel(entry));
      } else {
        return DrivePlugin.MSG.getMsg("action." + actionType + ".heading", EntryLabels.getSelectionLabel(selectedEntries), EntryLabels.getEntryLabel(entry));
      }
    }

    @Override
    public String getLabel(DriveEntry current, int pos, int total) {
      if(current != null) {
        return DrivePlugin.MSG.getMsg("action." + actionType + ".label", EntryLabels.getEntryLabel(current));
      } else {
        return DrivePlugin.MSG.getMsg("action." + actionType + ".title");
      }
    }

    @Override
    public String getDescription(DriveEntry current, int pos, int total) {
      // With pos 0 and total 0 no counter is shown.
      if(pos+total == 0) {
        return "";
      } else {
        return EntryLabels.buildCounterText(pos, total) + " " + DrivePlugin.MSG.getMsg("action." + actionType + ".passive");
      }
    }

    @Override
    public String getTitle() {
      return DrivePlugin.MSG.getMsg("action." + actionType + ".title");
    }

    @Override
    public int getTotal() {
      return elementCount;
    }

    @Override
    public void cancel() {
      // Only sets the flag; the operation stops at the next listener callback.
      cancelled = true;
    }

    @Override
    public boolean isCanceled() {
      return cancelled;
    }
  }
}

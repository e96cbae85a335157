/* actions.service.js - the action registry of the drive client (drive.actions): client handlers for the action names
   (context-menu extensions) the server offers per entry, and drive.runTask for the server's long tasks (progress,
   conflicts, reload at the end). */
var drive = window.drive = window.drive || {};

(function () {
    var handlers = {};

    drive.actions = {
        /** Registers the client handler {label, run(entries, folderID), enabled(entries)} of an action name. */
        register: function (name, handler) {
            handlers[name] = handler;
        },

        /** The handler of an action name, or undefined. */
        get: function (name) {
            return handlers[name];
        },

        /** The action names the server offers for all the entries, in the server's order. */
        offered: function (entries) {
            var m = drive.model;
            var extensions = (m.connect && m.connect.extensions) || [];
            if (!entries || !entries.length) {
                return [];
            }
            var sets = entries.map(function (e) { return e.activeExtensions || []; });
            if (entries.length > 1) {
                sets.push((m.folder && m.folder.activeExtensions) || []);
            }
            return extensions.map(function (ext, i) {
                return sets.every(function (set) { return set.indexOf(i) >= 0; }) ? ext.key : null;
            }).filter(Boolean);
        },

        /** Whether an action is offered for the entries and has an enabled client handler. */
        isEnabled: function (name, entries) {
            var handler = handlers[name];
            return !!handler && drive.actions.offered(entries).indexOf(name) >= 0
                && (!handler.enabled || handler.enabled(entries) !== false);
        },

        /** The menu items [{name, label, run}] of the actions for the entries. */
        forEntries: function (entries) {
            return drive.actions.offered(entries).filter(function (name) {
                return drive.actions.isEnabled(name, entries);
            }).map(function (name) {
                return { name: name, label: handlers[name].label || name, run: function () { drive.actions.run(name, entries); } };
            });
        },

        /** Runs the handler of an action for the entries; errors are shown. */
        run: function (name, entries) {
            var handler = handlers[name];
            if (!handler) {
                return Promise.resolve();
            }
            return Promise.resolve().then(function () {
                return handler.run(entries.slice(), drive.model.currentFolder);
            }).catch(drive.showError);
        }
    };

    /**
     * Calls a task method (copy, move, delete, zip, unzip ...), follows its progress, lets the user resolve conflicts (the
     * method is called again with the choices) and lists the folder again at the end. Promise of the task's end event.
     */
    drive.runTask = function (method, data) {
        data = Object.assign({ pollingID: drive.pollingID }, data);
        return drive.call(method, data).then(function (answer) {
            return drive.progress.track(answer);
        }).then(function (end) {
            if (end && end.state === 'conflicts' && end.conflicts) {
                return drive.resolve.show(end.conflicts, function (choices) {
                    return drive.runTask(method, Object.assign({}, data, choices));
                }).then(function (result) {
                    if (!result) {
                        drive.model.reload();
                    }
                    return result || end;
                });
            }
            drive.model.reload();
            return end;
        });
    };
})();

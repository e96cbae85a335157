/* resolve.service.js - the conflict dialog of the drive client (drive.resolve): one row per conflict with the resolutions
   the server offers; the choices go back to the caller (retry), a cancel is told to the server (drive.conflicts.cancel),
   and the server's drive.resolve.close closes the dialog of a task that was resolved elsewhere. */
var drive = window.drive = window.drive || {};

(function () {
    var CONFLICTS = {
        invalidName: 'The name is not valid.',
        invalidPath: 'The path is not valid.',
        alreadyExists: 'A file of this name already exists.',
        alreadyExistsFolder: 'A folder of this name already exists.',
        writeProtected: 'The entry is write protected.',
        writeProtectedFolder: 'The folder is write protected.',
        format: 'A file and a folder have the same name.',
        samepath: 'The target is the entry itself or lies inside it.',
        locked: 'The entry is locked.',
        exception: 'The operation failed.',
        protectedChild: 'An entry inside is protected.',
        targetNotFound: 'The target does not exist.',
        sourceNotFound: 'The entry does not exist any more.',
        corrupt: 'The entry is damaged.'
    };
    var RESOLUTIONS = { overwrite: 'Replace', rename: 'Keep both', skip: 'Skip', retry: 'Try again', overwriteAll: 'Replace all', skipAll: 'Skip all' };
    var LISTS = { overwrite: 'overwriteIDs', overwriteAll: 'overwriteIDs', rename: 'renameIDs', skip: 'skipIDs', skipAll: 'skipIDs' };
    var open = {};

    function label(resolution) {
        return RESOLUTIONS[resolution] || resolution;
    }

    drive.resolve = {
        /**
         * Shows the conflicts (a ConflictEvent: conflicts, sourceTaskID, renameMap) and calls retry(choices) with
         * {overwriteIDs, renameIDs, skipIDs, sourceTaskID, renameMap}. Promise of retry's result, or null when cancelled.
         */
        show: function (data, retry) {
            var el = drive.el;
            var conflicts = data.conflicts || [];
            var selects = [];
            var choosable = false;
            var rows = conflicts.map(function (c) {
                var entry = c.existing || c.replacement || {};
                var resolutions = c.resolutions || ['skip'];
                if (resolutions.some(function (r) { return r !== 'skip'; })) {
                    choosable = true;
                }
                var select = el('select', { class: 'drive-input', 'aria-label': 'Resolution for ' + (entry.name || '') },
                    resolutions.map(function (r) { return el('option', { value: r, text: label(r) }); }));
                selects.push(select);
                return el('tr', null, [
                    el('td', { class: 'drive-conflict-name', text: entry.name || '' }),
                    el('td', { text: CONFLICTS[c.conflict] || c.conflict }),
                    el('td', null, [select])
                ]);
            });
            var all = null;
            if (choosable && conflicts.length > 1) {
                var options = [];
                selects.forEach(function (s) {
                    Array.prototype.forEach.call(s.options, function (o) {
                        if (options.indexOf(o.value) < 0) {
                            options.push(o.value);
                        }
                    });
                });
                all = el('select', { class: 'drive-input', 'aria-label': 'Resolution for all' },
                    [el('option', { value: '', text: '' })].concat(options.map(function (r) { return el('option', { value: r, text: label(r) }); })));
                all.addEventListener('change', function () {
                    selects.forEach(function (s) {
                        if (s.querySelector('option[value="' + all.value + '"]')) {
                            s.value = all.value;
                        }
                    });
                });
            }
            var html = el('div', { class: 'drive-conflicts' }, [
                el('p', { text: conflicts.length === 1 ? 'There is a conflict:' : 'There are ' + conflicts.length + ' conflicts:' }),
                all ? el('label', { class: 'drive-conflicts-all' }, ['For all: ', all]) : null,
                el('table', { class: 'drive-table' }, [el('tbody', null, rows)])
            ]);
            var key = data.sourceTaskID;
            return new Promise(function (resolve) {
                var dialog = drive.dialog({
                    title: 'Conflicts',
                    html: html,
                    okLabel: choosable ? 'Continue' : null,
                    onOk: function () {
                        var choices = { sourceTaskID: data.sourceTaskID || undefined, renameMap: data.renameMap || undefined };
                        conflicts.forEach(function (c, i) {
                            var list = LISTS[selects[i].value];
                            if (!list) {
                                return;
                            }
                            choices[list] = choices[list] || [];
                            [c.existing && c.existing.id, c.replacement && c.replacement.id].forEach(function (id) {
                                if (id && choices[list].indexOf(id) < 0) {
                                    choices[list].push(id);
                                }
                            });
                        });
                        delete open[key];
                        setTimeout(function () { resolve(retry(choices)); });
                    },
                    onClose: function () {
                        delete open[key];
                        if (data.sourceTaskID) {
                            drive.send('drive.conflicts.cancel', { content: data.sourceTaskID });
                        }
                        resolve(null);
                    }
                });
                if (key) {
                    open[key] = { dialog: dialog, resolve: resolve };
                }
            });
        }
    };

    drive.on('drive.resolve.close', function (data) {
        var item = data && open[data.content];
        if (item) {
            delete open[data.content];
            item.dialog.close();
            item.resolve(null);
        }
    });
})();

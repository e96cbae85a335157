/* actions.js - the core actions of the drive client: create folder, upload, download, rename, delete, move, copy, copy
   path, mount and link. drive.coreActions() (called by the controller at the start) registers the entry actions under
   the names the server's context-menu extensions use and adds the toolbar buttons. */
var drive = window.drive = window.drive || {};

(function () {
    function ids(entries) {
        return entries.map(function (e) { return e.id; });
    }

    function folder() {
        return drive.model.folder || {};
    }

    function canAddChildren() {
        var f = folder();
        return !!(f.capabilities && f.capabilities.canAddChildren) && !drive.model.error;
    }

    /** Asks for a name and calls a method that answers null or {content: error text}. */
    function nameDialog(title, value, okLabel, call) {
        var input = drive.el('input', { type: 'text', class: 'drive-input', value: value || '', 'aria-label': 'Name', required: true });
        drive.dialog({
            title: title,
            html: drive.el('label', { class: 'drive-field' }, ['Name', input]),
            okLabel: okLabel,
            onOk: function () {
                var name = input.value.trim();
                if (!name) {
                    return Promise.reject(new Error('Please enter a name.'));
                }
                return call(name).then(function (answer) {
                    if (answer && answer.content) {
                        throw new Error(answer.content);
                    }
                    drive.model.reload();
                });
            }
        });
    }

    /** Creates a folder in the current folder. */
    drive.createFolder = function () {
        var parentId = drive.model.currentFolder;
        nameDialog('New folder', '', 'Create', function (name) {
            return drive.call('drive.createfolder', { parentId: parentId, name: name });
        });
    };

    /** Uploads files into the current folder and lists it again. */
    drive.uploadFiles = function (files) {
        files = Array.prototype.slice.call(files || []);
        if (!files.length) {
            return Promise.resolve();
        }
        var parentId = drive.model.currentFolder;
        var end = drive.progress.local(files.length === 1 ? 'Upload of ' + files[0].name : 'Upload of ' + files.length + ' files');
        return drive.upload(parentId, files).then(function () {
            end('finished');
            drive.model.reload();
        }, function (e) {
            end('error', e.message);
            drive.showError(e);
        });
    };

    /** Opens the file chooser of the page for an upload. */
    drive.chooseUpload = function () {
        var input = document.getElementById('drive-upload-input');
        input.value = '';
        input.click();
    };

    /** Downloads one entry (a folder as ZIP) or several as one ZIP. */
    drive.downloadEntries = function (entries) {
        if (entries.length === 1) {
            drive.saveUrl(drive.methodUrl('drive.download', { entry: entries[0].id }));
            return Promise.resolve();
        }
        return drive.call('drive.downloadmulti', { parentID: drive.model.currentFolder, ids: ids(entries) }).then(function (answer) {
            drive.saveUrl(drive.methodUrl('drive.download', { entry: answer.id }));
        });
    };

    function moveOrCopy(method, title) {
        return function (entries, folderID) {
            if (!drive.chooseLocation) {
                throw new Error('The location chooser is missing.');
            }
            return drive.chooseLocation({ title: title, startID: folderID }).then(function (targetID) {
                if (targetID) {
                    return drive.runTask(method, { parentID: folderID, ids: ids(entries), targetID: targetID });
                }
            });
        };
    }

    function label(entries) {
        return entries.length === 1 ? '"' + entries[0].name + '"' : entries.length + ' entries';
    }

    /** Registers the core actions and their toolbar buttons. */
    drive.coreActions = function () {
        var A = drive.actions;
        A.register('drive.download', { label: 'Download', run: drive.downloadEntries });
        A.register('drive.rename', {
            label: 'Rename',
            enabled: function (entries) { return entries.length === 1; },
            run: function (entries) {
                var entry = entries[0];
                nameDialog('Rename', entry.name, 'Rename', function (name) {
                    return drive.call('drive.renameEntry', { id: entry.id, name: name });
                });
            }
        });
        A.register('drive.delete', {
            label: 'Delete',
            run: function (entries, folderID) {
                return drive.confirm('Delete', 'Delete ' + label(entries) + '?', 'Delete').then(function (yes) {
                    if (yes) {
                        drive.model.select([]);
                        return drive.runTask('drive.deleteentry', { parentID: folderID, ids: ids(entries) });
                    }
                });
            }
        });
        A.register('drive.move', { label: 'Move to\u2026', run: moveOrCopy('drive.move', 'Move to') });
        A.register('drive.copy', { label: 'Copy to\u2026', run: moveOrCopy('drive.copy', 'Copy to') });
        A.register('drive.copypath', {
            label: 'Copy path',
            enabled: function (entries) { return entries.length === 1; },
            run: function (entries) {
                var path = (drive.model.pathTo(drive.model.currentFolder) || []).slice(1).map(function (n) { return n.name; });
                var text = '/' + path.concat([entries[0].name]).join('/');
                if (navigator.clipboard) {
                    navigator.clipboard.writeText(text).catch(function () {});
                }
                drive.dialog({ title: 'Path', okLabel: null, html: drive.el('input', { type: 'text', class: 'drive-input', value: text, readonly: true, 'aria-label': 'Path' }) });
            }
        });

        var T = drive.toolbar;
        T.add({ name: 'createfolder', label: 'New folder', run: drive.createFolder, enabled: canAddChildren });
        T.add({ name: 'upload', label: 'Upload', run: drive.chooseUpload, enabled: canAddChildren });
        ['drive.download', 'drive.rename', 'drive.move', 'drive.copy', 'drive.delete'].forEach(function (name) {
            T.add({ action: name });
        });
        T.add({
            name: 'mount', label: 'Mount',
            visible: function () { return !!(drive.model.connect && drive.model.connect.mountsActive && drive.mountDialog); },
            run: function () { drive.mountDialog.open(drive.model.currentFolder); }
        });
        T.add({
            name: 'link', label: 'Link',
            visible: function () { return !!drive.linkDialog; },
            enabled: function () { return !!folder().canLink && !drive.model.error; },
            run: function () { drive.linkDialog.open(drive.model.currentFolder); }
        });
        T.add({ name: 'reload', label: 'Reload', run: drive.model.reload });
        T.add({
            name: 'details', label: 'Details',
            pressed: function () { return drive.model.viewSettings.detailsVisible !== false; },
            run: function () { drive.model.storeViewSettings({ detailsVisible: drive.model.viewSettings.detailsVisible === false }); drive.emit('client.view'); }
        });
    };
})();

/* drivemodel.js - the state of the drive client: the open folder and its entries, the selection, the sorting, the folder
   tree and the view settings. It sends drive.listFolder / drive.search / drive.selectEntry and keeps the state in step with the
   server's events; changes are announced as the client events client.folder, client.selection and client.tree. */
var drive = window.drive = window.drive || {};

(function () {
    var WINDOW = 200;

    var m = drive.model = {
        connect: null,
        currentFolder: null,
        searchTerm: null,
        folder: null,
        entries: [],
        selection: [],
        error: null,
        tree: [],
        sort: { sortBy: 'name', ascending: true },
        windowSize: WINDOW,
        viewSettings: { detailsVisible: true, listView: true, showTitle: true }
    };

    function list(reload) {
        drive.send(m.searchTerm !== null ? 'drive.search' : 'drive.listFolder', {
            id: m.currentFolder, windowSize: m.windowSize, sortBy: m.sort.sortBy, ascending: m.sort.ascending, reload: !!reload
        });
    }

    /** Makes a folder, or the results of a search (parentID = the term), the current list. */
    function show(id, searchTerm) {
        var changed = id !== m.currentFolder || searchTerm !== m.searchTerm;
        m.currentFolder = id;
        m.searchTerm = searchTerm;
        m.windowSize = WINDOW;
        if (changed) {
            m.folder = null;
            m.entries = [];
            m.selection = [];
            m.error = null;
            drive.emit('client.folder');
            drive.emit('client.selection');
        }
        list(false);
    }

    /** Lists a folder and makes it the current one. */
    m.openFolder = function (id) {
        if (id) {
            show(id, null);
            drive.send('drive.selectEntry', id);
        }
    };

    /** Lists the entries whose name or other indexed data match a term (drive.search). */
    m.search = function (term) {
        if (term) {
            show(term, term);
        }
    };

    /** Lists the current folder again. */
    m.reload = function () {
        if (m.currentFolder) {
            m.windowSize = Math.max(WINDOW, m.entries.length);
            list(true);
        }
    };

    /** Lists the next window of entries of the current folder. */
    m.more = function () {
        m.windowSize = m.entries.length + WINDOW;
        list(false);
    };

    /** Sorts by a field; the same field again turns the direction. */
    m.setSort = function (sortBy) {
        m.sort = { sortBy: sortBy, ascending: m.sort.sortBy === sortBy ? !m.sort.ascending : true };
        m.windowSize = Math.max(WINDOW, m.entries.length);
        list(false);
    };

    /** Sets the selected entries. */
    m.select = function (entries) {
        m.selection = entries.slice();
        drive.emit('client.selection');
    };

    /** Stores the view settings for the user. */
    m.storeViewSettings = function (changes) {
        Object.assign(m.viewSettings, changes);
        drive.send('drive.store.viewsettings', m.viewSettings);
    };

    /** The path of tree nodes from a root to the node with the id, or null. */
    m.pathTo = function (id, nodes) {
        nodes = nodes || m.tree;
        for (var i = 0; i < nodes.length; i++) {
            if (nodes[i].id === id) {
                return [nodes[i]];
            }
            var below = nodes[i].children ? m.pathTo(id, nodes[i].children) : null;
            if (below) {
                return [nodes[i]].concat(below);
            }
        }
        return null;
    };

    /** The tree node with the id, or null. */
    m.findNode = function (id) {
        var path = m.pathTo(id);
        return path ? path[path.length - 1] : null;
    };

    function siblings(parentID) {
        if (!parentID || parentID === 'ROOT') {
            return m.tree;
        }
        var parent = m.findNode(parentID);
        if (parent && !parent.children) {
            parent.children = [];
        }
        return parent ? parent.children : null;
    }

    function removeNode(id, nodes) {
        nodes = nodes || m.tree;
        for (var i = 0; i < nodes.length; i++) {
            if (nodes[i].id === id) {
                return nodes.splice(i, 1)[0];
            }
            if (nodes[i].children) {
                var removed = removeNode(id, nodes[i].children);
                if (removed) {
                    return removed;
                }
            }
        }
        return null;
    }

    function insertNode(node, parentID, insertAfter) {
        var list = siblings(parentID);
        if (!list || node.id === 'LOADING_ID') {
            return;
        }
        var at = 0;
        for (var i = 0; i < list.length; i++) {
            if (list[i].id === insertAfter) {
                at = i + 1;
            }
        }
        list.splice(at, 0, node);
    }

    drive.on('drive.tree', function (data) {
        if (!data.rootId || data.rootId === 'ROOT') {
            m.tree = data.tree || [];
        } else {
            var node = m.findNode(data.rootId);
            if (!node) {
                return;
            }
            node.children = data.tree || [];
        }
        drive.emit('client.tree');
    });

    drive.on('drive.tree.created', function (data) {
        removeNode(data.created.id);
        insertNode(data.created, data.parent, data.insertAfter);
        drive.emit('client.tree');
    });

    drive.on('drive.tree.modify', function (data) {
        var old = removeNode(data.entry.id);
        if (old && !data.entry.children) {
            data.entry.children = old.children;
        }
        insertNode(data.entry, data.parentID, data.insertAfter);
        drive.emit('client.tree');
    });

    drive.on('drive.tree.deleted', function (data) {
        removeNode(data.deleted);
        drive.emit('client.tree');
    });

    /** Keeps the selected entries that are still listed; tells about a change of the selection. */
    function keepSelection() {
        var ids = m.selection.map(function (e) { return e.id; });
        m.selection = m.entries.filter(function (e) { return ids.indexOf(e.id) >= 0; });
        if (m.selection.length !== ids.length) {
            drive.emit('client.selection');
        }
    }

    drive.on('drive.folderContents', function (data) {
        if (data.parentID !== m.currentFolder) {
            return;
        }
        if (data.errorMessage || data.passwordRequired) {
            m.folder = data;
            m.entries = [];
            m.error = data.errorMessage || 'This folder is protected by a password.';
            drive.emit('client.folder');
            keepSelection();
            if (data.passwordRequired) {
                askPassword(data.parentID);
            }
            return;
        }
        if (data.actualParentID && data.actualParentID !== data.parentID && !data.entries.length) {
            // a file was opened: show the folder it is in
            m.openFolder(data.actualParentID);
            return;
        }
        m.folder = data;
        m.error = null;
        if (data.replace) {
            m.entries = data.entries;
        } else {
            var ids = data.entries.map(function (e) { return e.id; });
            m.entries = m.entries.filter(function (e) { return ids.indexOf(e.id) < 0; }).concat(data.entries);
        }
        drive.emit('client.folder');
        keepSelection();
    });

    /** Asks for the password of a protected share (drive.checkpassword); lists the folder again when it was right. */
    function askPassword(id) {
        var input = drive.el('input', { type: 'password', class: 'drive-input', autocomplete: 'off', 'aria-label': 'Password' });
        drive.dialog({
            title: 'Password of the share',
            html: input,
            onOk: function () {
                return drive.call('drive.checkpassword', { password: input.value, id: id }).then(function () {
                    if (id === m.currentFolder) {
                        m.reload();
                        drive.details.request();
                    }
                });
            }
        });
    }

    drive.on('drive.list.updateentry', function (data) {
        if (data.parentID && data.parentID !== m.currentFolder) {
            return;
        }
        if (data.deleted) {
            m.entries = m.entries.filter(function (e) { return e.id !== data.deleted; });
        }
        if (data.append) {
            m.entries = m.entries.filter(function (e) { return e.id !== data.append.id; });
            var at = data.insertPosition >= 0 ? Math.min(data.insertPosition, m.entries.length) : m.entries.length;
            m.entries.splice(at, 0, data.append);
            m.selection = m.selection.map(function (e) { return e.id === data.append.id ? data.append : e; });
        }
        drive.emit('client.folder');
        keepSelection();
    });

    drive.on('drive.list.batchsizeupdate', function (data) {
        (Array.isArray(data) ? data : [data]).forEach(function (update) {
            m.entries.forEach(function (e) {
                if (e.id === update.id) {
                    e.size = update.size;
                }
            });
        });
        drive.emit('client.folder');
    });

    drive.on('drive.thumbnailUpdate', function (entry) {
        m.entries = m.entries.map(function (e) { return e.id === entry.id ? entry : e; });
        drive.emit('client.folder');
    });
})();

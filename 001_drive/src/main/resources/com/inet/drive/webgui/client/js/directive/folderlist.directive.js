/* folderlist.directive.js - the folder list and the folder tree of the drive client: rows with the server's icons
   (drive.getfolderimage by mime key, drive.getthumbnail for entries with a thumbnail), sortable columns, selection
   (click, Ctrl/Shift+click), an "up" entry, opening of folders and the default action of files. */
var drive = window.drive = window.drive || {};

(function () {
    var el = drive.el;
    var COLUMNS = ['name', 'title', 'size', 'lastmodified', 'parentpath'];
    var anchor = null;
    var expanded = {};

    /** An image of an entry; an unknown file type shows the image of plain content. */
    drive.icon = function (entry, size) {
        var img = el('img', { class: 'drive-icon' + size, src: drive.iconUrl(entry, size), alt: '' });
        img.addEventListener('error', function () {
            img.src = drive.methodUrl('drive.getfolderimage', { name: isFolder(entry) ? 'folder' : 'content', size: size });
        }, { once: true });
        return img;
    };

    /** The URL of the icon of an entry or tree node. */
    drive.iconUrl = function (entry, size) {
        if (entry.thumbSmallID >= 0 && entry.id) {
            return drive.methodUrl('drive.getthumbnail', { entryid: entry.id, large: size > 64 ? 'true' : null });
        }
        return drive.methodUrl('drive.getfolderimage', { name: entry.mimeKey || (entry.type || 'file').toLowerCase(), size: size || 16 });
    };

    /** A size in bytes as text. */
    drive.formatSize = function (size) {
        if (size === null || size === undefined || size < 0) {
            return '';
        }
        var units = ['B', 'KB', 'MB', 'GB', 'TB'];
        var i = 0;
        while (size >= 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        return (i ? size.toFixed(size < 10 ? 1 : 0) : size) + ' ' + units[i];
    };

    function isFolder(entry) {
        return entry.type && entry.type !== 'CONTENT';
    }

    /** Opens a folder, or runs the default action of a file (else downloads it). */
    drive.openEntry = function (entry) {
        if (isFolder(entry)) {
            drive.model.openFolder(entry.id);
            return;
        }
        var extensions = (drive.model.connect && drive.model.connect.extensions) || [];
        var def = entry.defaultAction >= 0 && extensions[entry.defaultAction];
        if (def && drive.actions.isEnabled(def.key, [entry])) {
            drive.actions.run(def.key, [entry]);
        } else if (drive.actions.isEnabled('drive.download', [entry])) {
            drive.actions.run('drive.download', [entry]);
        }
    };

    function columns() {
        var m = drive.model;
        var list = m.connect && (m.searchTerm !== null ? m.connect.searchresultlayout : m.connect.listlayout);
        var layout = (list && list.fields) || [];
        var keys = layout.map(function (f) { return f.key; }).filter(function (k) { return COLUMNS.indexOf(k) >= 0; });
        if (keys.indexOf('name') < 0) {
            keys.unshift('name');
        }
        return keys;
    }

    function cell(entry, key) {
        if (key === 'name') {
            var name = el('span', { class: 'drive-name', text: entry.name });
            if (isFolder(entry)) {
                name = el('a', { class: 'drive-name', href: '#' + encodeURIComponent(entry.id), text: entry.name });
            }
            return el('td', { class: 'drive-col-name' }, [drive.icon(entry, 16), name]);
        }
        if (key === 'size') {
            return el('td', { class: 'drive-col-size', text: drive.formatSize(entry.size) });
        }
        return el('td', { class: 'drive-col-' + key, text: entry[key === 'parentpath' ? 'pp' : key] || '' });
    }

    function select(entry, e) {
        var m = drive.model;
        var selection = m.selection.slice();
        var index = m.entries.indexOf(entry);
        if (e.shiftKey && anchor !== null) {
            var from = Math.min(anchor, index);
            var to = Math.max(anchor, index);
            selection = m.entries.slice(from, to + 1);
        } else if (e.ctrlKey || e.metaKey) {
            var at = selection.indexOf(entry);
            if (at >= 0) {
                selection.splice(at, 1);
            } else {
                selection.push(entry);
            }
            anchor = index;
        } else {
            selection = [entry];
            anchor = index;
        }
        m.select(selection);
    }

    function menuFor(entry, x, y) {
        var m = drive.model;
        if (m.selection.indexOf(entry) < 0) {
            m.select([entry]);
        }
        drive.entryActions.open(m.selection, x, y);
    }

    function row(entry, keys) {
        var selected = drive.model.selection.indexOf(entry) >= 0;
        var menu = el('button', { type: 'button', class: 'drive-row-menu', title: 'Actions', 'aria-label': 'Actions for ' + entry.name, text: '\u22ee' });
        var tr = el('tr', { class: selected ? 'drive-selected' : '', 'aria-selected': selected ? 'true' : 'false', 'data-id': entry.id },
            keys.map(function (key) { return cell(entry, key); }).concat([el('td', { class: 'drive-col-menu' }, [menu])]));
        tr.addEventListener('click', function (e) {
            if (e.target.closest('a,button')) {
                return;
            }
            select(entry, e);
        });
        tr.addEventListener('dblclick', function (e) {
            if (!e.target.closest('a,button')) {
                drive.openEntry(entry);
            }
        });
        tr.addEventListener('contextmenu', function (e) {
            e.preventDefault();
            menuFor(entry, e.clientX, e.clientY);
        });
        menu.addEventListener('click', function () {
            menuFor(entry, menu);
        });
        return tr;
    }

    function parentID() {
        var m = drive.model;
        var path = m.pathTo(m.currentFolder);
        return path && path.length > 1 ? path[path.length - 2].id : null;
    }

    function renderList() {
        var m = drive.model;
        var box = document.getElementById('drive-list');
        var keys = columns();
        var fields = (m.connect && m.connect.fields) || {};
        var head = el('tr', null, keys.map(function (key) {
            var field = fields[key] || { name: key, sortBy: key };
            var sorted = m.sort.sortBy === field.sortBy;
            var th = el('th', { class: 'drive-col-' + key, 'aria-sort': sorted ? (m.sort.ascending ? 'ascending' : 'descending') : null }, [
                el('button', { type: 'button', class: 'drive-sort', text: field.name + (sorted ? (m.sort.ascending ? ' \u25b2' : ' \u25bc') : '') })
            ]);
            th.firstChild.addEventListener('click', function () { m.setSort(field.sortBy || key); });
            return th;
        }).concat([el('th', { class: 'drive-col-menu' })]));
        var body = el('tbody');
        var up = parentID();
        if (up) {
            body.append(el('tr', { class: 'drive-up' }, [
                el('td', { class: 'drive-col-name', colspan: keys.length + 1 }, [
                    drive.icon({ mimeKey: 'folder_up', type: 'FOLDER_UP' }, 16),
                    el('a', { class: 'drive-name', href: '#' + encodeURIComponent(up), title: 'Up to the parent folder', text: '..' })
                ])
            ]));
        }
        m.entries.forEach(function (entry) { body.append(row(entry, keys)); });
        box.textContent = '';
        box.append(el('table', { class: 'drive-table drive-folderlist', 'aria-label': 'Folder contents' }, [el('thead', null, [head]), body]));
        if (m.error) {
            box.append(el('p', { class: 'drive-list-note drive-list-error', role: 'alert', text: m.error }));
        } else if (!m.folder) {
            box.append(el('p', { class: 'drive-list-note', text: 'Loading\u2026' }));
        } else if (!m.entries.length) {
            box.append(el('p', { class: 'drive-list-note', text: 'This folder is empty.' }));
        }
        if (m.folder && m.folder.hasMore) {
            box.append(el('button', { type: 'button', class: 'drive-button drive-more', text: 'Show more', onclick: m.more }));
        }
    }

    function updateSelection() {
        var ids = drive.model.selection.map(function (e) { return e.id; });
        Array.prototype.forEach.call(document.querySelectorAll('#drive-list tr[data-id]'), function (tr) {
            var selected = ids.indexOf(tr.getAttribute('data-id')) >= 0;
            tr.classList.toggle('drive-selected', selected);
            tr.setAttribute('aria-selected', selected ? 'true' : 'false');
        });
    }

    function treeNodes(nodes) {
        var current = drive.model.currentFolder;
        return el('ul', { role: 'group' }, nodes.filter(function (n) { return n.id !== 'LOADING_ID'; }).map(function (node) {
            var open = !!expanded[node.id];
            var leaf = node.children && !node.children.length;
            var twisty = el('button', { type: 'button', class: 'drive-twisty', 'aria-label': (open ? 'Collapse ' : 'Expand ') + node.name, text: leaf ? '' : (open ? '\u25be' : '\u25b8'), disabled: leaf });
            twisty.addEventListener('click', function () {
                expanded[node.id] = !open;
                if (!open && !node.children) {
                    drive.send('drive.selectEntry', node.id);
                }
                renderTree();
            });
            var link = el('a', { href: '#' + encodeURIComponent(node.id), class: node.id === current ? 'drive-current' : '', 'aria-current': node.id === current ? 'page' : null }, [
                drive.icon(node, 16), node.name
            ]);
            return el('li', { role: 'treeitem', 'aria-expanded': leaf ? null : String(open) },
                [twisty, link, open && node.children ? treeNodes(node.children) : null]);
        }));
    }

    function renderTree() {
        var box = document.getElementById('drive-tree');
        (drive.model.pathTo(drive.model.currentFolder) || []).forEach(function (node) {
            if (expanded[node.id] === undefined) {
                expanded[node.id] = true;
            }
        });
        var tree = treeNodes(drive.model.tree);
        tree.setAttribute('role', 'tree');
        tree.setAttribute('aria-label', 'Folders');
        box.textContent = '';
        box.append(tree);
    }

    drive.onStart(function () {
        drive.on('client.folder', function () {
            renderList();
            renderTree();
        });
        drive.on('client.selection', updateSelection);
        drive.on('client.tree', function () {
            renderTree();
            renderList();
        });
        document.getElementById('drive-list').addEventListener('keydown', function (e) {
            var m = drive.model;
            if (e.target.closest('input,textarea,select')) {
                return;
            }
            if (e.key === 'Delete' && drive.actions.isEnabled('drive.delete', m.selection)) {
                drive.actions.run('drive.delete', m.selection);
            } else if (e.key === 'F2' && drive.actions.isEnabled('drive.rename', m.selection)) {
                drive.actions.run('drive.rename', m.selection);
            } else if (e.key === 'Enter' && m.selection.length === 1 && !e.target.closest('a,button')) {
                drive.openEntry(m.selection[0]);
            }
        });
        renderTree();
        renderList();
    });
})();

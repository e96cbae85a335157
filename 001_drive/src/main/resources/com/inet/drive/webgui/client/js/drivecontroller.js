/* drivecontroller.js - starts the drive client (drive.controller): opens the web socket, sends drive.connect, runs the
   start hooks (drive.onStart) once the answer and the first tree are there, opens the start folder, keeps the address
   (#folder id) and the breadcrumb in step, starts a search from the search box, and handles the server's redirect,
   reload and error events. */
var drive = window.drive = window.drive || {};

(function () {
    var hooks = [];
    var started = false;

    /** Registers a start hook fn(connectData); hooks run in order once the client is connected. */
    drive.onStart = function (fn) {
        hooks.push(fn);
    };

    function hashID() {
        return location.hash.length > 1 ? decodeURIComponent(location.hash.substring(1)) : null;
    }

    /** The folder to open first: the address (#id or /drive/entry/<id>), else the user's home, else the root. */
    function startFolder() {
        var entry = /\/entry\/([^/]+)/.exec(location.pathname);
        if (hashID()) {
            return hashID();
        }
        if (entry) {
            return decodeURIComponent(entry[1]);
        }
        var home = null;
        (function find(nodes) {
            (nodes || []).forEach(function (node) {
                if (!home && node.type === 'HOME') {
                    home = node.id;
                }
                find(node.children);
            });
        })(drive.model.tree);
        return home || (drive.model.tree[0] && drive.model.tree[0].id) || 'Drive';
    }

    function renderBreadcrumb() {
        var nav = document.getElementById('drive-breadcrumb');
        var m = drive.model;
        var path = m.searchTerm !== null ? [{ name: 'Search: ' + m.searchTerm }] : m.pathTo(m.currentFolder) || [];
        nav.textContent = '';
        path.forEach(function (node, i) {
            if (i > 0) {
                nav.append(drive.el('span', { class: 'drive-crumb-sep', text: '/' }));
            }
            nav.append(i === path.length - 1
                ? drive.el('span', { class: 'drive-crumb drive-crumb-current', 'aria-current': 'page', text: node.name })
                : drive.el('a', { class: 'drive-crumb', href: '#' + encodeURIComponent(node.id), text: node.name }));
        });
        var name = path.length ? path[path.length - 1].name : '';
        document.title = name ? name + ' - Drive' : 'Drive';
    }

    function run(connectData) {
        if (started) {
            return;
        }
        started = true;
        var m = drive.model;
        m.connect = connectData;
        if (connectData.listsorting) {
            m.sort = { sortBy: connectData.listsorting.sortBy || 'name', ascending: connectData.listsorting.ascending !== false };
        }
        if (connectData.viewSettings) {
            Object.assign(m.viewSettings, connectData.viewSettings);
        }
        hooks.forEach(function (hook) {
            try {
                hook(connectData);
            } catch (e) {
                console.error(e);
            }
        });
        drive.on('client.tree', renderBreadcrumb);
        drive.on('client.folder', function () {
            renderBreadcrumb();
            if (m.searchTerm === null && hashID() !== m.currentFolder) {
                history.replaceState(null, '', '#' + encodeURIComponent(m.currentFolder));
            }
        });
        window.addEventListener('hashchange', function () {
            if (hashID() && hashID() !== m.currentFolder) {
                m.openFolder(hashID());
            }
        });
        document.getElementById('drive-search').addEventListener('keydown', function (e) {
            if (e.key === 'Enter' && e.target.value.trim()) {
                m.search(e.target.value.trim());
            }
        });
        m.openFolder(startFolder());
    }

    drive.controller = {
        /** Starts the client. */
        start: function () {
            var connectData = null;
            var tree = false;
            if (drive.coreActions) {
                drive.coreActions();
            }
            drive.on('pollingid', function () {
                drive.send('drive.connect', null);
            });
            drive.on('drive.connect', function (data) {
                connectData = data;
                if (tree) {
                    run(connectData);
                }
            });
            drive.on('drive.tree', function () {
                tree = true;
                if (connectData) {
                    run(connectData);
                }
            });
            drive.on('drive.redirect', function (data) {
                if (data && data.message) {
                    drive.showMessage(data.message);
                }
                if (data && data.redirectTo) {
                    drive.model.openFolder(data.redirectTo);
                }
            });
            drive.on('drive.reload', function () {
                location.reload();
            });
            drive.on('drive.error', function (data) {
                drive.showError((data && data.content) || 'Error');
            });
            drive.on('error', function (data) {
                drive.showError((data && data.message) || 'Error');
            });
            drive.on('client.closed', function () {
                drive.showError('The connection to the server is closed. Reload the page to continue.');
            });
            drive.connectSocket();
        }
    };

    if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', function () { drive.controller.start(); });
    } else {
        setTimeout(function () { drive.controller.start(); });
    }
})();

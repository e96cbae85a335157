/* entryactions.directive.js - what the drive client shows for the selected entries: the action menu (drive.entryActions:
   the registered handlers of the actions the server offers for them) and the details panel (drive.details), which asks
   the server for the details (drive.getentrydetails) and shows each details extension's template filled by its renderer. */
var drive = window.drive = window.drive || {};

(function () {
    var el = drive.el;
    var renderers = {};
    var shown = 0;

    drive.entryActions = {
        /** Opens the action menu of the entries at a point or below an element. */
        open: function (entries, x, y) {
            return drive.menu(drive.actions.forEntries(entries), x, y);
        }
    };

    drive.details = {
        /** Registers the renderer fn(element, data, entries) of a details extension. */
        register: function (extensionName, fn) {
            renderers[extensionName] = fn;
        },

        /** Asks the server for the details of the selection (or of the open folder). */
        request: function () {
            var m = drive.model;
            if (!m.currentFolder || m.viewSettings.detailsVisible === false) {
                return;
            }
            drive.send('drive.getentrydetails', { parentID: m.currentFolder, ids: m.selection.map(function (e) { return e.id; }) });
        }
    };

    function wanted(data, multi) {
        var m = drive.model;
        if (multi) {
            return m.selection.length > 1;
        }
        return m.selection.length === 1 ? data.id === m.selection[0].id : (m.selection.length === 0 && data.id === m.currentFolder);
    }

    function render(data, multi) {
        var box = document.getElementById('drive-details');
        if (!box || !wanted(data, multi) || drive.model.viewSettings.detailsVisible === false) {
            return;
        }
        var token = ++shown;
        var entries = drive.model.selection.length ? drive.model.selection.slice() : [data.entry];
        var values = data.data || {};
        var head = multi
            ? el('h2', { class: 'drive-details-title', text: entries.length + ' entries selected' })
            : el('h2', { class: 'drive-details-title' }, [drive.icon(data.entry, 32), data.entry.name]);
        var errors = (values['detailspanel.error'] || []).map(function (e) {
            return el('p', { class: 'drive-details-error', role: 'alert', text: e.content || String(e) });
        });
        var sections = (data.extensions || []).map(function (ext) {
            var body = el('div', { class: 'drive-details-body' });
            var section = el('section', { class: 'drive-details-ext', 'data-name': ext.name, title: ext.description || '' },
                [el('h3', { text: ext.displayName || ext.name }), body]);
            fetch(drive.methodUrl('drive.getdetailspanelextensiontemplate', { templatekey: ext.name }), { credentials: 'same-origin' })
                .then(function (r) { return r.ok ? r.text() : ''; })
                .then(function (html) {
                    if (token !== shown) {
                        return;
                    }
                    body.innerHTML = html;
                    if (renderers[ext.name]) {
                        renderers[ext.name](body, values[ext.name], entries);
                    }
                })
                .catch(function (e) {
                    body.textContent = e.message;
                });
            return section;
        });
        box.textContent = '';
        box.append(el('div', { class: 'drive-details-content' }, [head].concat(errors, sections)));
    }

    function show() {
        var box = document.getElementById('drive-details');
        var visible = drive.model.viewSettings.detailsVisible !== false;
        box.hidden = !visible;
        if (visible) {
            drive.details.request();
        }
    }

    drive.onStart(function () {
        drive.on('drive.sendentrydetails', function (data) { render(data, false); });
        drive.on('drive.sendeselectiondetails', function (data) { render(data, true); });
        drive.on('client.selection', drive.details.request);
        drive.on('client.view', show);
        show();
    });
})();

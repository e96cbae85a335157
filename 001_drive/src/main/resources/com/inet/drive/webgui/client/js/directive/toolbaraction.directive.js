/* toolbaraction.directive.js - the toolbar buttons of the drive client (drive.toolbar): a button per item {name, label,
   run(), enabled(), visible(), pressed()} or per entry action {action: name}, which runs the registered action for the
   selected entries and is enabled when the server offers it for them. */
var drive = window.drive = window.drive || {};

(function () {
    var items = [];
    var bar = null;

    function selection() {
        return drive.model.selection;
    }

    function button(item) {
        var handler = item.action ? drive.actions.get(item.action) : null;
        var name = item.name || item.action;
        var text = item.label || (handler && handler.label) || name;
        var b = drive.el('button', { type: 'button', class: 'drive-tb-item drive-tb-' + name.replace(/\W/g, '-'), title: text, 'data-name': name }, [
            drive.el('span', { class: 'drive-icon drive-icon-' + name.replace(/\W/g, '-'), 'aria-hidden': 'true' }),
            drive.el('span', { class: 'drive-tb-label', text: text })
        ]);
        b.addEventListener('click', function () {
            if (item.action) {
                drive.actions.run(item.action, selection());
            } else {
                Promise.resolve().then(item.run).catch(drive.showError);
            }
        });
        item.element = b;
        return b;
    }

    drive.toolbar = {
        /** Adds a toolbar item. */
        add: function (item) {
            items.push(item);
            if (bar) {
                drive.toolbar.render();
            }
        },

        /** Builds the buttons. */
        render: function () {
            var more = bar.querySelector('.drive-tb-more');
            bar.textContent = '';
            items.forEach(function (item) { bar.append(button(item)); });
            if (more) {
                bar.append(more);
            }
            drive.toolbar.update();
        },

        /** Sets the enabled, visible and pressed state of the buttons. */
        update: function () {
            items.forEach(function (item) {
                var b = item.element;
                if (!b) {
                    return;
                }
                var enabled = item.action ? drive.actions.isEnabled(item.action, selection()) : (!item.enabled || item.enabled());
                b.disabled = !enabled;
                b.classList.toggle('drive-tb-hidden', !!item.visible && !item.visible());
                if (item.pressed) {
                    b.setAttribute('aria-pressed', item.pressed() ? 'true' : 'false');
                }
            });
            if (drive.responsiveToolbar) {
                drive.responsiveToolbar.layout();
            }
        }
    };

    drive.onStart(function () {
        bar = document.getElementById('drive-toolbar');
        drive.toolbar.render();
        ['client.selection', 'client.folder', 'client.view'].forEach(function (event) {
            drive.on(event, drive.toolbar.update);
        });
        var input = document.getElementById('drive-upload-input');
        input.addEventListener('change', function () {
            var files = Array.prototype.slice.call(input.files);
            input.value = '';
            drive.uploadFiles(files);
        });
    });
})();

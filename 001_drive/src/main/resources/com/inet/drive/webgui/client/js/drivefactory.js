/* drivefactory.js - the drive client's link to the server and its plain UI helpers: the web socket (drive.send, drive.on),
   service method calls (drive.call, drive.methodUrl), uploads, HTML templates, and the dialogs, menus and messages. */
var drive = window.drive = window.drive || {};

(function () {
    var listeners = {};
    var queue = [];
    var socket = null;

    /** Adds a listener fn(data) for a server event (or a client event, whose name starts with "client."). */
    drive.on = function (event, fn) {
        (listeners[event] = listeners[event] || []).push(fn);
    };

    /** Calls the listeners of an event. */
    drive.emit = function (event, data) {
        (listeners[event] || []).slice().forEach(function (fn) {
            try {
                fn(data);
            } catch (e) {
                console.error(e);
            }
        });
    };

    /** Sends a frame {event, data} over the web socket (queued until the socket is open). */
    drive.send = function (event, data) {
        var frame = JSON.stringify({ event: event, data: data === undefined ? null : data });
        if (socket && socket.readyState === 1) {
            socket.send(frame);
        } else {
            queue.push(frame);
        }
    };

    /**
     * Opens the web socket /ws; the server answers with "pollingid" and then the events.
     */
    drive.connectSocket = function () {
        socket = new WebSocket((location.protocol === 'https:' ? 'wss://' : 'ws://') + location.host + '/ws');
        socket.onopen = function () {
            queue.splice(0).forEach(function (frame) { socket.send(frame); });
        };
        socket.onmessage = function (message) {
            var frame = JSON.parse(message.data);
            if (frame.event === 'pollingid') {
                drive.pollingID = frame.data;
            }
            drive.emit(frame.event, frame.data);
        };
        socket.onclose = function (e) {
            drive.emit('client.closed', e);
        };
    };

    /** The URL of a service method with query parameters. */
    drive.methodUrl = function (method, params) {
        var url = '/drive/?method=' + encodeURIComponent(method);
        Object.keys(params || {}).forEach(function (key) {
            if (params[key] !== undefined && params[key] !== null) {
                url += '&' + encodeURIComponent(key) + '=' + encodeURIComponent(params[key]);
            }
        });
        return url;
    };

    /** Reads the JSON answer of a service method; rejects with the server's error text. */
    function answer(response) {
        return response.text().then(function (text) {
            var json = null;
            try {
                json = text ? JSON.parse(text) : null;
            } catch (e) {
                json = null;
            }
            if (!response.ok) {
                throw new Error((json && json.error) || response.statusText || ('HTTP ' + response.status));
            }
            return json;
        });
    }

    /** Calls a service method with a JSON body; Promise of the parsed answer. */
    drive.call = function (method, data) {
        return fetch(drive.methodUrl(method), {
            method: 'POST',
            credentials: 'same-origin',
            headers: { 'Content-Type': 'application/json' },
            body: JSON.stringify(data === undefined ? null : data)
        }).then(answer);
    };

    /** Uploads files into a folder; conflicts are handed to drive.resolve and the upload is repeated with the choices. */
    drive.upload = function (parentId, files, extra) {
        files = Array.prototype.slice.call(files || []);
        var data = Object.assign({
            parentId: parentId,
            pollingID: drive.pollingID,
            attachments: files.map(function (f) { return { name: f.name, size: f.size }; })
        }, extra || {});
        var form = new FormData();
        form.append('data', JSON.stringify(data));
        files.forEach(function (file, i) { form.append('attachment' + i, file, file.name); });
        return fetch(drive.methodUrl('drive.upload'), { method: 'POST', credentials: 'same-origin', body: form })
            .then(answer)
            .then(function (result) {
                if (result && result.conflicts && result.conflicts.length) {
                    return drive.resolve.show(result, function (choices) {
                        return drive.upload(parentId, files, Object.assign({}, extra, choices));
                    });
                }
                return result;
            });
    };

    var templates = {};
    /** Promise of the text of /remotegui/<name> (cached). */
    drive.template = function (name) {
        if (!templates[name]) {
            templates[name] = fetch('/remotegui/' + name, { credentials: 'same-origin' }).then(function (r) {
                if (!r.ok) {
                    delete templates[name];
                    throw new Error(name + ': ' + (r.statusText || r.status));
                }
                return r.text();
            });
        }
        return templates[name];
    };

    /** Creates an element: props are attributes ("class", "text", "onclick" ...), children are nodes or strings. */
    drive.el = function (tag, props, children) {
        var e = document.createElement(tag);
        Object.keys(props || {}).forEach(function (key) {
            var value = props[key];
            if (value === undefined || value === null || value === false) {
                return;
            }
            if (key === 'class') {
                e.className = value;
            } else if (key === 'text') {
                e.textContent = value;
            } else if (key.indexOf('on') === 0) {
                e.addEventListener(key.substring(2), value);
            } else {
                e.setAttribute(key, value === true ? '' : value);
            }
        });
        (children || []).forEach(function (child) {
            if (child !== null && child !== undefined) {
                e.append(child);
            }
        });
        return e;
    };

    /** Starts the download of a URL. */
    drive.saveUrl = function (url) {
        var a = drive.el('a', { href: url, download: '' });
        document.body.append(a);
        a.click();
        a.remove();
    };

    /** Gives the focus back to the element that had it before a dialog or menu took it (keys work there again). */
    function refocus(opener) {
        var active = document.activeElement;
        if (opener && opener !== document.body && opener.isConnected && opener.focus && (!active || active === document.body)) {
            opener.focus();
        }
    }

    /**
     * Opens a modal dialog. options: title, html (string or element), okLabel (null: only a close button), cancelLabel,
     * onOk(element) (may return a Promise; a rejection shows its text and keeps the dialog open), onClose(). On close the
     * focus goes back to where it was.
     */
    drive.dialog = function (options) {
        var el = drive.el;
        var opener = document.activeElement;
        var body = el('div', { class: 'drive-dialog-body' });
        var error = el('div', { class: 'drive-dialog-error', role: 'alert' });
        var ok = options.okLabel === null ? null : el('button', { class: 'drive-button drive-button-primary', type: 'submit', text: options.okLabel || 'OK' });
        var cancel = el('button', { class: 'drive-button', type: 'button', text: options.cancelLabel || (ok ? 'Cancel' : 'Close') });
        var form = el('form', { class: 'drive-dialog', role: 'dialog', 'aria-modal': 'true', 'aria-label': options.title || '' },
            [el('h2', { text: options.title || '' }), body, error, el('div', { class: 'drive-dialog-buttons' }, [ok, cancel])]);
        var overlay = el('div', { class: 'drive-overlay' }, [form]);
        if (typeof options.html === 'string') {
            body.innerHTML = options.html;
        } else if (options.html) {
            body.append(options.html);
        }
        var closed = false;
        var dialog = {
            element: body,
            close: function () {
                if (!closed) {
                    closed = true;
                    overlay.remove();
                    document.removeEventListener('keydown', escape);
                    refocus(opener);
                }
            }
        };
        function escape(e) {
            var overlays = document.querySelectorAll('.drive-overlay');
            if (e.key === 'Escape' && overlays[overlays.length - 1] === overlay) {
                dismiss();
            }
        }
        function dismiss() {
            if (!closed) {
                dialog.close();
                if (options.onClose) {
                    options.onClose();
                }
            }
        }
        cancel.addEventListener('click', dismiss);
        document.addEventListener('keydown', escape);
        form.addEventListener('submit', function (e) {
            e.preventDefault();
            if (!ok || ok.disabled) {
                return;
            }
            error.textContent = '';
            ok.disabled = true;
            Promise.resolve().then(function () {
                return options.onOk ? options.onOk(body) : null;
            }).then(function () {
                dialog.close();
            }, function (err) {
                ok.disabled = false;
                error.textContent = (err && err.message) || String(err);
                (body.querySelector('input,select,textarea') || ok).focus();
            });
        });
        document.body.append(overlay);
        var first = body.querySelector('input,select,textarea') || ok || cancel;
        first.focus();
        if (first.select) {
            first.select();
        }
        return dialog;
    };

    /** Asks for a text; Promise of the text or null. check(text) may return a Promise that rejects to keep the dialog open. */
    drive.prompt = function (title, value, check) {
        return new Promise(function (resolve) {
            var input = drive.el('input', { type: 'text', class: 'drive-input', value: value || '', 'aria-label': title });
            drive.dialog({
                title: title,
                html: input,
                onOk: function () {
                    return Promise.resolve(check ? check(input.value) : null).then(function () {
                        resolve(input.value);
                    });
                },
                onClose: function () { resolve(null); }
            });
        });
    };

    /** Asks a yes/no question; Promise of true or false. */
    drive.confirm = function (title, text, okLabel) {
        return new Promise(function (resolve) {
            drive.dialog({
                title: title,
                html: drive.el('p', { text: text }),
                okLabel: okLabel,
                onOk: function () { resolve(true); },
                onClose: function () { resolve(false); }
            });
        });
    };

    /** Shows an error (an Error or a text) in the message bar until it is closed. */
    drive.showError = function (error) {
        drive.showMessage((error && error.message) || String(error), 'error');
    };

    /** Shows a message in the message bar. */
    drive.showMessage = function (text, kind) {
        var bar = document.getElementById('drive-messages');
        if (!bar || !text) {
            console.log(text);
            return;
        }
        var item = drive.el('div', { class: 'drive-message drive-message-' + (kind || 'info'), role: 'alert' }, [
            drive.el('span', { text: text }),
            drive.el('button', { class: 'drive-message-close', type: 'button', title: 'Close', text: '\u00d7', onclick: function () { item.remove(); } })
        ]);
        bar.append(item);
    };

    /** Shows a popup menu of items [{label, run, disabled}] at a point or below an element. */
    drive.menu = function (items, x, y) {
        var old = document.querySelector('.drive-menu');
        if (old) {
            old.remove();
        }
        if (x instanceof Element) {
            var rect = x.getBoundingClientRect();
            y = rect.bottom;
            x = rect.left;
        }
        var menu = drive.el('ul', { class: 'drive-menu', role: 'menu' });
        var opener = document.activeElement;
        function close() {
            menu.remove();
            document.removeEventListener('mousedown', outside, true);
            refocus(opener);
        }
        function outside(e) {
            if (!menu.contains(e.target)) {
                close();
            }
        }
        items.forEach(function (item) {
            var button = drive.el('button', { type: 'button', role: 'menuitem', disabled: !!item.disabled, text: item.label });
            button.addEventListener('click', function () {
                close();
                item.run();
            });
            menu.append(drive.el('li', null, [button]));
        });
        if (!items.length) {
            menu.append(drive.el('li', { class: 'drive-menu-empty', text: 'No actions' }));
        }
        menu.addEventListener('keydown', function (e) {
            if (e.key === 'Escape') {
                close();
            }
        });
        document.body.append(menu);
        menu.style.left = Math.max(0, Math.min(x, window.innerWidth - menu.offsetWidth)) + 'px';
        menu.style.top = Math.max(0, Math.min(y, window.innerHeight - menu.offsetHeight)) + 'px';
        document.addEventListener('mousedown', outside, true);
        var first = menu.querySelector('button:not([disabled])');
        if (first) {
            first.focus();
        }
        return { element: menu, close: close };
    };
})();

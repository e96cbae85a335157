/* progress.service.js - the progress of the server's long tasks (drive.progress): keeps the state of each task from the
   events drive.progress.start and drive.progress, tells when a task ends (track), cancels a task (drive.task.cancel)
   and holds client-side items such as a running upload. Changes are announced as the client event client.progress.
   A task the user cancelled that the server ends with conflicts (a cancelled copy reports its stop as a conflict) counts
   as cancelled. */
var drive = window.drive = window.drive || {};

(function () {
    var ENDED = ['finished', 'canceled', 'conflicts', 'error'];
    var tasks = {};
    var order = [];
    var localCount = 0;

    function task(id) {
        if (!tasks[id]) {
            tasks[id] = { id: id, start: null, last: null, ended: false, waiters: [] };
            order.push(id);
        }
        return tasks[id];
    }

    function update(data) {
        var t = task(data.identifier);
        if (t.cancelled && data.state === 'conflicts') {
            data = Object.assign({}, data, { state: 'canceled', conflicts: null });
        }
        if (data.title || data.headingLabel) {
            t.start = data;
        }
        t.last = data;
        if (ENDED.indexOf(data.state) >= 0 && !t.ended) {
            t.ended = true;
            t.waiters.splice(0).forEach(function (resolve) { resolve(data); });
        }
        drive.emit('client.progress', t);
    }

    drive.progress = {
        /** Promise of the end event of the task that a task method answered ({id}); null for no task. */
        track: function (taskAnswer) {
            var id = taskAnswer && taskAnswer.id;
            if (!id) {
                return Promise.resolve(null);
            }
            var t = task(id);
            return new Promise(function (resolve) {
                if (t.ended) {
                    resolve(t.last);
                } else {
                    t.waiters.push(resolve);
                }
            });
        },

        /** Asks the server to cancel a task. */
        cancel: function (id) {
            task(id).cancelled = true;
            drive.send('drive.task.cancel', { id: id });
        },

        /** The known tasks, oldest first. */
        list: function () {
            return order.map(function (id) { return tasks[id]; });
        },

        /** Forgets a task (it leaves the progress panel). */
        remove: function (id) {
            delete tasks[id];
            order = order.filter(function (other) { return other !== id; });
            drive.emit('client.progress', null);
        },

        /** Adds a client-side item (e.g. an upload); returns end(state, label) to finish it. */
        local: function (title) {
            var id = 'local' + (++localCount);
            update({ identifier: id, title: title, state: 'running', fraction: 0, total: -1, local: true });
            return function end(state, label) {
                update({ identifier: id, title: title, state: state || 'finished', progressLabel: label || '', fraction: 1, total: 1, local: true });
            };
        }
    };

    drive.on('drive.progress.start', update);
    drive.on('drive.progress', update);
})();

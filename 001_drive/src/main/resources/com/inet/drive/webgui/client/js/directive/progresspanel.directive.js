/* progresspanel.directive.js - the progress panel of the drive client: one item per running or ended task with its title,
   label and progress bar; a running task can be cancelled, a finished one leaves the panel after a few seconds, a failed
   one stays until it is closed. */
var drive = window.drive = window.drive || {};

(function () {
    var el = drive.el;
    var STATES = { finished: 'Done', canceled: 'Cancelled', conflicts: 'Conflicts', error: 'Failed' };
    var timers = {};

    function item(task) {
        var start = task.start || {};
        var last = task.last || {};
        var ended = task.ended;
        var title = start.headingLabel || start.title || last.title || 'Task';
        var bar = el('progress', { max: last.total > 0 ? last.total : null, 'aria-label': title });
        if (last.total > 0) {
            bar.value = Math.max(0, last.fraction);
        } else if (ended) {
            bar.max = 1;
            bar.value = 1;
        }
        var button = ended || last.local
            ? el('button', { type: 'button', class: 'drive-task-close', title: 'Close', text: '\u00d7', onclick: function () { drive.progress.remove(task.id); } })
            : el('button', { type: 'button', class: 'drive-task-cancel', text: 'Cancel', onclick: function () { drive.progress.cancel(task.id); } });
        return el('div', { class: 'drive-task drive-task-' + (last.state || 'started'), 'data-id': task.id }, [
            el('div', { class: 'drive-task-head' }, [el('span', { class: 'drive-task-title', text: title }), button]),
            el('div', { class: 'drive-task-label', text: (ended && STATES[last.state] ? STATES[last.state] + (last.progressLabel ? ': ' : '') : '') + (last.progressLabel || '') }),
            bar,
            el('div', { class: 'drive-task-count', text: ended ? '' : (last.progressBarLabel || '') })
        ]);
    }

    function render() {
        var panel = document.getElementById('drive-progress');
        var tasks = drive.progress.list();
        panel.textContent = '';
        tasks.forEach(function (task) {
            panel.append(item(task));
            var state = task.last && task.last.state;
            if ((state === 'finished' || state === 'canceled' || state === 'conflicts') && !timers[task.id]) {
                timers[task.id] = setTimeout(function () {
                    delete timers[task.id];
                    drive.progress.remove(task.id);
                }, 4000);
            }
        });
        panel.hidden = !tasks.length;
    }

    drive.onStart(function () {
        drive.on('client.progress', render);
        render();
    });
})();

/* responsivetoolbar.directive.js - keeps the toolbar of the drive client on one line: buttons that do not fit move into
   a "More" menu at its end (drive.responsiveToolbar). */
var drive = window.drive = window.drive || {};

(function () {
    var bar = null;
    var more = null;

    function buttons() {
        return Array.prototype.filter.call(bar.querySelectorAll('.drive-tb-item'), function (b) {
            return !b.classList.contains('drive-tb-hidden');
        });
    }

    drive.responsiveToolbar = {
        /** Shows the buttons that fit and moves the others into the "More" menu. */
        layout: function () {
            if (!bar || !more) {
                return;
            }
            if (more.parentNode !== bar) {
                bar.append(more);
            }
            var list = buttons();
            list.forEach(function (b) { b.classList.remove('drive-tb-overflow'); });
            more.hidden = true;
            if (bar.scrollWidth <= bar.clientWidth) {
                return;
            }
            more.hidden = false;
            for (var i = list.length - 1; i >= 0 && bar.scrollWidth > bar.clientWidth; i--) {
                list[i].classList.add('drive-tb-overflow');
            }
        }
    };

    drive.onStart(function () {
        bar = document.getElementById('drive-toolbar');
        more = drive.el('button', { type: 'button', class: 'drive-tb-more', title: 'More', 'aria-haspopup': 'menu', hidden: true }, [
            drive.el('span', { class: 'drive-icon drive-icon-more', 'aria-hidden': 'true' }),
            drive.el('span', { class: 'drive-tb-label', text: 'More' })
        ]);
        more.addEventListener('click', function () {
            var items = buttons().filter(function (b) { return b.classList.contains('drive-tb-overflow'); }).map(function (b) {
                return { label: b.title, disabled: b.disabled, run: function () { b.click(); } };
            });
            drive.menu(items, more);
        });
        bar.append(more);
        window.addEventListener('resize', drive.responsiveToolbar.layout);
        drive.responsiveToolbar.layout();
    });
})();

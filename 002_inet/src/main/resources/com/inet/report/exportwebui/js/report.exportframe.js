/* report.exportframe.js - shows the export of a report (part of /remotegui/remotegui.lib.js): reportExport.frame(url,
   title) opens the URL in a frame over the page, with a link that opens it in a window of its own and a close button.
   A document the browser can show (PDF, HTML, the server's error page) appears in the frame; other files download. */
var reportExport = window.reportExport = window.reportExport || {};
(function() {
    reportExport.frame = function( url, title ) {
        var overlay = document.createElement( 'div' );
        overlay.className = 'report-export-overlay';
        var box = overlay.appendChild( document.createElement( 'div' ) );
        box.className = 'report-export-frame';
        box.setAttribute( 'role', 'dialog' );
        box.setAttribute( 'aria-label', title || 'Export' );

        var bar = box.appendChild( document.createElement( 'div' ) );
        bar.className = 'report-export-frame-bar';
        var heading = bar.appendChild( document.createElement( 'span' ) );
        heading.textContent = title || 'Export';
        var open = bar.appendChild( document.createElement( 'a' ) );
        open.href = url;
        open.target = '_blank';
        open.rel = 'noopener';
        open.textContent = 'Open in a new window';
        var close = bar.appendChild( document.createElement( 'button' ) );
        close.type = 'button';
        close.className = 'report-export-button';
        close.textContent = 'Close';

        var frame = box.appendChild( document.createElement( 'iframe' ) );
        frame.title = title || 'Export';
        frame.src = url;

        function remove() {
            overlay.remove();
            document.removeEventListener( 'keydown', escape );
        }
        function escape( e ) {
            if( e.key === 'Escape' && document.body.lastElementChild === overlay ) {
                remove();
            }
        }
        close.addEventListener( 'click', remove );
        document.addEventListener( 'keydown', escape );
        document.body.appendChild( overlay );
        close.focus();
        return { element: box, close: remove };
    };
})();

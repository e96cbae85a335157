/* renderreportextension.js - drive client handler of the context-menu action "reporting.render"
   (ReportContextMenuExtension: the default action of a .rpt file): opens the report export dialog of remotegui.lib.js
   (reportExport.open) for the report "drive:<path>", with the path from the web API (/api/drive/meta/<id>).
   ReportDrivePlugin replaces the placeholder below with the server's export formats as a JSON text in quotes
   (format key -> display name, the configured default format first); the dialog preselects that default format. */
var drive = window.drive = window.drive || {};
(function() {
    var formats = JSON.parse( [[AVAILABLE_FORMATS]] );
    var defaultFormat = Object.keys( formats )[0];

    function isReport( entry ) {
        return /\.rpt$/i.test( entry.name );
    }

    /** Selects the default format in the export dialog's list once the dialog has filled it. */
    function preselect() {
        var observer = new MutationObserver( function() {
            var select = document.querySelector( '.report-export-overlay select[name=format]' );
            if( !select ) {
                return;
            }
            if( select.options.length ) {
                observer.disconnect();
                if( defaultFormat && select.querySelector( 'option[value="' + CSS.escape( defaultFormat ) + '"]' ) ) {
                    select.value = defaultFormat;
                    select.dispatchEvent( new Event( 'change', { bubbles: true } ) );
                }
            }
        } );
        observer.observe( document.body, { childList: true, subtree: true } );
        return observer;
    }

    var renderReportExtension = {
        label: 'Render report',
        enabled: function( entries ) {
            return entries.length === 1 && isReport( entries[0] ) && !!window.reportExport && !!window.reportExport.open;
        },
        run: function( entries ) {
            var entry = entries[0];
            return reportExport.drivePath( entry.id ).then( function( path ) {
                var observer = preselect();
                return reportExport.open( { report: reportExport.driveUrl( path ), title: 'Render ' + entry.name } )
                    .finally( function() { observer.disconnect(); } );
            } );
        }
    };
    drive.actions.register( 'reporting.render', renderReportExtension );
})();

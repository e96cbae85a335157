/* report.exportdialog.service.js - the server calls of the report export dialog (part of /remotegui/remotegui.lib.js):
   service methods are POSTed as JSON to "?method=<name>" of the page's application (an error comes back as HTTP 4xx/5xx
   with {"error": message}); reportExport.formats(report) lists the export formats of a report (reportexportformats);
   reportExport.drivePath(id) reads the path of a drive entry from the drive's web API. */
var reportExport = window.reportExport = window.reportExport || {};
(function() {
    /** Promise of the parsed JSON answer of a service method; rejects with an Error carrying the server's text. */
    reportExport.call = function( method, data ) {
        return fetch( '?method=' + encodeURIComponent( method ), {
            method: 'POST',
            credentials: 'same-origin',
            headers: { 'Content-Type': 'application/json' },
            body: JSON.stringify( data === undefined ? null : data )
        } ).then( function( response ) {
            return response.text().then( function( text ) {
                var json = null;
                try {
                    json = text ? JSON.parse( text ) : null;
                } catch( e ) {
                    json = null;
                }
                if( !response.ok ) {
                    throw new Error( ( json && json.error ) || response.statusText || 'HTTP ' + response.status );
                }
                return json;
            } );
        } );
    };

    /**
     * Promise of the export formats of a report (a report URL, e.g. "drive:/Home/sales.rpt"): {isPrintingAllowed,
     * enabledFormats: [{key, displayName, filters}]}, where an entry with an empty key heads a category; null if the
     * report can not be read.
     */
    reportExport.formats = function( report ) {
        return reportExport.call( 'reportexportformats', { report: report } );
    };

    /** Promise of the path of a drive entry (e.g. "/Home/reports/") from GET /api/drive/meta/<id>. */
    reportExport.drivePath = function( id ) {
        return fetch( '/api/drive/meta/' + encodeURIComponent( id ), { credentials: 'same-origin' } ).then( function( response ) {
            if( !response.ok ) {
                throw new Error( 'The folder can not be read (HTTP ' + response.status + ').' );
            }
            return response.json();
        } ).then( function( meta ) {
            return meta.path;
        } );
    };

    /** The URL "drive:<path>" of a drive path, each name encoded. */
    reportExport.driveUrl = function( path ) {
        return 'drive:' + path.split( '/' ).map( encodeURIComponent ).join( '/' );
    };
})();

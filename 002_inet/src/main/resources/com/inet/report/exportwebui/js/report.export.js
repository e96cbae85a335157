/* report.export.js - runs the export of a report (/remotegui/report.export.js; the export dialog of remotegui.lib.js
   loads it, and uses its reportExport.call): reportExport.run({format, reportData, saveTarget, filename}) lets the server
   prepare the export (service method reportexportaction, answer {reportKey, engineFormat, parameter}) and then saves it
   on the server (reportexport.saveonserver with the report's parameters and the target, e.g. "drive:/Home/sales.pdf")
   or shows it from the report servlet: /report/?<parameter>&export_fmt=<format>&cmd=export. */
var reportExport = window.reportExport = window.reportExport || {};
(function() {
    /** The answer's parameter text "a=1&b=x" (not encoded) as an object; a value keeps any further "=". */
    function parse( text ) {
        var params = {};
        String( text || '' ).split( '&' ).forEach( function( pair ) {
            var i = pair.indexOf( '=' );
            if( i > 0 ) {
                params[pair.substring( 0, i )] = pair.substring( i + 1 );
            }
        } );
        return params;
    }

    /** The report's parameters of a prepared export: those the server used (its key in the cache) and the format. */
    reportExport.parameters = function( answer, format ) {
        return Object.assign( parse( answer.parameter ), { export_fmt: format } );
    };

    /** The URL of a prepared export at the report servlet. */
    reportExport.exportUrl = function( answer, format ) {
        var params = Object.assign( reportExport.parameters( answer, format ), { cmd: 'export' } );
        return '/report/?' + new URLSearchParams( params ).toString();
    };

    /** Promise that resolves when the export is saved, or shown. */
    reportExport.run = function( choice ) {
        var request = {
            format: choice.format,
            reportData: Object.assign( {}, choice.reportData ),
            saveTarget: choice.saveTarget || null,
            filename: choice.filename || null
        };
        return reportExport.call( 'reportexportaction', request ).then( function( answer ) {
            if( !answer ) {
                throw new Error( 'The server did not prepare the export.' );
            }
            if( choice.saveTarget ) {
                return reportExport.call( 'reportexport.saveonserver', {
                    parameters: reportExport.parameters( answer, choice.format ),
                    saveTarget: choice.saveTarget
                } );
            }
            var url = reportExport.exportUrl( answer, choice.format );
            if( reportExport.frame ) {
                reportExport.frame( url, answer.reportKey );
            } else {
                window.open( url, '_blank', 'noopener' );
            }
            return null;
        } );
    };
})();

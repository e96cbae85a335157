/* report.exportdialog.controller.js - the export dialog of a report (part of /remotegui/remotegui.lib.js):
   reportExport.open({report, reportData, title}) shows /remotegui/report.exportdialog.html with the report's export
   formats, lets the user pick one and the target - download, or a folder of the drive (drive.chooseLocation) when the
   drive client is on the page - and runs the export with reportExport.run (/remotegui/report.export.js, loaded on first
   use). Promise that resolves when the dialog closes (true after an export, false when cancelled). */
var reportExport = window.reportExport = window.reportExport || {};
(function() {
    var template = null;
    var runScript = null;

    function getTemplate() {
        if( !template ) {
            template = fetch( '/remotegui/report.exportdialog.html', { credentials: 'same-origin' } ).then( function( response ) {
                if( !response.ok ) {
                    template = null;
                    throw new Error( 'The export dialog can not be loaded (HTTP ' + response.status + ').' );
                }
                return response.text();
            } );
        }
        return template;
    }

    /** Loads /remotegui/report.export.js (reportExport.run) unless it is on the page. */
    function loadRun() {
        if( reportExport.run ) {
            return Promise.resolve();
        }
        if( !runScript ) {
            runScript = new Promise( function( resolve, reject ) {
                var script = document.createElement( 'script' );
                script.src = '/remotegui/report.export.js';
                script.onload = resolve;
                script.onerror = function() {
                    runScript = null;
                    script.remove();
                    reject( new Error( 'The export script can not be loaded.' ) );
                };
                document.head.appendChild( script );
            } );
        }
        return runScript;
    }

    /** The file extension of a format from its first plain filter ("*.pdf" gives ".pdf"), or "". */
    function extension( format ) {
        var filters = ( format && format.filters ) || [];
        for( var i = 0; i < filters.length; i++ ) {
            var match = /^\*(\.\w+)$/.exec( filters[i] );
            if( match ) {
                return match[1];
            }
        }
        return '';
    }

    /** The report's name without folder and extension: "drive:/Home/sales.rpt" gives "sales". */
    function baseName( report ) {
        var name = decodeURIComponent( String( report ).replace( /[?#].*$/, '' ).split( /[\/\\:]/ ).pop() || 'report' );
        return name.replace( /\.rpt$/i, '' ) || 'report';
    }

    /** Fills the format list: entries with an empty key head a category (an optgroup). */
    function fillFormats( select, formats ) {
        var parent = select;
        formats.forEach( function( format ) {
            if( !format.key ) {
                parent = select.appendChild( document.createElement( 'optgroup' ) );
                parent.label = format.displayName || '';
            } else {
                parent.appendChild( new Option( format.displayName || format.key, format.key ) );
            }
        } );
    }

    reportExport.open = function( options ) {
        options = options || {};
        var report = options.report || ( options.reportData && options.reportData.report );
        var reportData = Object.assign( { report: report }, options.reportData );
        var drive = window.drive && window.drive.chooseLocation ? window.drive : null;
        return getTemplate().then( function( html ) {
            return new Promise( function( resolve ) {
                var holder = document.createElement( 'div' );
                holder.innerHTML = html;
                var overlay = holder.querySelector( '.report-export-overlay' );
                var form = overlay.querySelector( 'form' );
                var q = function( selector ) { return form.querySelector( selector ); };
                var select = form.elements.format;
                var fileName = form.elements.filename;
                var error = q( '.report-export-error' );
                var ok = q( '.report-export-ok' );
                var formats = [];
                var folderPath = null;
                var nameEdited = false;

                function close( done ) {
                    overlay.remove();
                    document.removeEventListener( 'keydown', escape );
                    resolve( done );
                }
                function escape( e ) {
                    // not while a dialog over this one (the folder chooser) is open
                    if( e.key === 'Escape' && document.body.lastElementChild === overlay ) {
                        close( false );
                    }
                }
                function showError( e ) {
                    error.textContent = ( e && e.message ) || String( e );
                }
                function selected() {
                    return formats.filter( function( f ) { return f.key === select.value; } )[0];
                }
                function toDrive() {
                    return !!drive && form.elements.target.value === 'drive';
                }
                function suggestName() {
                    if( !nameEdited ) {
                        fileName.value = baseName( report ) + extension( selected() );
                    }
                }

                q( '.report-export-title' ).textContent = options.title || 'Export';
                q( '.report-export-report' ).textContent = baseName( report );
                q( '.report-export-cancel' ).addEventListener( 'click', function() { close( false ); } );
                document.addEventListener( 'keydown', escape );
                select.addEventListener( 'change', suggestName );
                fileName.addEventListener( 'input', function() { nameEdited = true; } );

                if( drive ) {
                    q( '.report-export-target' ).hidden = false;
                    form.addEventListener( 'change', function() {
                        q( '.report-export-drive' ).hidden = !toDrive();
                    } );
                    q( '.report-export-choose' ).addEventListener( 'click', function() {
                        var start = drive.model && drive.model.currentFolder;
                        drive.chooseLocation( { title: 'Save in', startID: start } ).then( function( id ) {
                            return id ? reportExport.drivePath( id ) : null;
                        } ).then( function( path ) {
                            if( path ) {
                                folderPath = path;
                                q( '.report-export-folder' ).textContent = path;
                            }
                        } ).catch( showError );
                    } );
                }

                form.addEventListener( 'submit', function( e ) {
                    e.preventDefault();
                    error.textContent = '';
                    var choice = { format: select.value, reportData: reportData };
                    if( !choice.format ) {
                        showError( 'Please choose a format.' );
                        return;
                    }
                    if( toDrive() ) {
                        var name = fileName.value.trim();
                        if( !folderPath || !name || /[\/\\]/.test( name ) ) {
                            showError( !folderPath ? 'Please choose a folder.' : 'Please enter a file name.' );
                            return;
                        }
                        choice.filename = name;
                        choice.saveTarget = reportExport.driveUrl( folderPath.replace( /\/+$/, '' ) + '/' + name );
                    }
                    ok.disabled = true;
                    loadRun().then( function() {
                        return reportExport.run( choice );
                    } ).then( function() {
                        if( choice.saveTarget && drive.model && drive.model.reload ) {
                            drive.model.reload();
                        }
                        close( true );
                    }, function( err ) {
                        ok.disabled = false;
                        showError( err );
                    } );
                } );

                document.body.appendChild( overlay );
                select.focus();
                reportExport.formats( report ).then( function( answer ) {
                    formats = ( answer && answer.enabledFormats ) || [];
                    fillFormats( select, formats );
                    if( !formats.some( function( f ) { return f.key; } ) ) {
                        throw new Error( 'This report has no export format you may use.' );
                    }
                    ok.disabled = false;
                    suggestName();
                } ).catch( showError );
            } );
        } );
    };
})();

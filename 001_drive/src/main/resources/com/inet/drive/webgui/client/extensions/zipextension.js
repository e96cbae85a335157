/* Context-menu action "zip" (ZipContextMenuExtension): packs the selected entries into a new ZIP file through the task
   method drive.zipentry; the dialog (zipdialog.html) asks for the file name and the target folder. */
var drive = window.drive = window.drive || {};
(function() {
    drive.actions.register( 'zip', {
        label: 'Zip',
        run: function( entries, folderID ) {
            return drive.template( 'zipdialog.html' ).then( function( html ) {
                var targetID = folderID;
                var dlg = drive.dialog( {
                    title: 'Zip',
                    html: html,
                    okLabel: 'Zip',
                    onOk: function( element ) {
                        var name = element.querySelector( '[name=zipFileName]' ).value.trim();
                        if( !name ) {
                            return Promise.reject( new Error( 'Please enter a name for the ZIP file.' ) );
                        }
                        if( !/\.zip$/i.test( name ) ) {
                            name += '.zip';
                        }
                        drive.runTask( 'drive.zipentry', {
                            parentID: folderID,
                            ids: entries.map( function( e ) { return e.id; } ),
                            targetID: targetID,
                            zipFileName: name
                        } ).catch( drive.showError );
                        return Promise.resolve();
                    }
                } );
                dlg.element.querySelector( '[name=zipFileName]' ).value = ( entries.length === 1 ? entries[0].name.replace( /\.[^.\/]*$/, '' ) : 'archive' ) + '.zip';
                dlg.element.querySelector( '.drive-zip-choose' ).addEventListener( 'click', function() {
                    drive.chooseLocationEntry( { title: 'Save the ZIP file in', startID: targetID } ).then( function( chosen ) {
                        if( chosen ) {
                            targetID = chosen.id;
                            dlg.element.querySelector( '.drive-zip-target' ).textContent = chosen.path;
                        }
                    } );
                } );
                return dlg;
            } ).catch( drive.showError );
        }
    } );
})();

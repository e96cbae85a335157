/* Context-menu action "unzip" (UnzipContextMenu, the default action of ZIP files): unpacks ZIP files through the task
   method drive.unzipentry; the dialog (unzipdialog.html) asks for the target folder and a new folder for the content. */
var drive = window.drive = window.drive || {};
(function() {
    function baseName( entry ) {
        return entry.name.replace( /\.zip$/i, '' );
    }

    drive.actions.register( 'unzip', {
        label: 'Unzip',
        enabled: function( entries ) {
            return entries.some( function( e ) { return /\.zip$/i.test( e.name ); } );
        },
        run: function( entries, folderID ) {
            var zips = entries.filter( function( e ) { return /\.zip$/i.test( e.name ); } );
            return drive.template( 'unzipdialog.html' ).then( function( html ) {
                var targetID = folderID;
                var dlg = drive.dialog( {
                    title: 'Unzip',
                    html: html,
                    okLabel: 'Unzip',
                    onOk: function( element ) {
                        var newFolder = element.querySelector( '[name=newParentName]' ).value.trim();
                        // one after the other, each ZIP file of several into a folder of its own name
                        zips.reduce( function( previous, zip ) {
                            return previous.then( function() {
                                return drive.runTask( 'drive.unzipentry', {
                                    id: zip.id,
                                    targetID: targetID,
                                    newParentName: zips.length === 1 ? newFolder : baseName( zip )
                                } );
                            } );
                        }, Promise.resolve() ).catch( drive.showError );
                        return Promise.resolve();
                    }
                } );
                dlg.element.querySelector( '[name=newParentName]' ).value = zips.length === 1 ? baseName( zips[0] ) : '';
                dlg.element.querySelector( '.drive-unzip-newfolder' ).hidden = zips.length !== 1;
                dlg.element.querySelector( '.drive-unzip-choose' ).addEventListener( 'click', function() {
                    drive.chooseLocationEntry( { title: 'Unpack into', startID: targetID } ).then( function( chosen ) {
                        if( chosen ) {
                            targetID = chosen.id;
                            dlg.element.querySelector( '.drive-unzip-target' ).textContent = chosen.path;
                        }
                    } );
                } );
                return dlg;
            } ).catch( drive.showError );
        }
    } );
})();

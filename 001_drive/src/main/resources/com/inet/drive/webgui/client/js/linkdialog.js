/* Link dialog: drive.linkDialog.open(folderID) creates a link in the folder (drive.link.create) to a target that the user
   types as a path (with the path suggestions of drive.loadsuggestions) or chooses with the location chooser. */
var drive = window.drive = window.drive || {};
(function() {
    drive.linkDialog = {
        /* Opens the dialog; Promise of the dialog. */
        open: function( folderID ) {
            return drive.template( 'linkdialog.html' ).then( function( html ) {
                var targetID = null; // id of the folder chosen in the location chooser, while the field shows its path
                var dlg = drive.dialog( {
                    title: 'Create link',
                    html: html,
                    okLabel: 'Create',
                    onOk: function( element ) {
                        var target = targetID || targetField.value.trim();
                        var name = nameField.value.trim() || targetField.value.trim().split( '/' ).map( function( s ) { return s.trim(); } ).filter( Boolean ).pop();
                        if( !target ) {
                            return Promise.reject( new Error( 'Please enter or choose the target.' ) );
                        }
                        if( !name ) {
                            return Promise.reject( new Error( 'Please enter a name.' ) );
                        }
                        return drive.call( 'drive.link.create', { parentId: folderID, linkName: name, targetId: target } ).then( drive.model.reload );
                    }
                } );
                var nameField = dlg.element.querySelector( '[name=name]' );
                var targetField = dlg.element.querySelector( '[name=target]' );
                var list = dlg.element.querySelector( 'datalist' );
                var asked = '';
                targetField.addEventListener( 'input', function() {
                    targetID = null;
                    var term = targetField.value.trim();
                    if( term.length < 2 || term === asked ) {
                        return;
                    }
                    asked = term;
                    drive.call( 'drive.loadsuggestions', { searchTerm: term, pollingID: drive.pollingID } ).then( function( answer ) {
                        list.textContent = '';
                        ( answer && answer.values || [] ).forEach( function( suggestion ) {
                            if( String( suggestion.value ).charAt( 0 ) === '/' ) { // the path suggestions
                                var option = document.createElement( 'option' );
                                option.value = suggestion.value;
                                list.appendChild( option );
                            }
                        } );
                    } ).catch( function() { /* no suggestions */ } );
                } );
                dlg.element.querySelector( '.drive-link-choose' ).addEventListener( 'click', function() {
                    drive.chooseLocationEntry( { title: 'Choose the target' } ).then( function( chosen ) {
                        if( chosen ) {
                            targetID = chosen.id;
                            targetField.value = chosen.path;
                            if( !nameField.value.trim() ) {
                                nameField.value = chosen.name || '';
                            }
                        }
                    } );
                } );
                return dlg;
            } ).catch( drive.showError );
        }
    };
})();

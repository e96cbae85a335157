/* Location chooser: drive.chooseLocation({title, startID}) opens a dialog with the folder tree that the socket event
   drive.locationchooser.getdata sends (as drive.locationchooser.data) and resolves to the chosen folder id, or null. */
var drive = window.drive = window.drive || {};
(function() {
    var current = null;     // the chooser that is open: receives the folder data
    var listening = false;

    function listen() {
        if( !listening ) {
            listening = true;
            drive.on( 'drive.locationchooser.data', function( data ) {
                if( current ) {
                    current( data );
                }
            } );
        }
    }

    function request( id ) {
        drive.send( 'drive.locationchooser.getdata', { id: id, listRoots: true, listShares: false } );
    }

    /* One folder of the tree as <li><a>; clicking it shows that folder. */
    function node( entry, shown, show ) {
        var link = drive.el( 'a', { href: '#', text: entry.name || entry.id,
                                    class: ( entry.id === shown ? 'drive-current' : '' ) + ( entry.writable === false ? ' drive-lc-readonly' : '' ) } );
        link.addEventListener( 'click', function( e ) {
            e.preventDefault();
            show( entry.id );
        } );
        return drive.el( 'li', null, [ link ] );
    }

    /* Fills the tree: the roots, under the root of the path the path down to the folder, under it its sub folders. */
    function render( element, data, show ) {
        var tree = element.querySelector( '.drive-lc-tree' );
        var error = element.querySelector( '.drive-lc-error' );
        tree.textContent = '';
        error.hidden = !data.errorMessage;
        error.textContent = data.errorMessage || '';
        var path = data.path || [];
        var roots = data.roots && data.roots.length ? data.roots : path.slice( 0, 1 );
        if( !roots.length ) {
            roots = [ { id: 'Drive', name: 'Drive' } ];
        }
        roots.forEach( function( root ) {
            var li = tree.appendChild( node( root, data.parentID, show ) );
            if( path.length && path[0].id === root.id ) {
                path.slice( 1 ).forEach( function( entry ) {
                    li = li.appendChild( drive.el( 'ul' ) ).appendChild( node( entry, data.parentID, show ) );
                } );
                var children = li.appendChild( drive.el( 'ul' ) );
                ( data.folders || [] ).forEach( function( folder ) {
                    children.appendChild( node( folder, data.parentID, show ) );
                } );
            }
        } );
    }

    /* Opens the chooser; Promise of the chosen folder as {id, name, path, writable} (path: the names from the root) or null. */
    drive.chooseLocationEntry = function( options ) {
        options = options || {};
        listen();
        return drive.template( 'locationchooser.html' ).then( function( html ) {
            return new Promise( function( resolve ) {
                var shown = null;
                var dlg = drive.dialog( {
                    title: options.title || 'Choose a folder',
                    html: html,
                    okLabel: options.okLabel || 'OK',
                    onOk: function() {
                        if( !shown || shown.errorMessage ) {
                            return Promise.reject( new Error( 'Please choose a folder.' ) );
                        }
                        var path = shown.path || [];
                        var folder = path[path.length - 1] || { id: shown.parentID };
                        current = null;
                        resolve( { id: shown.parentID, name: folder.name, writable: folder.writable,
                                   path: path.map( function( e ) { return e.name; } ).join( ' / ' ) } );
                        return Promise.resolve();
                    },
                    onClose: function() {
                        current = null;
                        resolve( null );
                    }
                } );
                current = function( data ) {
                    shown = data;
                    render( dlg.element, data, request );
                };
                request( options.startID || ( drive.model && drive.model.currentFolder ) || 'Drive' );
            } );
        } );
    };

    /* Opens the chooser; Promise of the id of the chosen folder, or null if the user cancelled. */
    drive.chooseLocation = function( options ) {
        return drive.chooseLocationEntry( options ).then( function( entry ) {
            return entry ? entry.id : null;
        } );
    };
})();

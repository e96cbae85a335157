/* Details panel "detailspanel.content" (ContentExtension): fills contentextension.html with the rows the server sends
   ({key, label, values, type}; type entryReference = [label, id of a folder to open], path, label). */
var drive = window.drive = window.drive || {};
drive.details.register( 'detailspanel.content', function( element, rows ) {
    var body = element.querySelector( 'tbody' );
    body.textContent = '';
    ( rows || [] ).forEach( function( row ) {
        var values = row.values || [];
        if( !values.some( function( v ) { return v; } ) ) {
            return;
        }
        var tr = document.createElement( 'tr' );
        tr.className = 'drive-row-' + String( row.key ).replace( /\W/g, '-' ).toLowerCase();
        var th = document.createElement( 'th' );
        th.textContent = row.label || '';
        var td = document.createElement( 'td' );
        if( row.type === 'entryReference' ) {
            var link = document.createElement( 'a' );
            link.href = '#';
            link.textContent = values[0];
            link.addEventListener( 'click', function( e ) {
                e.preventDefault();
                drive.model.openFolder( values[1] );
            } );
            td.appendChild( link );
        } else {
            td.textContent = values.join( ', ' );
        }
        tr.append( th, td );
        body.appendChild( tr );
    } );
} );

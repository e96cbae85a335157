/* Details panel "detailspanel.share" (ShareDetailsExtension): fills shareextension.html with the share summary the
   server sends ({key: entry id, label, value, canEdit}); "Edit" opens the share dialog (extensions/shareextension.js). */
var drive = window.drive = window.drive || {};
drive.details.register( 'detailspanel.share', function( element, rows ) {
    var list = element.querySelector( 'ul' );
    list.textContent = '';
    ( rows || [] ).forEach( function( row ) {
        var li = document.createElement( 'li' );
        li.textContent = row.value || row.label;
        li.title = row.label;
        if( row.canEdit ) {
            var edit = document.createElement( 'button' );
            edit.type = 'button';
            edit.className = 'drive-button';
            edit.textContent = 'Edit';
            edit.addEventListener( 'click', function() {
                drive.shareDialog.open( row.key );
            } );
            li.append( ' ', edit );
        }
        list.appendChild( li );
    } );
} );

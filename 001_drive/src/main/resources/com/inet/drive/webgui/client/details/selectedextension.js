/* Details panel "detailspanel.selected" (SelectedEntriesExtension): fills selectedextension.html with the rows the
   server sends for a multi-selection ({key, label, value}: folders, files, total size). */
var drive = window.drive = window.drive || {};
drive.details.register( 'detailspanel.selected', function( element, rows ) {
    var body = element.querySelector( 'tbody' );
    body.textContent = '';
    ( rows || [] ).forEach( function( row ) {
        var tr = document.createElement( 'tr' );
        var th = document.createElement( 'th' );
        th.textContent = row.label;
        var td = document.createElement( 'td' );
        td.textContent = row.value;
        tr.append( th, td );
        body.appendChild( tr );
    } );
} );

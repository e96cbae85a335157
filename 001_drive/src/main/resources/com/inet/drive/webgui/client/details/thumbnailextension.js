/* Details panel "detailspanel.thumbnail" (ThumbnailExtension): the server sends no data; the image of
   thumbnailextension.html shows the large thumbnail of the entry from drive.getthumbnail. */
var drive = window.drive = window.drive || {};
drive.details.register( 'detailspanel.thumbnail', function( element, data, entries ) {
    var entry = entries && entries[0];
    var img = element.querySelector( 'img' );
    img.hidden = !entry;
    img.onerror = function() {
        img.hidden = true;
    };
    if( entry ) {
        img.src = drive.methodUrl( 'drive.getthumbnail', { entryid: entry.id, large: true } );
        img.alt = entry.name || '';
    }
} );

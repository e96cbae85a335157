/* Details panel "detailspanel.myshare" (MyShareDetailsExtension): fills myshareextension.html with the shares the user
   has hidden ({id, name, type, mimeKey}); "Show again" calls drive.share.reactivate (the server then sends new details). */
var drive = window.drive = window.drive || {};
drive.details.register( 'detailspanel.myshare', function( element, shares ) {
    var list = element.querySelector( 'ul' );
    list.textContent = '';
    ( shares || [] ).forEach( function( share ) {
        var li = document.createElement( 'li' );
        var show = document.createElement( 'button' );
        show.type = 'button';
        show.className = 'drive-button';
        show.textContent = 'Show again';
        show.addEventListener( 'click', function() {
            drive.call( 'drive.share.reactivate', { id: share.id } ).then( function() {
                if( drive.model && drive.model.reload ) {
                    drive.model.reload();
                }
            } ).catch( drive.showError );
        } );
        li.append( share.name, ' ', show );
        list.appendChild( li );
    } );
} );

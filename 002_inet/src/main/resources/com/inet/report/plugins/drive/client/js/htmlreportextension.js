/* htmlreportextension.js - drive client handler of the context-menu action "handler.reports.html.zip"
   (HtmlZipContextMenuExtension: the default action of a zipped HTML export of a report, "<name>.html.zip" holding
   "<report>/0.json"). The server offers no viewer for the zipped pages, so the action downloads the ZIP file
   (drive.download; several files as one ZIP through drive.downloadmulti). */
var drive = window.drive = window.drive || {};
(function() {
    /** Lets the browser download the file of drive.download for an entry id. */
    function download( id ) {
        var link = document.createElement( 'a' );
        link.href = drive.methodUrl( 'drive.download', { entry: id } );
        link.download = '';
        document.body.appendChild( link );
        link.click();
        link.remove();
    }

    drive.actions.register( 'handler.reports.html.zip', {
        label: 'Download HTML report',
        run: function( entries, folderID ) {
            if( entries.length === 1 ) {
                download( entries[0].id );
                return null;
            }
            var ids = entries.map( function( e ) { return e.id; } );
            return drive.call( 'drive.downloadmulti', { parentID: folderID, ids: ids } ).then( function( answer ) {
                download( answer.id );
            } );
        }
    } );
})();

/*
 * Drive client extension "render report": runs a report stored in the drive in one of the export formats of the server.
 * The server replaces the placeholder below with the formats (format key -> display name, the default format first).
 */
(function() {
    var formats = JSON.parse( [[AVAILABLE_FORMATS]] );
    window.renderReportExtension = {
        formats: formats,
        defaultFormat: Object.keys( formats )[0],
        url: function( path, format ) {
            return '/drivereport' + path + '?cmd=export&export_fmt=' + encodeURIComponent( format || this.defaultFormat );
        }
    };
})();

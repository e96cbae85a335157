/* Settings of the local folder mount provider ("file", config directive "file-configuration") in the mount dialog:
   the folder on the server, stored as "root" in the provider config. */
var drive = window.drive = window.drive || {};
drive.mountConfigs = drive.mountConfigs || {};
drive.mountConfigs['file-configuration'] = {
    render: function( element, config ) {
        var label = document.createElement( 'label' );
        label.className = 'drive-field';
        var input = document.createElement( 'input' );
        input.className = 'drive-input';
        input.name = 'root';
        input.type = 'text';
        input.autocomplete = 'off';
        input.value = config.root || '';
        label.append( 'Folder on the server ', input );
        element.appendChild( label );
    },
    read: function( element, config ) {
        var root = element.querySelector( 'input[name=root]' ).value.trim();
        if( !root ) {
            throw new Error( 'Please enter the folder on the server.' );
        }
        config.root = root;
        return config;
    }
};

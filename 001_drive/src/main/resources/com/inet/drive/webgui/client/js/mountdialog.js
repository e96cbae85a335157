/* Mount dialog: drive.mountDialog.open(folderID) lists the user's connections and the mount providers the server offers
   (drive.mounts.listconnections) and creates or changes a connection (drive.mount.checkname, drive.mount.create).
   A provider's settings come from drive.mountConfigs[<its config directive>] = {render(element, config), read(element, config)}. */
var drive = window.drive = window.drive || {};
drive.mountConfigs = drive.mountConfigs || {};
(function() {

    function item( list, mount, buttons ) {
        var li = document.createElement( 'li' );
        var icon = document.createElement( 'img' );
        icon.src = drive.methodUrl( 'drive.providericon', { provider: mount.provider } );
        icon.alt = '';
        icon.width = 16;
        icon.height = 16;
        var text = document.createElement( 'span' );
        text.textContent = mount.name + ( mount.details ? ' - ' + mount.details : '' );
        li.append( icon, ' ', text );
        if( mount.isValid === false ) {
            li.classList.add( 'invalid' );
        }
        Object.keys( buttons ).forEach( function( label ) {
            var button = document.createElement( 'button' );
            button.type = 'button';
            button.className = 'drive-button';
            button.textContent = label;
            button.addEventListener( 'click', buttons[label] );
            li.append( ' ', button );
        } );
        list.appendChild( li );
    }

    drive.mountDialog = {
        /* Opens the dialog from a folder (a new connection shows up among the drive's roots); Promise of the dialog. */
        open: function() {
            return Promise.all( [ drive.call( 'drive.mounts.listconnections', null ), drive.template( 'mountdialog.html' ) ] ).then( function( results ) {
                var connections = results[0];
                if( !connections ) {
                    throw new Error( 'You have no permission to mount storage.' );
                }
                var chosen = null; // the connection or provider whose form is shown
                var dlg = drive.dialog( {
                    title: 'Connect storage',
                    html: results[1],
                    okLabel: 'Save',
                    onOk: function( element ) {
                        return save( element, chosen ).then( drive.model.reload );
                    }
                } );
                var el = dlg.element;
                var info = el.querySelector( '.drive-mount-info' );
                var showInfo = function( text ) {
                    info.hidden = !text;
                    info.textContent = text || '';
                };
                var showForm = function( mount, isNew ) {
                    chosen = mount;
                    showInfo( '' );
                    var form = el.querySelector( '.drive-mount-form' );
                    form.hidden = false;
                    var name = form.querySelector( '[name=name]' );
                    el.querySelector( '.drive-mount-formtitle' ).textContent = isNew ? mount.details || mount.name : mount.name;
                    name.value = isNew ? '' : mount.name;
                    form.querySelector( '[name=token]' ).value = '';
                    var config = el.querySelector( '.drive-mount-config' );
                    config.textContent = '';
                    var ui = mount.configDirective && drive.mountConfigs[mount.configDirective];
                    if( ui ) {
                        ui.render( config, Object.assign( {}, mount.config || {} ) );
                    }
                    el.querySelector( '.drive-mount-oauth' ).hidden = !mount.isOAuth;
                    name.focus();
                };
                el.querySelector( '.drive-mount-signin' ).addEventListener( 'click', function() {
                    drive.call( 'drive.mounts.connecturl', { id: chosen.id, provider: chosen.provider } ).then( function( answer ) {
                        window.open( answer.content, '_blank' );
                    } ).catch( drive.showError );
                } );
                var fill = function( data ) {
                    var list = el.querySelector( '.drive-mount-list' );
                    list.textContent = '';
                    ( data.mounts || [] ).forEach( function( mount ) {
                        var buttons = {};
                        if( mount.isUserMount && mount.isValid !== false ) {
                            buttons.Edit = function() { showForm( mount, false ); };
                        }
                        buttons.Details = function() {
                            drive.call( 'drive.mounts.details', { id: mount.id } ).then( function( details ) {
                                var paths = details.localPaths || [];
                                showInfo( mount.name + ': ' + details.providerName + ( paths.length ? ', ' + paths.join( ', ' ) : '' ) );
                            } ).catch( drive.showError );
                        };
                        buttons.Delete = function() {
                            drive.confirm( 'Remove connection', 'Remove the connection "' + mount.name + '"?', 'Remove' ).then( function( yes ) {
                                if( yes ) {
                                    return drive.call( 'drive.mounts.delete', { id: mount.id } ).then( function() {
                                        drive.model.reload();
                                        return drive.call( 'drive.mounts.listconnections', null );
                                    } ).then( fill );
                                }
                            } ).catch( drive.showError );
                        };
                        item( list, mount, buttons );
                    } );
                    var providers = el.querySelector( '.drive-mount-providers' );
                    providers.textContent = '';
                    ( data.newmounts || [] ).forEach( function( provider ) {
                        item( providers, provider, provider.isValid === false ? {} : { Choose: function() { showForm( provider, true ); } } );
                    } );
                };
                fill( connections );
                return dlg;
            } ).catch( drive.showError );
        }
    };

    /* Checks the name and creates or changes the connection of the form. */
    function save( element, chosen ) {
        if( !chosen ) {
            return Promise.reject( new Error( 'Please choose a provider or a connection.' ) );
        }
        var form = element.querySelector( '.drive-mount-form' );
        var name = form.querySelector( '[name=name]' ).value.trim();
        if( !name ) {
            return Promise.reject( new Error( 'Please enter a name.' ) );
        }
        var config = Object.assign( {}, chosen.config || {} );
        var ui = chosen.configDirective && drive.mountConfigs[chosen.configDirective];
        try {
            if( ui ) {
                config = ui.read( element.querySelector( '.drive-mount-config' ), config );
            }
        } catch( e ) {
            return Promise.reject( e );
        }
        var token = form.querySelector( '[name=token]' ).value.trim();
        return drive.call( 'drive.mount.checkname', { id: chosen.id, name: name } ).then( function( conflict ) {
            if( conflict && conflict.id ) {
                throw new Error( 'An entry named "' + name + '" already exists.' );
            }
            return drive.call( 'drive.mount.create', { id: chosen.id, name: name, provider: chosen.provider, config: config,
                                                       isOAuth: !!chosen.isOAuth, token: chosen.isOAuth && token ? token : null } );
        } );
    }
})();

/* Context-menu action "permissions" (PermissionsContextMenu): the permissions dialog (permissionsdialog.html) loads the
   permissions of a folder with drive.permissions and writes them with drive.permissions.set (asking before a warning
   such as a lock-out is ignored). Names of added users and groups come from the socket event drive.userorgroupname. */
var drive = window.drive = window.drive || {};
(function() {
    var current = null; // state of the open dialog, for the name answers
    var listening = false;

    function copy( list, isGroup ) {
        return ( list || [] ).map( function( e ) {
            return { key: e.key, displayName: e.displayName, permissions: ( e.permissions || [] ).slice(), owner: e.owner,
                     editable: e.editable !== false, isGroup: isGroup };
        } );
    }

    function checkbox( checked, disabled, onChange ) {
        var box = document.createElement( 'input' );
        box.type = 'checkbox';
        box.checked = checked;
        box.disabled = disabled;
        box.addEventListener( 'change', function() {
            onChange( box.checked );
        } );
        return box;
    }

    function toggle( list, key, on ) {
        var i = list.indexOf( key );
        if( on && i < 0 ) {
            list.push( key );
        } else if( !on && i >= 0 ) {
            list.splice( i, 1 );
        }
    }

    function render( element, s ) {
        var d = s.data;
        var inherit = element.querySelector( '[name=inherit]' );
        inherit.checked = s.inherit;
        inherit.disabled = d.readOnly;
        element.querySelector( '.drive-perm-inherit' ).hidden = !d.canInherit;
        var notice = element.querySelector( '.drive-perm-notice' );
        notice.hidden = !d.readOnly;
        notice.textContent = d.readOnly ? 'You can only view these permissions.' : '';
        var head = element.querySelector( 'thead tr' );
        head.textContent = '';
        [ 'User or group' ].concat( d.permissionsNames || [] ).forEach( function( name ) {
            var th = document.createElement( 'th' );
            th.textContent = name;
            head.appendChild( th );
        } );
        var body = element.querySelector( 'tbody' );
        body.textContent = '';
        var fixed = d.readOnly || s.inherit;
        var addRow = function( label, permissions, locked, onRemove ) {
            var tr = document.createElement( 'tr' );
            var name = document.createElement( 'td' );
            name.textContent = label;
            tr.appendChild( name );
            ( d.permissionsKeys || [] ).forEach( function( key ) {
                var td = document.createElement( 'td' );
                td.appendChild( checkbox( permissions.indexOf( key ) >= 0,
                                          locked || ( d.allowedPermissionKeys || [] ).indexOf( key ) < 0,
                                          function( on ) { toggle( permissions, key, on ); } ) );
                tr.appendChild( td );
            } );
            var td = document.createElement( 'td' );
            if( onRemove ) {
                var remove = document.createElement( 'button' );
                remove.type = 'button';
                remove.className = 'drive-button';
                remove.textContent = 'Remove';
                remove.addEventListener( 'click', onRemove );
                td.appendChild( remove );
            }
            tr.appendChild( td );
            body.appendChild( tr );
        };
        if( s.short ) {
            addRow( 'All users', s.publicPermissions, fixed );
        } else {
            var list = s.inherit ? copy( d.groupsInherit, true ).concat( copy( d.usersInherit, false ) ) : s.groups.concat( s.users );
            list.forEach( function( e ) {
                var locked = fixed || e.owner || !e.editable;
                addRow( e.displayName + ( e.isGroup ? ' (group)' : '' ), e.permissions, locked, locked ? null : function() {
                    var own = e.isGroup ? s.groups : s.users;
                    own.splice( own.indexOf( e ), 1 );
                    render( element, s );
                } );
            } );
        }
        var summary = element.querySelector( '.drive-perm-summary' );
        var text = s.short ? ( s.inherit ? d.mixedLabelOnInherit : d.mixedLabelOnEntry ) : null;
        summary.hidden = !text;
        summary.textContent = text || '';
        element.querySelector( '.drive-perm-add' ).hidden = s.short || fixed;
    }

    function save( s, ignoreWarnings ) {
        var data = { id: s.data.id, inherit: s.inherit, ignoreWarnings: ignoreWarnings };
        var out = function( list ) {
            return list.filter( function( e ) { return e.editable && e.permissions.length; } ).map( function( e ) {
                return { key: e.key, permissions: e.permissions };
            } );
        };
        if( s.short ) {
            data.publicPermissions = s.publicPermissions;
        } else {
            data.groups = out( s.groups );
            data.users = out( s.users );
        }
        return drive.call( 'drive.permissions.set', data ).then( function( warning ) {
            if( warning && warning.warningText ) {
                return drive.confirm( 'Permissions', warning.warningText + ' Save anyway?', 'Save' ).then( function( yes ) {
                    if( !yes ) {
                        throw new Error( warning.warningText );
                    }
                    return save( s, true );
                } );
            }
        } );
    }

    drive.permissionsDialog = {
        /* Opens the permissions dialog of an entry. */
        open: function( id ) {
            if( !listening ) {
                listening = true;
                drive.on( 'drive.userorgroupname', function( answer ) {
                    if( current ) {
                        current.groups.concat( current.users ).forEach( function( e ) {
                            if( e.key === answer.id && e.isGroup === ( answer.type === 'group' ) ) {
                                e.displayName = answer.displayName;
                            }
                        } );
                        render( current.element, current );
                    }
                } );
            }
            return Promise.all( [ drive.call( 'drive.permissions', { id: id } ), drive.template( 'permissionsdialog.html' ) ] ).then( function( results ) {
                var d = results[0];
                var s = { data: d, inherit: !!d.inherit, short: Array.isArray( d.publicPermissions ),
                          publicPermissions: ( d.publicPermissions || [] ).slice(), groups: copy( d.groups, true ), users: copy( d.users, false ) };
                var dlg = drive.dialog( {
                    title: 'Permissions',
                    html: results[1],
                    okLabel: 'Save',
                    onOk: function() {
                        return d.readOnly ? Promise.resolve() : save( s, false );
                    }
                } );
                var element = s.element = dlg.element;
                current = s;
                var field = function( name ) {
                    return element.querySelector( '[name=' + name + ']' );
                };
                field( 'inherit' ).addEventListener( 'change', function() {
                    s.inherit = field( 'inherit' ).checked;
                    render( element, s );
                } );
                element.querySelector( '.drive-perm-addbutton' ).addEventListener( 'click', function() {
                    var key = field( 'addID' ).value.trim();
                    var isGroup = field( 'addType' ).value === 'group';
                    if( !key ) {
                        return;
                    }
                    var own = isGroup ? s.groups : s.users;
                    if( !own.some( function( e ) { return e.key === key; } ) ) {
                        own.push( { key: key, displayName: key, permissions: ( d.allowedPermissionKeys || [] ).slice( 0, 1 ), editable: true, isGroup: isGroup } );
                        drive.send( 'drive.userorgroupname', { id: key, type: isGroup ? 'group' : 'user' } );
                    }
                    field( 'addID' ).value = '';
                    render( element, s );
                } );
                render( element, s );
                return dlg;
            } ).catch( drive.showError );
        }
    };

    drive.actions.register( 'permissions', {
        label: 'Permissions',
        run: function( entries, folderID ) {
            return drive.permissionsDialog.open( entries.length === 1 ? entries[0].id : folderID );
        }
    } );
})();

/* Context-menu actions of sharing: "share" (ShareContextMenu) opens the share dialog (sharedialog.html; drive.share loads
   it, drive.share.create saves users, groups and share links, drive.share.remove stops sharing); "shareHide" and
   "shareRemove" (ShareHideContextMenu, ShareRemoveContextMenu) take shares out of "Shared with me" (socket event
   drive.share.hide); "goToSource" (GoToSourceContextMenuExtension) asks for the original (socket event drive.share.goto). */
var drive = window.drive = window.drive || {};
(function() {
    var current = null; // state of the open dialog, for the name answers
    var listening = false;

    /* "s_" and 25 random characters of [0-9a-z], the form of the server's IDs. */
    function newLinkID() {
        var bytes = new Uint8Array( 25 );
        window.crypto.getRandomValues( bytes );
        return 's_' + Array.prototype.map.call( bytes, function( b ) { return ( b % 36 ).toString( 36 ); } ).join( '' );
    }

    function dateValue( ms ) {
        if( !ms || ms <= 0 ) {
            return '';
        }
        var d = new Date( ms );
        return d.getFullYear() + '-' + String( d.getMonth() + 1 ).padStart( 2, '0' ) + '-' + String( d.getDate() ).padStart( 2, '0' );
    }

    /* A checkbox per permission key, bound to the list. */
    function permissionBoxes( parent, d, permissions, wrap ) {
        ( d.permissionsKeys || [] ).forEach( function( key, i ) {
            var box = drive.el( 'input', { type: 'checkbox', checked: permissions.indexOf( key ) >= 0,
                                     disabled: ( d.allowedPermissionKeys || [] ).indexOf( key ) < 0 } );
            box.addEventListener( 'change', function() {
                var at = permissions.indexOf( key );
                if( box.checked && at < 0 ) {
                    permissions.push( key );
                } else if( !box.checked && at >= 0 ) {
                    permissions.splice( at, 1 );
                }
            } );
            parent.appendChild( wrap ? drive.el( 'label' ) : drive.el( 'td' ) ).append( box, wrap ? ' ' + d.permissionsNames[i] + ' ' : '' );
        } );
    }

    function render( element, s ) {
        var d = s.data;
        element.querySelector( '.drive-share-uag' ).hidden = !d.shareUaGAllowed;
        element.querySelector( '.drive-share-links' ).hidden = !d.shareLinksAllowed;
        var head = element.querySelector( 'thead tr' );
        head.textContent = '';
        [ 'User or group' ].concat( d.permissionsNames || [], [ '' ] ).forEach( function( name ) {
            head.appendChild( drive.el( 'th', { text: name } ) );
        } );
        var body = element.querySelector( 'tbody' );
        body.textContent = '';
        s.groups.concat( s.users ).forEach( function( e ) {
            var tr = body.appendChild( drive.el( 'tr' ) );
            tr.appendChild( drive.el( 'td', { text: e.displayName + ( e.isGroup ? ' (group)' : '' ) } ) );
            permissionBoxes( tr, d, e.permissions, false );
            var remove = drive.el( 'button', { type: 'button', class: 'drive-button', text: 'Remove' } );
            remove.addEventListener( 'click', function() {
                var own = e.isGroup ? s.groups : s.users;
                own.splice( own.indexOf( e ), 1 );
                render( element, s );
            } );
            tr.appendChild( drive.el( 'td' ) ).appendChild( remove );
        } );
        var links = element.querySelector( '.drive-share-linklist' );
        links.textContent = '';
        s.links.forEach( function( link ) {
            var li = links.appendChild( drive.el( 'li' ) );
            li.appendChild( drive.el( 'input', { type: 'text', class: 'drive-input', readonly: true, value: location.origin + '/drive/entry/' + link.id } ) );
            if( link.creationDate ) {
                li.appendChild( drive.el( 'div', { text: link.creationDate + ( link.creatorName ? ', ' + link.creatorName : '' ) } ) );
            }
            permissionBoxes( li.appendChild( drive.el( 'div' ) ), d, link.permissions, true );
            var password = drive.el( 'input', { type: 'text', value: link.password || '', autocomplete: 'off' } );
            password.addEventListener( 'input', function() { link.password = password.value; } );
            var expires = drive.el( 'input', { type: 'date', value: dateValue( link.expirationDateLong ) } );
            expires.addEventListener( 'change', function() {
                link.expirationDateLong = expires.value ? new Date( expires.value + 'T23:59:59' ).getTime() : 0;
            } );
            var remove = drive.el( 'button', { type: 'button', class: 'drive-button', text: 'Remove' } );
            remove.addEventListener( 'click', function() {
                s.links.splice( s.links.indexOf( link ), 1 );
                render( element, s );
            } );
            var line = li.appendChild( drive.el( 'div' ) );
            line.appendChild( drive.el( 'label', { text: 'Password ' } ) ).appendChild( password );
            line.appendChild( drive.el( 'label', { text: ' Expires ' } ) ).appendChild( expires );
            line.append( ' ', remove );
        } );
        var folders = element.querySelector( '.drive-share-noninherit' );
        folders.hidden = !d.nonInheritFolders;
        folders.textContent = d.nonInheritFolders ? 'These sub folders have permissions of their own and are not shared with the users and groups: '
                                                    + d.nonInheritFolders.join( ', ' ) : '';
    }

    function save( s ) {
        var out = function( list ) {
            return list.filter( function( e ) { return e.permissions.length; } ).map( function( e ) {
                return { key: e.key, permissions: e.permissions };
            } );
        };
        var data = { id: s.data.id, shareLinks: s.links.map( function( link ) {
            return { id: link.id, permissions: link.permissions, password: link.password || null, expirationDateLong: link.expirationDateLong || 0 };
        } ) };
        if( s.data.shareUaGAllowed ) {
            data.groups = out( s.groups );
            data.users = out( s.users );
        }
        return drive.call( 'drive.share.create', data );
    }

    function reload() {
        if( drive.model && drive.model.reload ) {
            drive.model.reload();
        }
    }

    drive.shareDialog = {
        /* Opens the share dialog of an entry. */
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
            return Promise.all( [ drive.call( 'drive.share', { id: id } ), drive.template( 'sharedialog.html' ) ] ).then( function( results ) {
                var d = results[0];
                var entries = function( list, isGroup ) {
                    return ( list || [] ).map( function( e ) {
                        return { key: e.key, displayName: e.displayName, permissions: ( e.permissions || [] ).slice(), isGroup: isGroup };
                    } );
                };
                var s = current = { data: d, groups: entries( d.groups, true ), users: entries( d.users, false ),
                                    links: ( d.shareLinks || [] ).map( function( link ) { return Object.assign( {}, link, { permissions: link.permissions.slice() } ); } ) };
                var dlg = drive.dialog( {
                    title: 'Share',
                    html: results[1],
                    okLabel: 'Save',
                    onOk: function() {
                        return save( s ).then( reload );
                    }
                } );
                var element = s.element = dlg.element;
                var field = function( name ) {
                    return element.querySelector( '[name=' + name + ']' );
                };
                element.querySelector( '.drive-share-add' ).addEventListener( 'click', function() {
                    var key = field( 'addID' ).value.trim();
                    var isGroup = field( 'addType' ).value === 'group';
                    var own = isGroup ? s.groups : s.users;
                    if( key && !own.some( function( e ) { return e.key === key; } ) ) {
                        own.push( { key: key, displayName: key, permissions: ( d.allowedPermissionKeys || [] ).slice( 0, 1 ), isGroup: isGroup } );
                        drive.send( 'drive.userorgroupname', { id: key, type: isGroup ? 'group' : 'user' } );
                    }
                    field( 'addID' ).value = '';
                    render( element, s );
                } );
                element.querySelector( '.drive-share-addlink' ).addEventListener( 'click', function() {
                    s.links.push( { id: newLinkID(), permissions: ( d.allowedPermissionKeys || [] ).slice( 0, 1 ), password: '', expirationDateLong: 0 } );
                    render( element, s );
                } );
                element.querySelector( '.drive-share-stop' ).addEventListener( 'click', function() {
                    drive.confirm( 'Stop sharing', 'Stop sharing this entry with all users, groups and links?', 'Stop sharing' ).then( function( yes ) {
                        if( yes ) {
                            return drive.call( 'drive.share.remove', { id: d.id } ).then( function() {
                                dlg.close();
                                reload();
                            } );
                        }
                    } ).catch( drive.showError );
                } );
                render( element, s );
                return dlg;
            } ).catch( drive.showError );
        }
    };

    function ids( entries ) {
        return entries.map( function( e ) { return e.id; } );
    }

    drive.actions.register( 'share', {
        label: 'Share',
        run: function( entries, folderID ) {
            return drive.shareDialog.open( entries.length === 1 ? entries[0].id : folderID );
        }
    } );

    drive.actions.register( 'shareHide', {
        label: 'Hide share',
        run: function( entries ) {
            drive.send( 'drive.share.hide', { ids: ids( entries ) } );
        }
    } );

    drive.actions.register( 'shareRemove', {
        label: 'Remove share',
        run: function( entries ) {
            return drive.confirm( 'Remove share', 'Remove the share from "Shared with me"? Only its link opens it again.', 'Remove' ).then( function( yes ) {
                if( yes ) {
                    drive.send( 'drive.share.hide', { ids: ids( entries ) } );
                }
            } );
        }
    } );

    drive.actions.register( 'goToSource', {
        label: 'Go to the original',
        run: function( entries, folderID ) {
            drive.send( 'drive.share.goto', { id: entries.length === 1 ? entries[0].id : folderID } );
        }
    } );
})();

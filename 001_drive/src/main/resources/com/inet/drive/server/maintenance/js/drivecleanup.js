/* Drive home folder cleanup: the script of the drive's maintenance page (drivecleanup.html, element <drive-cleanup>).
 * It calls the drive's maintenance handlers, which the host serves at POST /maintenance/?method=<name> (JSON in, JSON out):
 * maintenance_drivecleanup_init (is a deletion running?), _preview (home folders in blocks), _delete (start deleting the
 * selected ones) and _poll (progress and error messages of the deletion). */
(function() {
    'use strict';
    if( !window.customElements || customElements.get( 'drive-cleanup' ) ) {
        return;
    }
    var BLOCK_SIZE = 50;

    async function call( method, data ) {
        var response = await fetch( '/maintenance/?method=' + encodeURIComponent( method ), {
            method: 'POST', credentials: 'same-origin', headers: { 'Content-Type': 'application/json' },
            body: data == null ? '' : JSON.stringify( data )
        } );
        var text = await response.text();
        var json = text ? JSON.parse( text ) : null;
        if( !response.ok ) {
            throw new Error( json && json.error ? json.error : response.status + ' ' + response.statusText );
        }
        return json;
    }

    function formatSize( bytes ) {
        if( bytes == null || bytes < 0 ) {
            return '-';
        }
        var units = [ 'B', 'KB', 'MB', 'GB', 'TB' ], i = 0;
        while( bytes >= 1024 && i < units.length - 1 ) {
            bytes /= 1024;
            i++;
        }
        return ( i ? bytes.toFixed( 1 ) : bytes ) + ' ' + units[i];
    }

    function cell( row, text ) {
        var td = row.insertCell();
        td.textContent = text;
        return td;
    }

    /** Wires one cleanup page; all state lives here. */
    function start( page ) {
        var q = function( selector ) { return page.querySelector( selector ); };
        var abandonedOnly = q( 'input[name=abandonedOnly]' ), all = q( 'input[name=all]' ), table = q( '.drivecleanup-list' );
        var rows = q( '.drivecleanup-list tbody' ), count = q( '.drivecleanup-count' ), status = q( '.drivecleanup-status' );
        var more = q( '[data-action=more]' ), del = q( '[data-action=delete]' ), preview = q( '[data-action=preview]' );
        var previewCounter = 0, loaded = 0, errors = [], deleting = false;

        function showError( error ) {
            count.textContent = error.message || String( error );
        }

        function selected() {
            return Array.prototype.map.call( rows.querySelectorAll( 'input:checked' ), function( box ) { return box.value; } );
        }

        function updateButtons() {
            del.disabled = deleting || selected().length === 0;
            preview.disabled = deleting;
        }

        async function loadBlock( reset ) {
            if( reset ) {
                previewCounter++;
                loaded = 0;
            }
            var answer = await call( 'maintenance_drivecleanup_preview', { offset: loaded, blockSize: BLOCK_SIZE, reset: reset,
                previewCounter: previewCounter, abandonedOnly: abandonedOnly.checked } );
            if( answer.previewCounter !== previewCounter ) {
                return; // answer of an older listing
            }
            if( answer.reset ) {
                rows.textContent = '';
                all.checked = false;
            }
            ( answer.homeFolders || [] ).forEach( function( folder ) {
                var row = rows.insertRow();
                var box = document.createElement( 'input' );
                box.type = 'checkbox';
                box.value = folder.folderID;
                row.insertCell().appendChild( box );
                cell( row, folder.folderID );
                cell( row, folder.ownerID || '-' );
                cell( row, formatSize( folder.size ) ).className = 'drivecleanup-size';
            } );
            loaded += BLOCK_SIZE;
            table.hidden = answer.displayedCount === 0;
            more.hidden = loaded >= answer.displayedCount;
            count.textContent = answer.displayedCount + ' home folder(s) found.';
            updateButtons();
        }

        async function poll() {
            var answer = await call( 'maintenance_drivecleanup_poll', { startIndex: errors.length } );
            if( answer.errors ) {
                errors = errors.slice( 0, answer.startIndex ).concat( answer.errors );
            }
            status.hidden = false;
            q( 'progress' ).max = Math.max( answer.toDeleteTotal, 1 );
            q( 'progress' ).value = answer.deleted + answer.failed;
            q( '.drivecleanup-progress' ).textContent = ( answer.done ? 'Finished: ' : 'Deleting: ' ) + answer.deleted + ' of '
                + answer.toDeleteTotal + ' deleted, ' + answer.failed + ' failed.';
            var list = q( '.drivecleanup-errors' );
            list.textContent = '';
            errors.forEach( function( message ) {
                list.appendChild( document.createElement( 'li' ) ).textContent = message;
            } );
            if( answer.done ) {
                deleting = false;
                updateButtons();
                await loadBlock( true );
            } else {
                setTimeout( function() { poll().catch( showError ); }, 1000 );
            }
        }

        async function deleteSelected() {
            var ids = selected();
            if( !ids.length || !window.confirm( 'Delete ' + ids.length + ' home folder(s) with all their content?' ) ) {
                return;
            }
            deleting = true;
            errors = [];
            updateButtons();
            await call( 'maintenance_drivecleanup_delete', { selectedHomeFolders: ids } );
            await poll();
        }

        preview.addEventListener( 'click', function() { loadBlock( true ).catch( showError ); } );
        more.addEventListener( 'click', function() { loadBlock( false ).catch( showError ); } );
        del.addEventListener( 'click', function() {
            deleteSelected().catch( function( error ) {
                deleting = false;
                updateButtons();
                showError( error );
            } );
        } );
        all.addEventListener( 'change', function() {
            rows.querySelectorAll( 'input' ).forEach( function( box ) { box.checked = all.checked; } );
            updateButtons();
        } );
        rows.addEventListener( 'change', updateButtons );

        call( 'maintenance_drivecleanup_init' ).then( function( answer ) {
            if( answer && answer.deletionAlreadyRunning ) {
                deleting = true;
                updateButtons();
                return poll();
            }
        } ).catch( showError );
    }

    customElements.define( 'drive-cleanup', class extends HTMLElement {
        connectedCallback() {
            if( this.started ) {
                return;
            }
            this.started = true;
            if( document.readyState === 'loading' ) { // the parser has not added the children yet
                document.addEventListener( 'DOMContentLoaded', start.bind( null, this ) );
            } else {
                start( this );
            }
        }
    } );
})();

/* Drive shortcut widget: the client renderer "dashboard-widget-drive-shortcut" (DriveShortcutWidget.getRenderer) for the
 * host's dashboard, as the custom element <dashboard-widget-drive-shortcut>. The dashboard sets its `data` property to
 * the data the widget sends (DriveShortcutData: status ready/empty/notFound, message, name, path, typeLabel, lastModified,
 * openUrl, downloadUrl, thumbnailUrl, openLabel, downloadLabel). The URLs are relative to the application root (the
 * host's page base). */
(function() {
    'use strict';
    if( !window.customElements || customElements.get( 'dashboard-widget-drive-shortcut' ) ) {
        return;
    }

    function add( parent, tag, className, text ) {
        var element = parent.appendChild( document.createElement( tag ) );
        element.className = className;
        if( text != null ) {
            element.textContent = text;
        }
        return element;
    }

    customElements.define( 'dashboard-widget-drive-shortcut', class extends HTMLElement {
        get data() {
            return this._data;
        }

        set data( data ) {
            this._data = data;
            this.render();
        }

        render() {
            var data = this._data || {};
            this.textContent = '';
            this.className = 'drive-shortcut';
            if( data.status !== 'ready' ) {
                add( this, 'p', 'drive-shortcut-message', data.message || data.error || '' );
                return;
            }
            if( data.thumbnailUrl ) {
                var image = add( this, 'img', 'drive-shortcut-thumbnail' );
                image.src = data.thumbnailUrl;
                image.alt = '';
            }
            var text = add( this, 'div', 'drive-shortcut-text' );
            var open = add( text, 'a', 'drive-shortcut-name', data.name );
            open.href = data.openUrl;
            open.target = '_blank';
            open.title = data.openLabel || '';
            add( text, 'div', 'drive-shortcut-path', data.path );
            var info = [ data.typeLabel ];
            if( data.lastModified != null ) {
                info.push( new Date( data.lastModified ).toLocaleString() );
            }
            add( text, 'div', 'drive-shortcut-info', info.filter( Boolean ).join( ', ' ) );
            if( data.downloadUrl ) {
                var download = add( text, 'a', 'drive-shortcut-download', data.downloadLabel );
                download.href = data.downloadUrl;
            }
        }
    } );
})();

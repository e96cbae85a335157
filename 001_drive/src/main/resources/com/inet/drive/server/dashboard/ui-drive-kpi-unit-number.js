/* Drive dashboard widgets: the settings control "ui-drive-kpi-unit-number" (DriveKpiUnitNumberProperty, e.g. the maximum
 * value of the folder statistics widget) as the custom element <ui-drive-kpi-unit-number>: a number field plus a unit
 * choice while the units apply (see ui-drive-kpi-units.js). The settings form sets `property` (the property as the server
 * sends it) and `settings` (the widget settings); `value` is the stored number; a "change" event tells about edits. */
(function() {
    'use strict';
    if( !window.customElements || customElements.get( 'ui-drive-kpi-unit-number' ) ) {
        return;
    }

    customElements.define( 'ui-drive-kpi-unit-number', class extends HTMLElement {
        set property( property ) {
            this._property = property;
            this.render();
        }

        get property() {
            return this._property;
        }

        set settings( settings ) {
            this._settings = settings;
            if( settings && this._property && this._property.key in settings ) {
                this._value = settings[this._property.key];
            }
            this.render();
        }

        get settings() {
            return this._settings;
        }

        set value( value ) {
            this._value = value;
            this.render();
        }

        get value() {
            return this._value;
        }

        render() {
            var helper = window.driveKpiUnits, property = this._property || {}, self = this;
            var units = helper.of( property, this._settings );
            var unit = units.length ? helper.pick( units, Number( this._value ) || 0, property.preferWholeNumbers ) : null;
            this.textContent = '';
            var label = this.appendChild( document.createElement( 'label' ) );
            label.textContent = property.label || '';
            label.title = property.tooltip || '';
            var input = label.appendChild( document.createElement( 'input' ) );
            input.type = 'number';
            input.step = 'any';
            input.placeholder = property.placeholder || '';
            input.value = helper.toShown( this._value, unit );
            var select = units.length ? label.appendChild( helper.select( units, unit ) ) : null;
            function changed( event ) {
                event.stopPropagation(); // one "change" of the control, not the inner field's
                unit = select ? units[Number( select.value )] : null;
                self._value = helper.toStored( input.value, unit );
                self.dispatchEvent( new CustomEvent( 'change', { bubbles: true, detail: self._value } ) );
            }
            input.addEventListener( 'change', changed );
            if( select ) {
                select.addEventListener( 'change', changed );
            }
        }
    } );
})();

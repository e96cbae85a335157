/* Drive dashboard widgets: the settings control "ui-drive-kpi-trafficlightcolorrange" (DriveKpiTrafficLightColorRangeProperty,
 * the traffic light range of the folder statistics widget) as the custom element <ui-drive-kpi-trafficlightcolorrange>:
 * the lower and upper bound ({lower, upper}, the stored value) with one unit choice while the units apply (see
 * ui-drive-kpi-units.js). The settings form sets `property` and `settings`; `value` is {lower, upper}; a "change" event
 * tells about edits. */
(function() {
    'use strict';
    if( !window.customElements || customElements.get( 'ui-drive-kpi-trafficlightcolorrange' ) ) {
        return;
    }

    customElements.define( 'ui-drive-kpi-trafficlightcolorrange', class extends HTMLElement {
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
            var range = this._value || {};
            var units = helper.of( property, this._settings );
            var unit = units.length ? helper.pick( units, Math.max( Number( range.lower ) || 0, Number( range.upper ) || 0 ), true ) : null;
            this.textContent = '';
            var label = this.appendChild( document.createElement( 'div' ) );
            label.textContent = property.label || '';
            label.title = property.tooltip || '';
            var fields = {};
            [ 'lower', 'upper' ].forEach( function( bound ) {
                var field = self.appendChild( document.createElement( 'label' ) );
                field.className = 'ui-drive-kpi-' + bound;
                field.textContent = bound === 'lower' ? 'Lower ' : 'Upper ';
                var input = fields[bound] = field.appendChild( document.createElement( 'input' ) );
                input.type = 'number';
                input.step = 'any';
                input.value = helper.toShown( range[bound], unit );
                input.addEventListener( 'change', changed );
            } );
            var select = units.length ? this.appendChild( helper.select( units, unit ) ) : null;
            if( select ) {
                select.addEventListener( 'change', changed );
            }
            function changed( event ) {
                event.stopPropagation(); // one "change" of the control, not the inner field's
                unit = select ? units[Number( select.value )] : null;
                self._value = { lower: helper.toStored( fields.lower.value, unit ), upper: helper.toStored( fields.upper.value, unit ) };
                self.dispatchEvent( new CustomEvent( 'change', { bubbles: true, detail: self._value } ) );
            }
        }
    } );
})();

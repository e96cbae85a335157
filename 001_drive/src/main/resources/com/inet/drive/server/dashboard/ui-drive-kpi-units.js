/* Drive dashboard widgets: unit helpers for the settings controls <ui-drive-kpi-unit-number> and
 * <ui-drive-kpi-trafficlightcolorrange> (window.driveKpiUnits). A control's property (DriveFolderStatsWidget's
 * DriveKpiUnitNumberProperty / DriveKpiTrafficLightColorRangeProperty) has `units` [{factor, label}], `kpiKey` and
 * `unitKpiValue`: the units apply while the setting kpiKey has the value unitKpiValue; a stored value times a unit's
 * factor is the value shown in that unit. */
(function() {
    'use strict';
    function round( number ) {
        return Math.round( number * 1e6 ) / 1e6;
    }

    window.driveKpiUnits = {
        /** @return the units that apply for the current settings, or an empty list */
        of: function( property, settings ) {
            var applies = property && property.units && property.units.length && settings
                && settings[property.kpiKey] === property.unitKpiValue;
            return applies ? property.units : [];
        },

        /** @return the unit to show a stored value in: the largest unit with a whole (if preferWhole) value of at least 1 */
        pick: function( units, value, preferWhole ) {
            var best = null, whole = null;
            units.forEach( function( unit ) {
                var shown = round( Math.abs( value ) * unit.factor );
                if( shown >= 1 && ( !best || unit.factor < best.factor ) ) {
                    best = unit;
                }
                if( shown >= 1 && shown === Math.round( shown ) && ( !whole || unit.factor < whole.factor ) ) {
                    whole = unit;
                }
            } );
            var one = units.filter( function( unit ) { return unit.factor === 1; } )[0];
            return ( preferWhole && whole ) || best || one || units[0];
        },

        /** @return the stored value shown in the unit (no unit: as stored) */
        toShown: function( value, unit ) {
            return value == null || value === '' ? '' : round( Number( value ) * ( unit ? unit.factor : 1 ) );
        },

        /** @return the stored value of a number shown in the unit, or null for an empty field */
        toStored: function( shown, unit ) {
            return shown === '' || shown == null ? null : Number( shown ) / ( unit ? unit.factor : 1 );
        },

        /** @return a <select> of the units with the given unit selected */
        select: function( units, selected ) {
            var select = document.createElement( 'select' );
            units.forEach( function( unit, index ) {
                select.add( new Option( unit.label, String( index ), false, unit === selected ) );
            } );
            return select;
        }
    };
})();

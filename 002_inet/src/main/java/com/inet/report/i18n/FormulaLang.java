package com.inet.report.i18n;

/**
 * Base of the language classes that spell numbers in words for the formula function that turns a number into text.
 * One subclass per language, named <code>FormulaLang_&lt;locale&gt;</code>.
 */
public abstract class FormulaLang {

    /**
     * Spells a number in words.
     * @param value the number to spell
     * @param decimals the count of decimal places to spell
     * @param txtnumber read by no subclass: <code>FormulaLang_es</code> and <code>FormulaLang_fr</code> always write the decimals
     *        as digits over a power of ten, <code>FormulaLang_en_IN</code> always spells them in words
     * @return the number in words
     */
    public abstract String toWords( Number value, int decimals, boolean txtnumber );
}

/*
 * Tests toWords of the Spanish, French and Indian English formula languages: whole numbers up to
 * millions, negative numbers, and fractions written as a count over 100. Each language has its own
 * capitalization and sign style, such as "menos" in Spanish and parentheses in Indian English.
 */
package com.inet.report.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.inet.report.i18n.FormulaLang;
import com.inet.report.i18n.FormulaLang_en_IN;
import com.inet.report.i18n.FormulaLang_es;
import com.inet.report.i18n.FormulaLang_fr;

/**
 * Number to words in the three formula languages.
 */
public class FormulaLangTest
{
    @Test
    public void numbersInWords()
    {
        FormulaLang es = new FormulaLang_es();
        FormulaLang fr = new FormulaLang_fr();
        FormulaLang in = new FormulaLang_en_IN();
        // Spanish uses "un millón" for one million and "millones" above it, with "y" only between
        // tens and units.
        assertEquals( "Un millón doscientos treinta y cuatro mil quinientos sesenta y siete", es.toWords( 1234567, 0, false ) );
        assertEquals( "Cuatro millones cincuenta mil diecisiete", es.toWords( 4050017, 0, false ) );
        assertEquals( "Doscientos mil", es.toWords( 200000, 0, false ) );
        assertEquals( "un million deux cent trente-quatre mille cinq cent soixante-sept", fr.toWords( 1234567, 0, false ) );
        // Indian grouping splits 1234567 into 12 lakh, 34 thousand and 567.
        assertEquals( "Twelve Lakh Thirty-Four Thousand Five Hundred Sixty-Seven", in.toWords( 1234567, 0, false ) );
    }

    @Test
    public void signsAndFractions()
    {
        assertEquals( "menos Ochenta", new FormulaLang_es().toWords( -80, 0, false ) );
        assertEquals( "(Eighty)", new FormulaLang_en_IN().toWords( -80, 0, false ) );
        // With 2 as the second argument the fraction is in hundredths, so 21.5 becomes 21 and 50 /
        // 100.
        assertEquals( "vingt et un et 50 / 100", new FormulaLang_fr().toWords( 21.5, 2, false ) );
        // a fraction that rounds up to one is carried into the whole number
        assertEquals( "Veintidós y xx / 100", new FormulaLang_es().toWords( 21.999, 2, false ) );
    }
}

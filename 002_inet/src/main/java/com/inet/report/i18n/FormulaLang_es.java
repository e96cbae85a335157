/*
 * Spells a number out in Spanish words on the long scale and writes the decimal part as a fraction
 * of digits over a power of ten. toWords splits the value into a whole part and decimal digits,
 * then walks the whole part's digits from the left in groups of three. Each nonzero group is
 * spelled from the spanishWords table and followed by its group name. That name is chosen from the
 * group's position, its value and sometimes the digits after it. Special cases cover un and
 * veintiún before names starting with mil, cien for exactly one hundred, and leading groups of one
 * written as Un millón or Mil. The first letter after any minus word is uppercased at the end.
 */
package com.inet.report.i18n;

import java.util.HashMap;

public class FormulaLang_es extends FormulaLang {
    
    /**
     * Keys are digit strings for number words and powers of ten for group names; a suffix X picks
     * the form used when the group is above one, and Y a combined name such as mil millones, both
     * chosen by toWords from the group's digits and those after it.
     */
    private static final HashMap<String, String> spanishWords = new HashMap<>(); static {
        spanishWords.put("minus", "menos");
        spanishWords.put("and", "y");
        spanishWords.put("gap", " ");
        spanishWords.put("bind", "");

        spanishWords.put("0", "cero"); spanishWords.put("1", "uno");
        spanishWords.put("2", "dos"); spanishWords.put("3", "tres");
        spanishWords.put("4", "cuatro"); spanishWords.put("5", "cinco");
        spanishWords.put("6", "seis"); spanishWords.put("7", "siete");
        spanishWords.put("8", "ocho"); spanishWords.put("9", "nueve");
        spanishWords.put("10", "diez"); spanishWords.put("11", "once");
        spanishWords.put("12", "doce"); spanishWords.put("13", "trece");
        spanishWords.put("14", "catorce"); spanishWords.put("15", "quince");
        spanishWords.put("16", "dieciséis"); spanishWords.put("17", "diecisiete");
        spanishWords.put("18", "dieciocho"); spanishWords.put("19", "diecinueve");
        
        spanishWords.put("20", "veinte");       spanishWords.put("21", "veintiuno");
        spanishWords.put("22", "veintidós");    spanishWords.put("23", "veintitrés");
        spanishWords.put("24", "veinticuatro"); spanishWords.put("25", "veinticinco");
        spanishWords.put("26", "veintiséis");   spanishWords.put("27", "veintisiete");
        spanishWords.put("28", "veintiocho");   spanishWords.put("29", "veintinueve");
        
        spanishWords.put("30", "treinta"); spanishWords.put("40", "cuarenta"); spanishWords.put("50", "cincuenta");
        spanishWords.put("60", "sesenta"); spanishWords.put("70", "setenta"); spanishWords.put("80", "ochenta");
        // Hundreds from 101 to 199 take ciento through the key 1 followed by 00, while exactly 100
        // is written cien in toWords.
        spanishWords.put("90", "noventa"); spanishWords.put("100X", "cien"); spanishWords.put("100", "ciento");
        
        spanishWords.put("200", "doscientos"); spanishWords.put("300", "trescientos");
        spanishWords.put("400", "cuatrocientos"); spanishWords.put("500", "quinientos");
        spanishWords.put("600", "seiscientos"); spanishWords.put("700", "setecientos");
        spanishWords.put("800", "ochocientos"); spanishWords.put("900", "novecientos");
        
        spanishWords.put("1000", "mil");
        
        spanishWords.put("1000000", "millón");      spanishWords.put("1000000X", "millones");
        
        // Ten-digit values use these entries for their leading group, named mil when a nonzero
        // millions group follows and mil millones when the next three digits are 000.
        spanishWords.put("1000000000", "mil");      spanishWords.put("1000000000X", "mil"); 
        spanishWords.put("1000000000Y", "mil millones");
        
        spanishWords.put("1000000000000", "billón");    spanishWords.put("1000000000000X", "billones");
        
        spanishWords.put("1000000000000000", "mil");    spanishWords.put("1000000000000000X", "mil"); 
        spanishWords.put("1000000000000000Y", "mil billones");
                
        spanishWords.put("1000000000000000000", "trillón");       spanishWords.put("1000000000000000000X", "trillones");
        
        spanishWords.put("1000000000000000000000", "mil"); 
        spanishWords.put("1000000000000000000000Y", "mil trillones");
    }
    
    
    @Override
    public String toWords(Number value, int decimals, boolean txtnumber) { //Based on the number of decimal digits; Number of X & 0s is needed.
        try {
            String decimalDenomr = "", decimalNumer = "", remainingDigits;
            double number = value.doubleValue();
            long wholeNumber;
            double decimalNumerator; //double to check for >0 
            
            //Split the number into whole and decimal part
            if(decimals == 0) {
                decimalNumer = "x";
                decimalDenomr = "10";
                wholeNumber = Math.abs(Math.round(number));
            } else {
                decimalNumer = "x";
                decimalDenomr = "10";
                // decimlNum becomes 10 to the power of decimals, decimalNumer gets one x per
                // decimal and decimalDenomr the same power of ten as text; decimals 2 gives "xx"
                // and "100".
                double decimlNum = 10l; //Used for calculating number less than 1.
                for(int i=1; i<decimals; i++) {
                    decimalNumer += "x";
                    decimalDenomr += "0";
                    decimlNum  *= 10;
                }

                wholeNumber = Math.abs((long)number);
                decimalNumerator = Math.abs(number) - wholeNumber;
                if(decimalNumerator>0) {
                    long decimalNumber = Math.round(decimlNum*decimalNumerator);
                    // If rounding reaches a whole one, e.g. 3.999 with 2 decimals gives 100, the
                    // carry goes to the whole part and the x placeholders stay in the fraction.
                    if((decimalNumber/decimlNum)>=1) { //decimal part rounds up to one
                        wholeNumber++;
                    } else {
                        decimalNumer = Long.toString(decimalNumber);
                    }
                }
            }            
            
            remainingDigits = Long.toString(wholeNumber); //Digits of the whole number.
            StringBuilder words = new StringBuilder(); //Stores the number in words.
            
            //Set the negative sign.
            if(number < 0) {
                // The trailing space matters: the capitalization at the end skips the minus word
                // plus one character.
                words.append(spanishWords.get("minus")+" ");
            }
            String wordGap = spanishWords.get("gap");
            String hyphen = spanishWords.get("bind");
                
            
            //Process the whole number.
            if(wholeNumber == 0) { //If whole number is zero
                words.append(spanishWords.get("0") + wordGap);
            } else {
                int numL = remainingDigits.length();
                int numGroup = numL/3; //Number of group. Leaving this many iterations, reserve the digits required for last/first sequence
                int grpLeng = numL%3; //The foremost sequence is not limited to 3bit. It is aligned to right so it will have < 3digit.
                String grpIndex = "";
                // numG is the number of full three-digit groups to the right of the current one,
                // so the loop runs from the most significant group down to the units group at numG
                // 0.
                for(int numG=numGroup; numG>=0; numG--) {                 
                    if(grpLeng==0) {
                        // A digit count that is a multiple of three has no short leading group, so
                        // one step is skipped and the first group takes three digits; 123456 has
                        // numGroup 2 and runs as numG 1 with 123, then numG 0 with 456.
                        numG--;
                        grpLeng = 3;
                    }
                    
                    grpIndex = "";                    
                    // Takes the grpLeng digits that sit just left of the numG full groups below.
                    String g_digi = remainingDigits.substring(numL-3*numG-grpLeng, numL-3*numG);
                      
                    //Get the name of the group, e.g. mil or millones
                    if(numG>0) {
                        // Builds the key 1 followed by three zeros per group to the right, e.g.
                        // numG 2 gives 1000000 for millón.
                        StringBuilder zeros = new StringBuilder("1000");                        
                        for(int i=1; i<numG; i++) zeros.append("000"); 
                        
                        grpIndex = zeros.toString();
                        // numG 1 keeps the plain mil, which has no plural.
                        if(numG > 1) {
                            // These positions are the mil part of mil millones, mil billones and
                            // mil trillones, whose name depends on the next group: 2000000000
                            // gives dos mil millones, while 2500000000 gives dos mil, then
                            // quinientos millones.
                            if((numL >= 10 && numG == 3) || (numL >= 16 && numG == 5) || (numL >= 22 && numG == 7)) {
                                if(Integer.parseInt(g_digi) > 1) {
                                    String remainNo = remainingDigits.substring(numL - 3*numG-grpLeng+g_digi.length(), numL - 3*numG+3);
                                    if(remainNo.equals("000") || remainNo.equals("001")) {
                                        grpIndex += "Y";
                                        if(g_digi.equals("001")) grpLeng = 0;
                                    } else grpIndex += "X";
                                } 
                                // A group of 1 takes the combined name only when the next
                                // lower group is 000.
                                if(Integer.parseInt(g_digi) == 1) {
                                    // For 1000000000 the next group is 000, so Y gives mil
                                    // millones, later capitalized to Mil millones; 1500000000
                                    // gives Mil quinientos millones.
                                    if(remainingDigits.substring(numL - 3*numG, numL - 3*numG + 3).equals("000")) grpIndex += "Y";
                                    else grpIndex += "X";
                                }                                
                            } else if(Integer.parseInt(g_digi) > 1) {
                                // Other groups above one take the plural, so 2500000 gives dos
                                // millones quinientos mil.
                                grpIndex += "X";
                            } else if(((numL == 10 && numG == 3) || (numL == 16 && numG == 5) || (numL == 22 && numG == 7)) && remainingDigits.startsWith("1") && remainingDigits.substring(1,4).equals("000")) {
                                grpIndex += "Y";
                            }
                        } 
                        
                        
                        // Turns the key into the name text followed by the bind and gap entries;
                        // grpIndex stays empty for the units group.
                        grpIndex = spanishWords.get(grpIndex)+hyphen+wordGap;
                    }
                    
                    //Process each group of up to three digits.
                    if(Integer.parseInt(g_digi)!=0) { //if there is no digits ignore.
                        // i counts the digit positions left in the group, 3 for hundreds, 2 for
                        // tens and 1 for units; g_digi keeps leading zeros, so 005 spells only
                        // cinco.
                        for(int i=grpLeng; i>0; i--) { //Process three digits at a time sequencially(hundred, tenth, unit) 
                            String val = g_digi.substring(grpLeng-i, (grpLeng-i)+1);
                            
                            //Hundred Process if the current group value > 99.
                            if(i>2) { 
                                if(val.equals("0"));
                                else { //Hundreds word
                                    String hundredWord = spanishWords.get("100");
                                    
                                    // Exactly 100 is cien; 101 to 199 use ciento and 200 to 999
                                    // their own hundreds word, e.g. 345 starts with trescientos.
                                    if(g_digi.equals("100")) hundredWord = "cien";
                                    else hundredWord = spanishWords.get(val+"00");
                                    
                                    // A round hundred leaves the gap to the group name.
                                    words.append(g_digi.endsWith("00") ? hundredWord : hundredWord+wordGap);
                                }
                            } else { //Now the current group value <=99                                
                                if(val.equals("0")); // para saltarse el zero
                                else if((words.length() > 0) && !words.toString().equals(spanishWords.get("minus")));
                                // Tens digits one and two have single words for 10 to 29, so the
                                // last two digits are looked up together and the break skips the
                                // units; 21 before a name starting with mil becomes veintiún, as
                                // in veintiún mil.
                                if((i==2) && (val.equals("1")||val.equals("2"))) {
                                    String num2d = g_digi.substring(grpLeng-i);
                                    words.append(grpIndex.startsWith("mil") && num2d.equals("21") ? "veintiún" : spanishWords.get(num2d));
                                    break;
                                } else if((i==2) && val.charAt(0) >= '3') val = val+"0";
                                
                                if(val.equals("0"));
                                else {
                                    int len = remainingDigits.length();
                                    // A leading group of just 1 writes no number word and rewrites
                                    // the name instead: 1500000 gives Un millón quinientos mil,
                                    // and 1234 gives Mil doscientos treinta y cuatro.
                                    if(((len==7&&numG==2) || (len==13&&numG==4) || (len==19&&numG==6)) && remainingDigits.startsWith("1")) grpIndex = "Un"+wordGap+grpIndex;
                                    else if(((len==10&&numG==3) || (len==16&&numG==5) || (len==22&&numG==7)) && remainingDigits.startsWith("1")) grpIndex = grpIndex.replaceFirst("m", "M");
                                    else if(len==4&&numG==1 && remainingDigits.startsWith("1")) grpIndex = "Mil"+hyphen+wordGap;
                                    else {
                                        // A group ending in one before a name starting with "mil" (mil,
                                        // millón, millones) is written "un" instead of "uno".
                                        if(grpIndex.startsWith("mil") && i==1 && val.equals("1")) words.append("un");
                                        else words.append(spanishWords.get(val));
                                        // Tens from 30 join a nonzero unit with "y": 35 gives
                                        // "treinta y cinco", while 30 gives "treinta" alone.
                                        if((i==2) && val.charAt(0) >= '3') {
                                            if(g_digi.endsWith("0"));
                                            else words.append(wordGap + spanishWords.get("and")+wordGap);
                                        }
                                    }                            
                                }
                            }
                        }
                        // Only nonzero groups get their name, so 2000500 gives Dos millones
                        // quinientos with no mil.
                        words.append(wordGap+grpIndex);
                        grpLeng = 3; //Enable looping for ; 3bit; as first group when may contain < 3bit
                    }
                }
            }
            
            if (decimals != 0) {
                // The fraction follows the words: 12.34 with 2 decimals gives Doce y 34 / 100, and
                // a zero fraction keeps the placeholders as xx / 100.
                words.append(spanishWords.get("and")+" "+decimalNumer+" / "+decimalDenomr);
            }
            
                    
            //Convert the first letter to uppercase.
            int f_ind = 0;
            // Uppercases the character after the minus word and its space for negatives, or the
            // first character otherwise: 5 gives Cinco and -5 gives menos Cinco.
            if ((words.indexOf(spanishWords.get("minus"))) == -1) { // negative number check
                f_ind = 0;
            } else f_ind = spanishWords.get("minus").length()+1;
            char[] bu = { words.charAt(f_ind)};
            words.setCharAt(f_ind, (new String(bu).toUpperCase().toCharArray()[0])); 
            return words.toString().trim();
        } catch (Throwable t) {
            // Any failure during conversion yields this fixed text instead of an exception.
            return "Error ToWords_es"; 
        }
    }
}

/*
 * Spells a number out in English words with Indian grouping: the rightmost three digits form the
 * hundreds group, the next two Thousand and the next two Lakh, and every further run of up to
 * seven digits is marked by Crore. toWords splits the value into a whole part and a decimal part
 * of the requested width. It then passes each part's digits to appendDigitGroups through the
 * shared remainingDigits and words fields. appendDigitGroups takes digits from the right end of
 * remainingDigits and inserts each group's words at a fixed position, so later, more significant
 * groups land in front of earlier ones. Negative values end up inside the parentheses stored under
 * minus.
 */
package com.inet.report.i18n;

import java.util.HashMap;

/**
 * Indian English
 */
public class FormulaLang_en_IN extends FormulaLang{

    /**
     * toWords sets this before each appendDigitGroups call, and each call shortens it by up to
     * seven digits from the right, so an empty string ends the crore loops.
     */
    private String remainingDigits = ""; //Remaning digits of number.
    /**
     * Output under construction, built mostly by insertion at a fixed position rather than by
     * appending.
     */
    private StringBuilder words;
    /**
     * Both defaults are overwritten from indianWords at the start of each toWords call.
     */
    String wordGap = " ";
    String hyphen = "-";
    
    
    @Override
    public String toWords(Number value, int decimals, boolean txtnumber) {
        try {
            double number = value.doubleValue();
            // Sentinel kept when the fraction is zero or rounds up to a whole one; the decimal
            // part is then spelled as Zero.
            String decimalWords="xx";
            long wholeNumber=0, decimalNumber;
            double decimalNumer, multiplier = 10l;
            
            //Split the number into whole and decimal part
            if(decimals == 0) {
                // With no decimals the value is rounded, so 2.5 gives Three.
                wholeNumber = Math.abs(Math.round(number));
            } else {
                 //Get the Powerof(10, decimals)
                 //Ex: Power(10,3) => 1000
                for(int i=1; i<decimals; i++) multiplier *= 10;
                
                wholeNumber = Math.abs((long)number);
                decimalNumer = Math.abs(number) - wholeNumber;
                if(decimalNumer>0) {
                    // Example: 12.34 with 2 decimals gives multiplier 100, whole part 12, fraction
                    // about 0.34 and decimalNumber 34, so the result is Twelve and Thirty-Four.
                    decimalNumber = Math.round(multiplier*decimalNumer);
                    // When rounding reaches the multiplier, e.g. 2.999 with 2 decimals gives
                    // round(99.9) = 100 and 100/100 = 1, the carry goes into the whole part and
                    // decimalWords stays "xx".
                    if((decimalNumber/multiplier)>=1) { 
                        wholeNumber++; //If 0.9999 returns 1
                    } else {
                        decimalWords = Long.toString(decimalNumber);
                    }
                }
            }
            
            remainingDigits = Long.toString(wholeNumber); //Remaning digits of number. Used by function appendDigitGroups
            words = new StringBuilder(); //Stores the number in words.
            
            //Set the negative sign.
            int prefix = 0;
            if(number < 0) {
                words.append(indianWords.get("minus"));
                // prefix 1 points between the two characters of the minus entry, so every later
                // insertion at prefix falls inside the parentheses.
                prefix = 1;
            }
            wordGap = indianWords.get("gap");
            hyphen = indianWords.get("bind");
                
            
            //Process the whole number.
            if(wholeNumber == 0) {
                words.insert(prefix, indianWords.get("0"));
            } else {
                //Append to the words the rightmost seven digits (hundreds, thousands, lakhs).
                appendDigitGroups(prefix);
                
                //Each further block of digits is followed by crore
                while (remainingDigits.length()>0){                    
                    // Inserted before the next, more significant block is spelled, so it lands
                    // between that block and the words already built; 1234567890 yields One
                    // Hundred Twenty-Three Crore Forty-Five Lakh Sixty-Seven Thousand Eight
                    // Hundred Ninety.
                    words.insert(prefix, wordGap+indianWords.get("crore")+wordGap);
                    appendDigitGroups(prefix);
                }
            }
            
            
            //Process the decimal part.
            if (decimals != 0) {
                int and_pos; //Position where the decimal words are inserted.
                if (number < 0){
                    // For negatives the words end with the closing parenthesis, so the and goes
                    // just before it and the decimal words are inserted inside the parentheses
                    // too.
                    words.insert(words.length()-1, indianWords.get("and"));
                    and_pos = words.length() - 1;
                } else {
                    words.append(indianWords.get("and"));
                    and_pos = words.length();
                }

                remainingDigits = decimalWords; //storing the decimal digits.
                if(remainingDigits.indexOf("xx")!= -1) { //Processed value has 'xx'.
                    words.insert(and_pos, indianWords.get("0"));
                } else {
                    //Append to the words the rightmost seven digits (hundreds, thousands, lakhs).
                    appendDigitGroups(and_pos);
                    

                    //Each further block of digits is followed by crore
                    while (remainingDigits.length() > 0) {
                        words.insert(and_pos, wordGap + indianWords.get("crore") + wordGap);
                        appendDigitGroups(and_pos);
                    }

                }
            }

            // trim removes the gaps that group names leave at either end.
            return words.toString().trim();
        } catch (Throwable t) {
            // Any failure during conversion, such as a null value, yields this fixed text instead
            // of an exception.
            return "Error ToWords";
        }
    }
    
    
    
    /**
     * Spells up to seven rightmost digits of remainingDigits as groups of three, two and two
     * digits (hundreds, Thousand, Lakh), cutting them off remainingDigits and inserting each
     * group's words at pos; an all-zero group adds neither digits nor its name, so 100000 gives
     * One Lakh.
     */
    private void appendDigitGroups(int pos) {
        int[] grpLen = new int[] {3, 2, 2};
        String[] words_index = new String[] {"h", "1000", "100000"};
        int min = 3; //Number of digit groups

        int numLen = remainingDigits.length();
        for (int i = 0; i < min && numLen != 0; i++) {
            int numLen_1 = numLen;
            
            // The most significant group may be shorter than its slot; 1234 gives 234 and then the
            // single digit 1 for the Thousand group.
            int grpLen_1 = (numLen_1 < grpLen[i]) ? numLen_1 : grpLen[i];
            String group = remainingDigits.substring((numLen_1 - grpLen_1), numLen_1);
            String temp;
            
            remainingDigits = remainingDigits.substring(0, numLen_1 - grpLen_1);
            numLen = remainingDigits.length();
            
            if(Integer.parseInt(group)!=0) {
                // The lowest group has no name; the Thousand or Lakh name is inserted first so
                // that the digit words inserted after it at the same pos come before it.
                if (i > 0) {
                    temp = words_index[i];
                    words.insert(pos, wordGap + indianWords.get(temp) + wordGap);
                }
                
                StringBuilder groupDigitWrds = new StringBuilder();
                for (int g_digit = grpLen_1; g_digit > 0; g_digit--) {
                    String g_digit_str = group.substring(grpLen_1 - g_digit, grpLen_1 - g_digit + 1);
                    // g_digit counts the positions left in the group, so 3 is the hundreds digit,
                    // 2 the tens and 1 the units.
                    if (g_digit > 2) {
                        if (!g_digit_str.equals("0")) {
                            groupDigitWrds.append(indianWords.get(g_digit_str) + wordGap);
                            groupDigitWrds.append(indianWords.get("100") + wordGap);
                        }
                    } else {
                        // A tens digit of one means the last two digits form 10 to 19 and are
                        // looked up together; the break skips the units digit.
                        if ((g_digit == 2) && (g_digit_str.equals("1"))) {
                            temp = group.substring(grpLen_1 - g_digit);
                            groupDigitWrds.append(indianWords.get(temp));
                            break;
                        } else if ((g_digit == 2) && g_digit_str.charAt(0) >= '2') {
                            // Tens of two or more become the round tens key, e.g. 6 becomes 60 for
                            // Sixty.
                            g_digit_str = g_digit_str + "0";
                        }
                        if (!g_digit_str.equals("0")) {
                            groupDigitWrds.append(indianWords.get(g_digit_str));
                        }
                        // The hyphen joins round tens to a nonzero unit: 67 gives Sixty-Seven,
                        // while 60 gives Sixty alone.
                        if((g_digit ==2) && g_digit_str.charAt(0) >= '2' && !group.substring(grpLen_1 - 1).equals("0")) {
                            groupDigitWrds.append(hyphen);
                        }
                    }
                }
                words.insert(pos, groupDigitWrds.toString());
            }
        }
    }
    
    
    
    /**
     * Keys are digit strings for digit and tens words, powers of ten for group names, and tokens
     * for the sign, gap, joining hyphen and decimal separator.
     */
    private static final HashMap<String, String> indianWords = new HashMap<>(); static {
        indianWords.put("minus", "()");
        indianWords.put("and", " and ");
        indianWords.put("gap", " ");
        indianWords.put("bind", "-");
        
        indianWords.put("h", ""); //Empty group name for the group below Thousand
        indianWords.put("0", "Zero"); indianWords.put("1", "One");
        indianWords.put("2", "Two"); indianWords.put("3", "Three");
        indianWords.put("4", "Four"); indianWords.put("5", "Five");
        indianWords.put("6", "Six"); indianWords.put("7", "Seven");
        indianWords.put("8", "Eight"); indianWords.put("9", "Nine");
        indianWords.put("10", "Ten"); indianWords.put("11", "Eleven");
        indianWords.put("12", "Twelve"); indianWords.put("13", "Thirteen");
        indianWords.put("14", "Fourteen"); indianWords.put("15", "Fifteen");
        indianWords.put("16", "Sixteen"); indianWords.put("17", "Seventeen");
        indianWords.put("18", "Eighteen"); indianWords.put("19", "Nineteen");
        indianWords.put("20", "Twenty"); indianWords.put("30", "Thirty");
        indianWords.put("40", "Forty"); indianWords.put("50", "Fifty");
        indianWords.put("60", "Sixty"); indianWords.put("70", "Seventy");
        indianWords.put("80", "Eighty"); indianWords.put("90", "Ninety");
        indianWords.put("100", "Hundred");
        indianWords.put("1000", "Thousand");
        indianWords.put("100000", "Lakh");
        indianWords.put("crore", "Crore");
    }
}

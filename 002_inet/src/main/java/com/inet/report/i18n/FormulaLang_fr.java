package com.inet.report.i18n;

import java.util.HashMap;

public class FormulaLang_fr extends FormulaLang {
    
    /**
     * Any fraction is written as digits over a power of ten, e.g. 12.25 with two decimals gives
     * "douze et 25 / 100". Any failure, including a null value, returns "Error".
     */
    @Override
    public String toWords(Number value, int decimals, boolean txtnumber) {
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
                // One x per decimal place plus 10^decimals as text. The x's remain when the
                // fraction is zero or rounds up into the whole number.
                decimalNumer = "x";
                decimalDenomr = "10";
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
                    // With two decimals, .999 rounds to 100 and 100/100 is 1, so it is carried
                    // into the whole number.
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
                words.append(frenchWords.get("minus")+" ");
            }
            String wordGap = frenchWords.get("gap");
            String hyphen = frenchWords.get("bind");
                
            
            //Process the whole number.
            if(wholeNumber == 0) { //If whole number is zero
                words.append(frenchWords.get("0") + wordGap);
            } else {
                int numL = remainingDigits.length();
                int numGroup = numL/3; //Number of group. Leaving this many iterations, reserve the digits required for last/first sequence
                // Example: 1234567 gives the groups "1", "234" and "567". A length divisible by
                // three starts with a full group.
                int grpLeng = numL%3; //The foremost sequence is not limited to 3bit. It is aligned to right so it will have < 3digit.
                String grpIndex = "";
                for(int numG=numGroup; numG>=0; numG--) {                 
                    if(grpLeng==0) {
                        numG--;
                        grpLeng = 3;
                    }
                    
                    grpIndex = "";                    
                      
                    //Get the name of the group, e.g. mille or million
                    if(numG>0) {
                        // Group names have no plural forms: numG 1 is mille, 2 million, 3 milliard
                        // and 4 billion.
                        StringBuilder zeros = new StringBuilder("1000");                        
                        for(int i=1; i<numG; i++) zeros.append("000"); 
                        
                        grpIndex = zeros.toString();
                        grpIndex = frenchWords.get(grpIndex)+wordGap;
                    }
                    String g_digi = remainingDigits.substring(numL-3*numG-grpLeng, numL-3*numG);
                    
                    //Process each group of up to three digits.
                    if(Integer.parseInt(g_digi)!=0) { //if there is no digits ignore.
                        for(int i=grpLeng; i>0; i--) { //Process three digits at a time sequencially(hundred, tenth, unit) 
                            String val = g_digi.substring(grpLeng-i, (grpLeng-i)+1);
                            
                            //Hundred Process if the current group value > 99.
                            if(i>2) { 
                                if(val.equals("0"));
                                else { //wordGap + Digit +Hundred
                                    String hundredWord = frenchWords.get("100");
                                    
                                    // A hundreds digit of 1 gives "cent" alone, while 300 gives
                                    // "trois cent".
                                    if(val.equals("1")); 
                                    else words.append(frenchWords.get(val)+wordGap);
                                    
                                    words.append(hundredWord+wordGap);
                                }
                            } else { //Now the current group value <=99
                                // A tens digit of 1 is looked up together with its unit (10 to
                                // 19), which ends the group.
                                if((i==2) && val.equals("1")) {
                                    String num2d = g_digi.substring(grpLeng-i);
                                    words.append(frenchWords.get(num2d));break;
                                } else if((i==2) && (val.equals("7") || val.equals("9"))) {
                                    words.append(frenchWords.get(val+"0"));
                                    if(Integer.parseInt(g_digi.substring(grpLeng-2)) == 71) {
                                        words.append(wordGap+frenchWords.get("and")+wordGap+frenchWords.get("11"));
                                        break;
                                    }
                                    words.append(hyphen);
                                    words.append(frenchWords.get("1" + g_digi.substring(grpLeng-1)));
                                    break;
                                } else if((i==2) && val.charAt(0) >= '2') val = val+"0";
                                
                                //Units digit one: 'et' after the tens, nothing before mille
                                if((i==1) && val.equals("1")){ //Excess only for Units place
                                    // A unit of one after a tens word swaps that word's trailing
                                    // hyphen for " et ": 121 gives "cent vingt et un". A tens digit
                                    // of zero or eight adds no et, so 101 stays "cent un" and 81 is
                                    // "quatre-vingt-un". A group equal to one right before mille writes nothing,
                                    // so 1000 is "mille".
                                    if(Integer.parseInt(g_digi)>1) {
                                        if(g_digi.charAt(grpLeng-2)!='0' && g_digi.charAt(grpLeng-2)!='8') {
                                            // Drops the hyphen that was appended after the tens
                                            // word in the previous pass.
                                            words.setLength(words.length()-1);
                                            words.append(wordGap+frenchWords.get("and")+wordGap);
                                        }
                                    } else if(numG == 1) continue;
                                }
                                
                                if(val.equals("0"));
                                else {
                                    words.append(frenchWords.get(val));
                                }
                            }
                            
                            // The hyphen joins tens and a nonzero unit: 45 gives "quarante-cinq".
                            if((i==2) && val.charAt(0) >= '2' && !g_digi.substring(grpLeng-1).equals("0")) {
                                words.append(hyphen);
                            }
                        }
                        words.append(wordGap+grpIndex);
                        // Every group after the leading one has three digits.
                        grpLeng = 3; //Enable looping for ; 3bit; as first group when may contain < 3bit
                    }
                }
            }
            
            if (decimals != 0) {
                words.append(frenchWords.get("and")+" "+decimalNumer+" / "+decimalDenomr);
            }
            
            return words.toString().trim();
        } catch (Throwable t) {
            return "Error";
        }
    }
    
    
    private static final HashMap<String, String> frenchWords = new HashMap<>(); static {
        frenchWords.put("minus", "négatif");
        frenchWords.put("and", "et"); 
        frenchWords.put("gap", " ");
        frenchWords.put("bind", "-");

        frenchWords.put("0", "zéro"); frenchWords.put("1", "un"); frenchWords.put("2", "deux");
        frenchWords.put("3", "trois"); frenchWords.put("4", "quatre"); frenchWords.put("5", "cinq");
        frenchWords.put("6", "six"); frenchWords.put("7", "sept"); frenchWords.put("8", "huit");
        frenchWords.put("9", "neuf"); frenchWords.put("10", "dix"); frenchWords.put("11", "onze");
        frenchWords.put("12", "douze"); frenchWords.put("13", "treize"); frenchWords.put("14", "quatorze");
        frenchWords.put("15", "quinze"); frenchWords.put("16", "seize");
        frenchWords.put("17", "dix-sept"); frenchWords.put("18", "dix-huit");
        frenchWords.put("19", "dix-neuf");
        
        frenchWords.put("20", "vingt");    
        frenchWords.put("30", "trente");
        frenchWords.put("40", "quarante");
        frenchWords.put("50", "cinquante");
        // Keys 70 and 90 share the words of 60 and 80 because the word for 10 to 19 is appended
        // after them.
        frenchWords.put("60", "soixante"); frenchWords.put("70", "soixante");
        frenchWords.put("80", "quatre-vingt"); frenchWords.put("90", "quatre-vingt");
        
        frenchWords.put("100", "cent");
        frenchWords.put("1000", "mille");
        frenchWords.put("1000000", "million");
        frenchWords.put("1000000000", "milliard");
        frenchWords.put("1000000000000", "billion");
        frenchWords.put("1000000000000000", "mille billion");
    }
}

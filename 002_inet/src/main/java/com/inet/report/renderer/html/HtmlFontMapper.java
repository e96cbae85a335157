package com.inet.report.renderer.html;

import com.inet.annotations.InternalApi;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves CSS font-family declarations with logical fonts like serif, sans-serif
 * and monospace to physical fonts.
 *
 */
@InternalApi
public class HtmlFontMapper {
    // must be lowercase!
    private static final String[] GENERIC_FAMILIES = {"sansserif", "serif", "monospaced", "sans serif"};

    // font-families which will be used to generic families.
    // The first family name which is available on this system is used.
    private static String[][] FONT_FAMILIES = {
        {"Arial", "Helvetica", "sans-serif" },
        {"Times New Roman", "Times", "serif" },
        {"Courier New", "monospace"}
    };
    // resolved font families are available
    private static String[] resolvedFontNames = new String[3];
    static {
        // Runs once at class load. Installed names are lowercased for a case-insensitive
        // comparison.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] availableFontFamilies = ge.getAvailableFontFamilyNames();
        for (int i = 0; i < availableFontFamilies.length; i++) {
            availableFontFamilies[i] = availableFontFamilies[i].toLowerCase();
        }
        // The first installed candidate of each group wins, and continue search moves on to the
        // next group.
        search: for (int group = 0; group < FONT_FAMILIES.length; group++) {
            for (int j = 0; j < FONT_FAMILIES[group].length; j++) {
                String name = FONT_FAMILIES[group][j].toLowerCase();
                for (int i = 0; i < availableFontFamilies.length; i++) {
                    if (availableFontFamilies[i].equals(name)) {
                        resolvedFontNames[group] = FONT_FAMILIES[group][j];
                        continue search;
                    }
                }
                // If no candidate of a group is installed, the group ends up with its first name.
                resolvedFontNames[group] = FONT_FAMILIES[group][0];
            }
        }
    }

    /**
     * get the font that should be used for a log font
     * @param logFontName the logical font name
     * @return font
     */
    public static String getMappingFontName(String logFontName)
    {
        String mappingFont = null;
        int generic = indexOfGenericFamily(logFontName);
        if(generic != -1) {
            mappingFont = resolvedFontNames[generic];
        }
        return mappingFont;
    }

    /**
     * Returns the index to a generic family or -1 if it's no generic family.
     * @param name to check for
     * @return index or -1
     */
    private static int indexOfGenericFamily(String name) {
        // 0:Sansserif(Arial) 1:Serif(Times New Roman) 2:Monospaced(Courier New)
        String lowerCase = name.toLowerCase();
        for (int i = 0; i < GENERIC_FAMILIES.length; i++) {
            if (GENERIC_FAMILIES[i].equals(lowerCase)) {
                // % 3 maps "sans serif" (index 3) onto the same group as "sansserif".
                return i % 3;
            }
        }
        return -1;
    }

    /**
     * Replace generic familiy names in the font-family attibute (HTML export).
     * @param value the value of the font-family attribute.
     * @return new value.
     */
    static String replaceGenericFamilies(String value) {
        List<FontMatch> generics = findGenericFamilies(value);
        if (generics != null) {
            // iterate from end to start.
            for (int i = generics.size()  - 1; i >= 0; i--) {
                FontMatch s = generics.get(i);
                int offset = s.getOffset();
                int genericIndex = s.getGenericFamilyIndex();
                value = value.substring(0, offset)
                  + resolvedFontNames[genericIndex % 3]
                  + value.substring(offset + GENERIC_FAMILIES[genericIndex].length());
            }
        }
        return value;
    }

    /**
     * Find generic font names like
     * <code>
     * font-familyArial, sans-serif;
     * font-family:arial,sans-serif;
     * font-family: "arial",sans-serif;
     * font-family : "arial",sans-serif;
     * font-family:'Lucida Sans', 'Lucida Grande';
     * font-family:"Times New Roman";
     * font-family:Arial, Helvetica, sans-serif;
     * </code>
     * from the value.
     * @param value to look in
     * @return the positions of the generic family names, or null
     */
    private static List<FontMatch> findGenericFamilies(String value) {
        List<FontMatch> result = null;
        String lowerCase = value.toLowerCase();
        int length = "font-family".length();
        int from = 0;
        int start;
        while ((start = lowerCase.indexOf("font-family", from)) != -1) {
            // skip white characters and :
            int index = start + length;
            while (index < lowerCase.length() && Character.isWhitespace(lowerCase.charAt(index))) {
                index++; // skip spaces
            }
            // Without a colon, the search resumes after this occurrence. At the end of the string,
            // no name can match.
            if (index < lowerCase.length()) {
                if (lowerCase.charAt(index) != ':') {
                    // no attribute, continue the search after the found text
                    from = start + length;
                    continue;
                }
                index++;
            }
            // skip spaces and "
            for (; index < lowerCase.length(); index++) {
                char c = lowerCase.charAt(index);
                if (Character.isWhitespace(c)) {
                    continue; // skip spaces
                } else if (c == '"') {
                    index++; // "
                }
                break;
            }
            // test for all generic names
            int matchLength = 0;
            // Only the first family after the colon is tested; later entries in the list are not.
            for (int x = 0; x < GENERIC_FAMILIES.length; x++) {
                if (lowerCase.startsWith(GENERIC_FAMILIES[x], index)) {
                    if (result == null) {
                        result = new ArrayList<FontMatch>();
                    }
                    int offset = index;
                    result.add(new FontMatch(offset, x));
                    matchLength = GENERIC_FAMILIES[x].length();
                    break;
                }
            }
            // With no match, the search resumes right after the colon or quote.
            from = index + matchLength;
        }
        return result;
    }

    /**
     * A generic family name found in a font-family value: its position and the index into GENERIC_FAMILIES.
     */
    private static class FontMatch {

        private final int offset;

        private final int genericFamilyIndex;

        FontMatch(int offset, int genericFamilyIndex) {
            this.offset = offset;
            this.genericFamilyIndex = genericFamilyIndex;
        }

        int getOffset() {
            return offset;
        }

        int getGenericFamilyIndex() {
            return genericFamilyIndex;
        }
    }
}

/*
 * Answers export questions for docx: single-page mode follows the user property "editable", there
 * is no group tree, and right-aligned content is not processed from the right. Font layouts come
 * from the font cache after the generic names monospaced, sansserif and serif are replaced by
 * configured fonts.
 */
package com.inet.report.renderer.docx;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.font.cache.FontCache;
import com.inet.font.cache.FontCacheLocator;
import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.SerializableFontLayout;

import java.util.Properties;

/**
 * Document capabilities for .docx
 */
public class DocxWriterCapabilities extends AbstractWriterCapabilities {

    /**
     * The three mappings are read on each getFontLayout call.
     */
    private static final ConfigValue<String> serifFontMapping = new ConfigValue<>(ConfigKey.FONTMAPPING_DOCUMENT_SERIF);

    private static final ConfigValue<String> sansSerifFontMapping = new ConfigValue<>(ConfigKey.FONTMAPPING_DOCUMENT_SANSSERIF);

    private static final ConfigValue<String> monospacedFontMapping = new ConfigValue<>(ConfigKey.FONTMAPPING_DOCUMENT_MONOSPACED);

    private final FontCache fontCache = FontCacheLocator.get().getFontCache();

    /**
     * Null until setUserProperties is called; isSinglePage is then false.
     */
    private Properties userProperties;

    /**
     * Sets the user properties
     *
     * @param props the user properties
     */
    public void setUserProperties( Properties props ) {
        this.userProperties = props;
    }

    @Override
    public boolean isSinglePage() {
        if (userProperties != null) {
            // parseBoolean is true only for "true" in any case; a missing property gives false.
            return Boolean.parseBoolean(userProperties.getProperty("editable"));
        }
        return false;
    }

    @Override
    public boolean isSupportsGroupTree() {
        return false;
    }

    @Override
    public boolean processRightAlignedFromRight() {
        return false;
    }

    @Override
    public SerializableFontLayout getFontLayout( String fontName, int ccFontStyle, int sizeTwips, String text ) {
        // Match ignores case; any other font name is passed on unchanged.
        switch (fontName.toUpperCase()) {
            case "MONOSPACED":
                fontName = monospacedFontMapping.get();
                break;
            case "SANSSERIF":
                fontName = sansSerifFontMapping.get();
                break;
            case "SERIF":
                fontName = serifFontMapping.get();
                break;
        }
        return SerializableFontLayout.get(fontCache.getFontLayout(fontName, ccFontStyle, sizeTwips, false));
    }

}

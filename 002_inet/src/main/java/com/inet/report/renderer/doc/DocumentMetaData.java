package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.report.certificate.CertificateInfo;

import java.net.URL;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A interface which describes all meta data on document properties.
 * 
 */
@InternalApi
public interface DocumentMetaData {

    /**
     * Name of the report generator
     */
    static final String GENERATOR = "i-net Clear Reports";

    /**
     * Key for the FacturX feature. Used with {@link #getProperty(String)}
     */
    static final String PROPERTY_KEY_FACTURX = "facturx-level";

    /**
     * Returns the title of the document
     * 
     * @return the title of the document
     */
    public String getTitle();

    /**
     * Returns the comments of the document
     * 
     * @return the comments of the document
     */
    public String getComments();

    /**
     * Returns the print time of the document
     * 
     * @return the print time of the document
     */
    @Nonnull
    public Date getPrintTime();

    /**
     * Returns the subject of the document
     * 
     * @return the subject of the document
     */
    public String getSubject();

    /**
     * Returns the keywords of the document
     * 
     * @return the keywords of the document
     */
    public String getKeyWords();

    /**
     * Returns the creator of the document
     * 
     * @return the creator of the document
     */
    public String getCreator();

    /**
     * Returns the template of the document
     * 
     * @return the template of the document
     */
    public String getTemplate();

    /**
     * Returns the enabled formats for the document
     * 
     * @return the enabled formats for the document
     */
    public String[] getEnabledFormats();

    /**
     * Returns the author of the document
     * 
     * @return the author of the document
     */
    public String getAuthor();

    /**
     * Returns true if the printing is enabled
     * 
     * @return true if the printing is enabled
     */
    public boolean isPrintingEnabled();

    /**
     * enable or disable the drawing groupTree in preview
     * 
     * @return true if the drawing of groupTree is enabled
     */
    public boolean isGroupTreeVisible();

    /**
     * enable or disable the clipboard
     * 
     * @return true if the clipboard is enabled
     */
    public boolean isClipboardEnabled();

    /**
     * @return the reportURL
     */
    public URL getReportURL();

    /**
     * Returns true if the print should be done without printing the form images.
     * 
     * @return the formPrint
     */
    boolean isFormPrint();

    /**
     * @return the count of groupLevels of the report
     */
    int getGroupLevelsCount();

    /**
     * Information about the digital signature, if available. Otherwise null is returned.
     * 
     * @return information about digitally signed document
     */
    @Nullable
    CertificateInfo getCertificateInfo();

    /**
     * @return thumbnail image data
     */
    byte[] getThumbnailData();

    /**
     * Returns the user selected currency, which is used for the formatting of currencies
     * 
     * @return the currency
     */
    Currency getCurrency();

    /**
     * Returns the resource locale for the document.
     * 
     * @return the resource locale for the document.
     */
    public Locale getResourceLocale();

    /**
     * Returns a property. Some keys are defined in {@link DocumentMetaData}.
     * 
     * @param key to read
     * @return property or null
     */
    @Nullable
    String getProperty( @Nonnull String key );
}

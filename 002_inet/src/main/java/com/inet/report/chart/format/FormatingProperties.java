package com.inet.report.chart.format;

import com.inet.annotations.PublicApi;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * The properties that a chart format takes from the report: the locale of the formatted texts.
 */
@PublicApi
public class FormatingProperties implements Cloneable
{
    @Nonnull
    private Locale locale = Locale.getDefault();

    /**
     * @return the locale of the formatted texts, the default locale if none was set
     */
    @Nonnull
    public Locale getLocale()
    {
        return locale;
    }

    /**
     * @param locale the locale of the formatted texts, null for the default locale
     */
    public void setLocale( Locale locale )
    {
        this.locale = locale != null ? locale : Locale.getDefault();
    }

    @Override
    public FormatingProperties clone()
    {
        try
        {
            return (FormatingProperties)super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            throw new IllegalStateException( e );
        }
    }
}

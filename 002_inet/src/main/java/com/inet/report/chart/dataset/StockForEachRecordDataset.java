package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.util.EngineUtils;

/**
 * The implementation of a {@code Dataset} for stock charts with no groups. A
 * field for each record is shown.
 */
@PublicApi
public class StockForEachRecordDataset extends StockForAllRecordsDataset {

    
    /**
     * This field shadows the superclass provider. getLabelProvider is overridden, so this class
     * returns this instance and never the superclass one.
     */
    private LabelProvider labelProvider = new StockChartLabelProvider();
    
    /**
     * Construct an empty {@code StockForEachRecordDataset}.
     * 
     * @param chart
     *            that owns the {@code Dataset}
     */
    public StockForEachRecordDataset(Chart2 chart) {
        super(chart);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getName() {
        return "StockForEachRecordDataset";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }

    private class StockChartLabelProvider implements LabelProvider {

        @Override
        public String getLabel(int labelType) {
            // Only label type 0 has text. The category, series, data and footnote arguments are
            // ignored by the overload below.
            switch (labelType) {
                case 0:
                    return EngineUtils.CHART_MSG.getMsg("StockChart");
                default:
                    return "";
            }
        }

        @Override
        public String getLabel(int labelType, String category, String series, String data, String footnote) {
            return getLabel(labelType);
        }

    }

}

package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.ReportUtils;
import com.inet.report.SummaryField;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.StockStyle;
import com.inet.report.util.EngineUtils;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * The implementation of a <tt>StockDataset</tt>. Basically, only a grand total
 * category is supported.
 */
@PublicApi
public class StockForAllRecordsDataset extends AbstractDataset implements StockDataset {

    /**
     * Checked non-null in the constructor, so getChart and updateReferences never see null.
     */
    private Chart2 chart;

    /**
     * Always exactly four slots: 0 low, 1 high, 2 open, 3 close, as used by the getters and
     * setters. An unset slot holds null.
     */
    private final SummaryField[] summaryFields;

    private LabelProvider labelProvider = new StockGrandTotalsLabelProvider();

    /**
     * Construct an empty <code>StockForAllRecordsDataset</code>.
     * 
     * @param chart that owns the {@code Dataset}.
     */
    public StockForAllRecordsDataset(Chart2 chart) {
        // A null chart fails here at construction, not later at the first reference update.
        if (chart == null) {
            throw ReportUtils.createNullArgumentException("chart");
        }
        this.chart = chart;
        // low, high, open and close field
        summaryFields = new SummaryField[4];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Chart2 getChart() {
        return chart;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryField getDataField(String name) {
        if (name == null) {
            throw ReportUtils.createNullArgumentException("name");
        }
        // Scans all four slots and returns the first whose name equals the argument. Empty slots
        // and unnamed fields are skipped, and the result is null when nothing matches.
        for (int i = 0; i < 4; i++) {
            if (getDataField(i) != null && getDataField(i).getName() != null && getDataField(i).getName().equals(name)) {
                return getDataField(i);
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getDataFields() {
        // The list is backed by the array. It always has four entries, null for unset slots, and
        // add or remove throw.
        return Arrays.asList(summaryFields);
    }

    /**
     * In the case of no categories it returns null.
     * 
     * @see PieDataset#getCategoryGroup()
     */
    protected Group getCategoryGroup() {
        // Returning null leaves fields created by setSummaryField ungrouped. setSummaryField calls
        // this method virtually, so a subclass override supplies its own group.
        return null;
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.StockDataset#getLowField()
     */
    @Override
    public SummaryField getLowField() {
        return getDataField(0);
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.StockDataset#setLowField(int, com.inet.report.Field, com.inet.report.Field, int)
     */
    @Override
    public void setLowField(int summaryOperation, Field field, Field field2nd, int nth) {
        setSummaryField(0, summaryOperation, field, field2nd, nth);
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.StockDataset#getHighField()
     */
    @Override
    public SummaryField getHighField() {
        return getDataField(1);
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.StockDataset#setHighField(int, com.inet.report.Field, com.inet.report.Field, int)
     */
    @Override
    public void setHighField(int summaryOperation, Field field, Field field2nd, int nth) {
        setSummaryField(1, summaryOperation, field, field2nd, nth);
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.StockDataset#getOpenField()
     */
    @Override
    public SummaryField getOpenField() {
        return getDataField(2);
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.StockDataset#setOpenField(int, com.inet.report.Field, com.inet.report.Field, int)
     */
    @Override
    public void setOpenField(int summaryOperation, Field field, Field field2nd, int nth) {
        setSummaryField(2, summaryOperation, field, field2nd, nth);
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.StockDataset#getCloseField()
     */
    @Override
    public SummaryField getCloseField() {
        return getDataField(3);
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.StockDataset#setCloseField(int, com.inet.report.Field, com.inet.report.Field, int)
     */
    @Override
    public void setCloseField(int summaryOperation, Field field, Field field2nd, int nth) {
        setSummaryField(3, summaryOperation, field, field2nd, nth);
    }

    /**
     * Order matters: create, register, group, store, then refresh. Each call replaces whatever
     * field was in the slot before.
     */
    private void setSummaryField(int index, int operation, Field field, Field summarizedField, int topNCount) {
        SummaryField sumField = null;

        // Create a new summary field based on provided information (operation,
        // field, etc.)
        // and group this field with the category group.
        sumField = ReportUtils.createSummaryField(this, operation, field, summarizedField, topNCount, false);
        ReportUtils.registerSummaryField(this, sumField);
        // Dispatches to any subclass override, so in a grouped subclass the new field joins the
        // current category group.
        sumField.setGroup(getCategoryGroup());

        summaryFields[index] = sumField;

        updateReferences();
    }

    /**
     * Returns the field specified by the index.
     * 
     * @param index the index of the field.
     * @return the field.
     */
    protected SummaryField getDataField(int index) {
        // The index must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
        return summaryFields[index];
    }

    @Override
    public String verify(ChartStyle style) {
        // Slots 0 and 1 are always required; slots 2 and 3 only for STOCK_HIGH_LOW_OPEN_CLOSE.
        // style must not be null, since equals is called on it. An empty result means the dataset
        // is complete.
        StringBuilder sb = new StringBuilder();

        // check data fields
        if (getDataField(0) == null) {
            sb.append("Start field is null. ");
        }
        if (getDataField(1) == null) {
            sb.append("End field is null. ");
        }

        if (style.equals(StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE)) {
            if (getDataField(2) == null) {
                sb.append("Open field is null. ");
            }
            if (getDataField(3) == null) {
                sb.append("Close field is null. ");
            }
        }
        return sb.toString();
    }

    @Override
    public void updateReferences() {
        chart.updateReferences();
    }
    
    /**
     * Load the sums from XML.
     * @param list the node list to scan.
     */
    @Override
    void loadSumsAndGroups(NodeList list) {
        // This dataset has no groups, so only the sums are read.
        DatasetUtils.loadSums(list, this, chart);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getName() {
        return "StockForAllRecordsDataset";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }


    /**
     * The label provider for the stock grand totals chart.
     */
    private class StockGrandTotalsLabelProvider implements LabelProvider {

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel(int labelType) {
            // Only label type 0 has text, a CHART_MSG message. The five-argument overload ignores
            // its names and delegates here.
            switch (labelType) {
                case 0:
                    return EngineUtils.CHART_MSG.getMsg("ShowingGrandTotals");
                default:
                    return "";
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel(int labelType, String category, String series, String data, String footnote) {
            return getLabel(labelType);
        }

    }
}

package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.ReportUtils;
import com.inet.report.SummaryField;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.XYStyle;
import com.inet.report.util.EngineUtils;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * The implementation of a <tt>Dataset</tt>. Basically, only a grand total
 * category is supported.
 */
@PublicApi
public class XYForAllRecordsDataset extends AbstractDataset implements XYDataset {

    /**
     * Checked non-null in the constructor, so getChart and updateReferences never see null.
     */
    private Chart2 chart;

    /**
     * Always exactly three slots: 0 x, 1 y, 2 size. An unset slot holds null.
     */
    private final SummaryField[] summaryFields;


    private LabelProvider labelProvider = new XYGrandTotalsLabelProvider();


    /**
     * Construct an empty <code>XYForAllRecordsDataset</code>.
     * 
     * @param chart that owns the {@code Dataset}.
     */
    public XYForAllRecordsDataset(Chart2 chart) {
        // A null chart fails here at construction, not at the first reference update.
        if (chart == null) {
            throw ReportUtils.createNullArgumentException("chart");
        }
        this.chart = chart;
        // x, y and size field
        summaryFields = new SummaryField[3];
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
        // Scans all three slots and returns the first whose name equals the argument. Empty slots
        // and unnamed fields are skipped.
        for (int i = 0; i < 3; i++) {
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

        // Backed by the array: always three entries, null where unset. add and remove throw.
        return Arrays.asList(summaryFields);
    }

    /**
     * In the case of no categories it returns null.
     * 
     * @see PieDataset#getCategoryGroup()
     */
    protected Group getCategoryGroup() {
        // Returning null leaves new fields ungrouped. setSummaryField calls this method virtually,
        // so an override would take effect there.
        return null;
    }

    // XYDataset interface

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.XYDataset#getSizeField()
     */
    @Override
    public SummaryField getSizeField() {
        return getDataField(2);
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.XYDataset#setSizeField(int, com.inet.report.Field, com.inet.report.Field, int)
     */
    @Override
    public void setSizeField(int summaryOperation, Field field, Field field2nd, int nth) {
        setSummaryField(2, summaryOperation, field, field2nd, nth);
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.XYDataset#getXField()
     */
    @Override
    public SummaryField getXField() {
        return getDataField(0);
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.XYDataset#setXField(int, com.inet.report.Field, com.inet.report.Field, int)
     */
    @Override
    public void setXField(int summaryOperation, Field field, Field field2nd, int nth) {
        setSummaryField(0, summaryOperation, field, field2nd, nth);
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.XYDataset#getYField()
     */
    @Override
    public SummaryField getYField() {
        return getDataField(1);
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.XYDataset#setYField(int, com.inet.report.Field, com.inet.report.Field, int)
     */
    @Override
    public void setYField(int summaryOperation, Field field, Field field2nd, int nth) {
        setSummaryField(1, summaryOperation, field, field2nd, nth);
    }

    /**
     * Order matters: create, register, group, store, then refresh. Each call replaces the field
     * previously in the slot.
     */
    private void setSummaryField(int index, int operation, Field field, Field summarizedField, int topNCount) {
        SummaryField sumField = null;

        // Create a new summary field based on provided information (operation,
        // field, etc.)
        // and group this field with the category group.
        sumField = ReportUtils.createSummaryField(this, operation, field, summarizedField, topNCount, false);
        ReportUtils.registerSummaryField(this, sumField);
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
        // The index must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
        return summaryFields[index];
    }

    @Override
    public String verify(ChartStyle style) {
        // X and Y are always required, size only for BUBBLE. style must not be null, since equals
        // is called on it. An empty result means complete.
        StringBuilder sb = new StringBuilder();

        // check x field and y field
        if (getDataField(0) == null) {
            sb.append("X field is null. ");
        }
        if (getDataField(1) == null) {
            sb.append("Y field is null. ");
        }

        // check z field if it is bubble
        // because only bubble dataset has z field
        if (style.equals(XYStyle.BUBBLE)) {
            if (getDataField(2) == null) {
                sb.append("Size field is null. ");
            }
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }

    /**
     * The label provider for the XY grand totals chart.
     */
    private class XYGrandTotalsLabelProvider implements LabelProvider {

        @Override
        public String getLabel(int labelType) {
            // Only label type 0 has text. The five-argument overload ignores its names and
            // delegates here.
            switch (labelType) {
                case 0:
                    return EngineUtils.CHART_MSG.getMsg("ShowingGrandTotals");
                default:
                    return "";
            }
        }

        @Override
        public String getLabel(int labelType, String category, String series, String data, String footnote) {
            return getLabel(labelType);
        }

    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.AbstractDataset#updateReferences()
     */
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
        return "XYForAllRecordsDataset";
    }

}

package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.DChartUtilities;
import com.inet.report.DatasetSerializer;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.ReportUtils;
import com.inet.report.SummaryField;
import com.inet.report.chart.XmlTagWriter;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.util.EngineUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The implementation of a <tt>Dataset</tt> having a data field, and a group on
 * the category and the series axis.
 */
@PublicApi
public class TwoGroupsDataset extends AbstractDataset implements StandardDataset {

    /**
     * Checked non-null in the constructor, so updateReferences can always delegate.
     */
    private Chart2 chart; //NOSONAR

    private Group categoryGroup;
    private Group seriesGroup;
    /**
     * The single data field is grouped by the series group, never by the category group.
     */
    private SummaryField dataField;

    private LabelProvider labelProvider = new TwoGroupsLabelProvider();

    /**
     * Construct an empty <code>TwoGroupsDataset</code>.
     * 
     * @param chart that owns the {@code Dataset}.
     */
    public TwoGroupsDataset(Chart2 chart) {
        if (chart == null) {
            throw ReportUtils.createNullArgumentException("chart");
        }
        this.chart = chart;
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
    public Group getCategoryGroup() {
        return categoryGroup;
    }

    /**
     * Sets the category group field.
     *
     * @param field the field to group the categories
     */
    public void setCategoryGroup(Field field) {
        // Unlike the series group, the category group is not applied to the data field. Only
        // references are refreshed.
        categoryGroup = ReportUtils.getOrCreateGroup(field, chart);
        updateReferences();
    }

    /**
     * {@inheritDoc}
     */
    public void removeCategoryGroup() {
        categoryGroup = null;
        updateReferences();
    }

    /**
     * {@inheritDoc}
     */
    public Group getSeriesGroup() {
        return seriesGroup;
    }

    /**
     * Sets the series group field.
     *
     * @param field the field to group the series
     */
    public void setSeriesGroup(Field field) {
        // The data field follows the series group. If no data field exists yet, setDataField picks
        // up the group when it creates one.
        seriesGroup = ReportUtils.getOrCreateGroup(field, chart);
        if (dataField != null) {
            dataField.setGroup(seriesGroup);
        }
        updateReferences();
    }

    /**
     * {@inheritDoc}
     */
    public void removeSeriesGroup() {
        seriesGroup = null;
        if (dataField != null) {
            // Removing the series group also ungroups the data field.
            dataField.setGroup(null);
        }
        updateReferences();
    }

    /**
     * {@inheritDoc}
     */
    public SummaryField getDataField() {
        return dataField;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryField getDataField(String name) {
        if (name == null) {
            throw ReportUtils.createNullArgumentException("name");
        }
        if (getDataField() != null && getDataField().getName() != null && getDataField().getName().equals(name)) {
            return getDataField();
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getDataFields() {
        // Always a one-element list, holding null when no data field is set. The list is
        // fixed-size.
        SummaryField[] result = new SummaryField[] { dataField };
        return Arrays.asList(result);
    }

    /**
     * {@inheritDoc}
     */
    public void setDataField(int summaryOperation, Field field, Field field2nd, int nth) {
        SummaryField sumField = null;

        // Create a new summary field based on provided information (operation,
        // field, etc.)
        // and group this field with the series group.
        sumField = ReportUtils.createSummaryField(this, summaryOperation, field, field2nd, nth, false);
        ReportUtils.registerSummaryField(this, sumField);
        // Uses the series group current at creation time, or null if none is set.
        sumField.setGroup(getSeriesGroup());

        // Replaces any previous data field.
        dataField = sumField;

        updateReferences();
    }

    /**
     * Remove the data field from the {@code Dataset}.
     */
    public void removeDataField() {
        dataField = null;

        updateReferences();
    }

    @Override
    public String verify(ChartStyle style) {
        // Each missing part adds its own message, and an empty result means complete. The group
        // messages are preceded by an extra space.
        StringBuilder sb = new StringBuilder();

        // check data field
        if (dataField == null) {
            sb.append("Data field is null. ");
        }

        // check category group
        if (categoryGroup == null) {
            sb.append(' ');
            sb.append("Fist group is null. ");
        }

        // check series group
        if (seriesGroup == null) {
            sb.append(' ');
            sb.append("Second group is null. ");
        }

        return sb.toString();
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.AbstractDataset#getReferencedObject()
     */
    @Override
    public List getReferencedObject() {
        // Builds a fresh list rather than extending the superclass one. Order is category group,
        // series group, data field, with unset entries left out.
        List<Object> list = new ArrayList<Object>();
        if (getCategoryGroup() != null) {
            list.add(getCategoryGroup());
        }

        if (getSeriesGroup() != null) {
            list.add(getSeriesGroup());
        }

        if (getDataField() != null) {
            list.add(getDataField());
        }
        return list;
    }

    @Override
    public void updateReferences() {
        chart.updateReferences();
    }
    
    /**
     * Called by the superclass to output the beginning of the 'Groups' tag. The
     * overriding class may output any <tag>... </tag> pairs within the
     * 'Groups' tag by calling <code>writer.println(...)</code>.
     * 
     * @param out <code>PrintWriter</code> to save to
     * @param depth the indention level
     */
    @Override
    protected void saveGroups(PrintWriter out, int depth) {
        // The indent is taken before depth is raised. The category group is written first, then
        // the series group, each with a different flag value.
        String tag = BaseUtils.getIndent(depth);

        depth++;
        XmlTagWriter.writeTag(out, tag, "Groups", null, false);

        // save category group
        DatasetSerializer.saveGroup(out, depth, getCategoryGroup(), true);

        // save series group
        DatasetSerializer.saveGroup(out, depth, getSeriesGroup(), false);

        XmlTagWriter.writeTag(out, tag, "Groups", null, true);
    }

    /**
     * Loads the summary fields and the groups from XML.
     * @param list the node list to scan.
     */
    @Override
    void loadSumsAndGroups(NodeList list) {
        // Unlike the other datasets, this scans the whole list. Every Sums and every Groups
        // element is loaded, in document order, with no stop at the first match.
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i) instanceof Element) {
                Element element = (Element) list.item(i);
                if (element.getNodeName().equals("Sums")) {
                    DatasetSerializer.loadSums(element, this, chart);
                } else if (element.getNodeName().equals("Groups")) {
                    DatasetSerializer.loadGroups(element, this, chart);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getName() {
        return "TwoGroupsDataset";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }

    /**
     * The label provider for this dataset, built from the category group, the
     * series group and the data field.
     */
    private class TwoGroupsLabelProvider implements LabelProvider {

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel(int labelType) {
            // Parts that are not set stay null, and the overload turns them into "".
            String categoryName = null;
            if (getCategoryGroup() != null) {
                categoryName = DChartUtilities.getFieldName(getCategoryGroup().getField());
            }
            String seriesName = null;
            if (getSeriesGroup() != null) {
                seriesName = DChartUtilities.getFieldName(getSeriesGroup().getField());
            }
            String dataName = null;
            if (getDataField() != null) {
                dataName = getDataField().getName();
            }
            return getLabel(labelType, categoryName, seriesName, dataName, null);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel(int labelType, String category, String series, String data, String footnote) {
            category = ReportUtils.nullToEmpty(category);
            series = ReportUtils.nullToEmpty(series);
            data = ReportUtils.nullToEmpty(data);
            switch (labelType) {
                case 0:
                    // Label type 0 needs all three names. For example, "Sum of Sales", "Region"
                    // and "Year" give "Sum of Sales <Title_Separator> Region <Group_Separator>
                    // Year". Otherwise it falls back to the series name, which may be "".
                    if ((category.length() > 0) && (series.length() > 0) && (data.length() > 0)) {
                        return data + " "
                               + EngineUtils.CHART_MSG.getMsg("Title_Separator") + " " + category + " "
                               + EngineUtils.CHART_MSG.getMsg("Group_Separator") + " " + series;
                    }
                    return series;
                case 2:
                    return category;
                case 3:
                    return series;
                case 4:
                    return data;
                default:
                    return "";
            }
        }
    }

}

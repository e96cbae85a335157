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
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The implementation of a <code>Dataset</code> for charts having a single data
 * field and a group on the category axis.
 */
@PublicApi
public class OneGroupDataset extends ForAllRecordsDataset implements PieDataset, StandardDataset {

    //category group is basically the same as category field
    private Group categoryGroup;
    /**
     * One provider for the dataset's lifetime. It reads the current category group and data fields
     * on every call, so later changes show up without replacing it.
     */
    private final LabelProvider labelProvider = new CategoryLabelProvider();

    /**
     * Construct an empty <code>OneGroupDataset</code>.
     * 
     * @param chart the chart that owns the dataset.
     */
    public OneGroupDataset(Chart2 chart) {
        super(chart);
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.StandardDataset#getCategoryGroup()
     */
    @Override
    public Group getCategoryGroup() {
        return categoryGroup;
    }

    /**
     * Set the grouping field (category field for charts) to the specified
     * one.
     * If group based on specified <tt>Field</tt> does not exist, new one will be created
     * and added to chart's <tt>Report</tt>.
     *
     * @param field the new field to be used as grouping element
     */
    public void setCategoryGroup(Field field) {
        // The group is obtained from the field through getOrCreateGroup. Every existing data field
        // is then moved onto it, so the group is applied even when the fields were set before it.
        categoryGroup = ReportUtils.getOrCreateGroup(field, getChart());
        applyGroupToDataFields(categoryGroup);
    }

    /**
     * Apply a {@link Group} for all data fields of the dataset.
     * 
     * @param group the {@link Group}.
     */
    private void applyGroupToDataFields(Group group ) {
        for (int iField = 0; iField < getDataFieldsCount(); iField++) {
            SummaryField dataField = getDataField(iField);
            if (dataField != null) {
                dataField.setGroup(group);
            }
        }
        // References are refreshed once, after all fields are regrouped, rather than once per
        // field.
        updateReferences();
    }

    /**
     * Remove existing group element.
     */
    public void removeCategoryGroup() {
        categoryGroup = null;

        // Passing null ungroups every data field that is set; empty slots are skipped.
        applyGroupToDataFields(null);
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.Dataset#verify(com.inet.report.chart.plot.ChartStyle)
     */
    @Override
    public String verify(ChartStyle style) {
        StringBuilder sb = new StringBuilder();
        
        // Superclass messages come first. Each message ends in ". " so they read as consecutive
        // sentences, and an empty result means nothing is missing.
        sb.append(super.verify(style));
        
        // check category group
        if (categoryGroup == null) {
            sb.append("Category group is null. ");
        }
        
        return sb.toString();
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.AbstractDataset#getReferencedObject()
     */
    @Override
    public List getReferencedObject() {
        // The superclass list is extended in place. The group is added only when set, so the list
        // never gains a null entry from here.
        List list = super.getReferencedObject();
        
        if (getCategoryGroup() != null) {
            list.add(getCategoryGroup());
        }
        
        return list;
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.AbstractDataset#saveGroups(java.io.PrintWriter, int)
     */
    @Override
    protected void saveGroups(PrintWriter out, int depth) {
        // The indent is taken before depth is raised. The Groups open and close tags sit at the
        // caller's level and the group inside them one level deeper.
        String tag = BaseUtils.getIndent(depth);

        depth++;
        XmlTagWriter.writeTag(out, tag, "Groups", null, false);

        // save category group
        DatasetSerializer.saveGroup(out, depth, getCategoryGroup(), true);

        XmlTagWriter.writeTag(out, tag, "Groups", null, true);
    }
    
    /**
     * Load the sums and the category group from XML.
     * @param list the node list to scan.
     */
    @Override
    void loadSumsAndGroups(NodeList list) {
        super.loadSumsAndGroups(list);
        // Sums are loaded first by the superclass. Only the first Groups element is read and any
        // later one is ignored. Non-element nodes, such as whitespace text, are skipped.
        circle: for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i) instanceof Element) {
                Element element = (Element) list.item(i);
                if (element.getNodeName().equals("Groups")) {
                    DatasetSerializer.loadGroups(element, this, getChart());
                    break circle;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getName() {
        return "OneGroupDataset";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }

    /**
     * The label provider for this dataset, built from the category group and
     * the single data field.
     */
    private class CategoryLabelProvider implements LabelProvider {

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel(int labelType) {
            // labels are only provided when there is exactly one data field
            if (getDataFieldsCount() != 1) {
                return "";
            }

            String categoryName = null;
            if (getCategoryGroup() != null) {
                // Without a category group the name stays null, which the overload below turns
                // into "".
                categoryName = DChartUtilities.getFieldName(getCategoryGroup().getField());
            }
            String dataName = null;
            if (getDataFieldsCount() > 0) {
                dataName = getDataField(0).getName();
            }
            // This dataset has no series, so series and footnote are passed as null.
            return getLabel(labelType, categoryName, null, dataName, null);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel(int labelType, String category, String series, String data, String footnote) {
            // Nulls become "" so the length checks below cannot throw.
            data = ReportUtils.nullToEmpty(data);
            category = ReportUtils.nullToEmpty(category);

            switch (labelType) {
                case 0:
                    // Label type 0 needs both names. For example, data "Sum of Amount" and
                    // category "Region" give "Sum of Amount <Title_Separator> Region". If either
                    // is empty the result is "".
                    if ((category.length() > 0) && (data.length() > 0)) {
                        return data + " "
                               + EngineUtils.CHART_MSG.getMsg("Title_Separator") + " " + category;
                    }
                    return "";
                case 2:
                    return category;
                case 4:
                    return data;
                default:
                    return "";
            }
        }

    }

}

package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.DatasetSerializer;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.ReportUtils;
import com.inet.report.SummaryField;
import com.inet.report.chart.XmlTagWriter;
import com.inet.report.chart.plot.ChartStyle;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Implementation of a <tt>StockDataSet</tt> with groups.
 */
@PublicApi
public class StockOneGroupDataset extends StockForEachRecordDataset {

    /**
     * The superclass getCategoryGroup always returns null. Overriding it with this field makes
     * setSummaryField group newly created fields with this group.
     */
    private Group categoryGroup;
    
    /**
     * Construct an empty <code>StockOneGroupDataset</code>.
     * 
     * @param chart that owns the {@code dataset}.
     */
    public StockOneGroupDataset(Chart2 chart) {
        super(chart);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Group getCategoryGroup() {
        return categoryGroup;
    }

    /**
     * Sets the category group field.
     *
     * @param field the field to group the categories
     */
    public void setCategoryGroup(Field field) {
        // Regroups the fields already set. Fields set later pick up the group through
        // getCategoryGroup.
        categoryGroup = ReportUtils.getOrCreateGroup(field, getChart());
        applyGroupToDataFields(categoryGroup);
    }

    /**
     * Removes the category group.
     */
    public void removeCategoryGroup() {
        categoryGroup = null;
        // Ungroups all four slots. Fields created afterwards also stay ungrouped, since
        // getCategoryGroup now returns null.
        applyGroupToDataFields(null);
    }
    
    /**
     * Apply {@link Group} to all data field.
     * 
     * @param group the {@link Group}. Might be <code>null</code>.
     */
    protected void applyGroupToDataFields(Group group){
        // Covers the four stock slots (low, high, open, close). Empty slots are skipped, and
        // references are refreshed once after the loop.
        for( int i=0;i<4;i++) {
            SummaryField field = getDataField(i);
            if( field != null ) {
                field.setGroup( group );
            }
        }
        updateReferences();
    }

    @Override
    public String verify(ChartStyle style) {
        StringBuilder sb = new StringBuilder();
        // Field messages from the superclass come first, then the group check.
        sb.append(super.verify(style));

        if (categoryGroup == null) {
            sb.append("Category group is null. ");
        }

        return sb.toString();
    }

    @Override
    public List getReferencedObject() {
        // Appends to the superclass list, and only when a group is set.
        List list = super.getReferencedObject();
        if (getCategoryGroup() != null) {
            list.add(getCategoryGroup());
        }
        return list;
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
        // The indent is taken before depth is raised, so the group sits one level inside the
        // Groups tags.
        String tag = BaseUtils.getIndent(depth);

        depth++;
        XmlTagWriter.writeTag(out, tag, "Groups", null, false);

        // save category group
        DatasetSerializer.saveGroup(out, depth, getCategoryGroup(), true);

        XmlTagWriter.writeTag(out, tag, "Groups", null, true);

    }
    
    /**
     * Load the summary fields and the category group from XML.
     * @param list the node list to scan.
     */
    @Override
    void loadSumsAndGroups(NodeList list) {
        // Sums first, via the superclass. Then only the first Groups element is loaded and any
        // later one is ignored.
        super.loadSumsAndGroups( list );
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
        return "StockOneGroupDataset";
    }

}

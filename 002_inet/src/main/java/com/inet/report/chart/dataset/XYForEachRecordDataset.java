package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.DatasetSerializer;
import com.inet.report.Field;
import com.inet.report.ReportUtils;
import com.inet.report.SummaryField;
import com.inet.report.chart.XmlTagWriter;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The implementation of a {@code Dataset} for XY charts with no groups. A
 * field for each record is shown.
 */
@PublicApi
public class XYForEachRecordDataset extends XYForAllRecordsDataset {

    /**
     * Optional. While null, no LabelField tag is written and nothing is added to the referenced
     * objects.
     */
    private Field labelField;
    /**
     * Shadows the superclass provider. getLabelProvider is overridden so this instance is the one
     * returned.
     */
    private LabelProvider labelProvider = new XYRecordLabelProvider();
    
    /**
     * Construct an empty <code>XYForEachRecordDataset</code>.
     * 
     * @param chart
     *            that owns the {@code Dataset}
     */
    public XYForEachRecordDataset(Chart2 chart) {
        super(chart);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getName() {
        return "XYForEachRecordDataset";
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }

    /**
     * Get the label field.
     * @return the label field.
     */
    public Field getLabelField() {
        return labelField;
    }

    /**
     * Set the label to be used for the given point.
     * 
     * @param labelField the field providing the labels
     */
    public void setLabelField(Field labelField) {
        // Passing null clears the label field. References are refreshed so the chart sees the
        // change.
        this.labelField = labelField;
        updateReferences();
    }

    /* (non-Javadoc)
     * @see com.inet.report.chart.dataset.AbstractDataset#getReferencedObject()
     */
    @Override
    public List getReferencedObject() {
        // Extends the superclass list with the label field, and only when one is set.
        List list = super.getReferencedObject();
        if (getLabelField() != null) {
            list.add(getLabelField());
        }
        return list;
    }

    /**
     * Called by the superclass to output the properties of the <tt>Dataset</tt>
     * to the file. Subclasses may output additional properties by calling
     * <code>writer.println(...)</code>.
     * 
     * @param out <code>PrintWriter</code> to save to
     * @param depth the indention level
     */
    @Override
    protected void saveProperties(PrintWriter out, int depth) {
        // Writes the whole Dataset element itself so LabelField can follow the sums and groups.
        // The type attribute comes from getName.
        String tag = BaseUtils.getIndent(depth);

        depth++;
        StringBuilder builder = new StringBuilder();
        XmlTagWriter.appendAttribute(builder, "type", getName());

        XmlTagWriter.writeTag(out, tag, "Dataset", builder, false);

        saveSummaryFields(out, depth);
        saveGroups(out, depth);
        saveLabelField(out, depth);

        XmlTagWriter.writeTag(out, tag, "Dataset", null, true);
    }

    /**
     * Outputs the 'LabelField' tag with the label field, if one is set.
     * 
     * @param writer <code>PrintWriter</code> to save to
     * @param indent the indention level
     */
    private void saveLabelField(PrintWriter writer, int indent) {
        String tag = BaseUtils.getIndent(indent);

        // The indent is raised for the nested field. When no label field is set, nothing at all is
        // written.
        indent++;
        if (getLabelField() != null) {
            XmlTagWriter.writeTag(writer, tag, "LabelField", null, false);
            DatasetSerializer.saveField(writer, indent, getLabelField());
            XmlTagWriter.writeTag(writer, tag, "LabelField", null, true);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    void loadSumsAndGroups(NodeList list) {
        // Sums first, via the superclass. Then only the first LabelField element is loaded and any
        // later one is ignored.
        super.loadSumsAndGroups(list);
        circle: for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i) instanceof Element) {
                Element element = (Element) list.item(i);
                if (element.getNodeName().equals("LabelField")) {
                    DatasetSerializer.loadLabelField(element, this, getChart());
                    break circle;
                }
            }
        }
    }

    /**
     * The label provider for the XY for each record dataset.
     */
    private class XYRecordLabelProvider implements LabelProvider {

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel(int labelType) {
            // Each name defaults to "" when its field is unset. The X name is passed as category,
            // Y as data and size as footnote. There is no series.
            String sizeName = "";
            String xName = "";
            SummaryField xField = getXField();
            if (xField != null) {
                xName = xField.getName();
            }

            String yName = "";
            SummaryField yField = getYField();
            if (yField != null) {
                yName = yField.getName();
            }

            if (getSizeField() != null) {
                sizeName = getSizeField().getName();
            }
            return getLabel(labelType, xName, null, yName, sizeName);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel(int labelType, String category, String series, String data, String footnote) {
            category = ReportUtils.nullToEmpty(category);
            data = ReportUtils.nullToEmpty(data);
            footnote = ReportUtils.nullToEmpty(footnote);

            // Type 2 yields the X name, 4 the Y name and 1 the size name. Every other type,
            // including 0, yields "".
            switch (labelType) {
                case 2:
                    // Category/X field
                    return category;
                case 4:
                    return data;
                case 1:
                    return footnote;
                default:
                    return "";
            }
        }

    }
}

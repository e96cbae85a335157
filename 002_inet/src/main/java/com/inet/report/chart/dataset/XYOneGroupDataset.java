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
 * Uses for creating chart's dataset, based on data grouped by one category group with
 * X, Y and Size SummaryField's.
 * @see com.inet.report.SummaryField
 * @see Group
 */
@PublicApi
public class XYOneGroupDataset extends XYForEachRecordDataset
{

    /**
     * The category group is kept here and is also pushed onto each X, Y and Size field by
     * applyGroup. It is null until setCategoryGroup is called and again after removeCategoryGroup.
     */
    private Group categoryGroup;

    /**
     * @param chart the Chart report instance
     */
    public XYOneGroupDataset( Chart2 chart )
    {
        super( chart );
    }

    /**
     * @return the <i>Category</i> group field, or <tt>null</tt> if no group is set.
     */
    @Override
    public Group getCategoryGroup()
    {
        return categoryGroup;
    }

    /**
     * Allows applying this dataset to the report section.
     * @param category the divider field to group data.
     */
    public void setCategoryGroup( Field category )
    {
        // The field is resolved to the chart's group before it is applied, so the stored group and
        // the data fields' group are always the same object.
        categoryGroup = ReportUtils.groupForField( category, getChart() );
        applyGroup( categoryGroup );
    }

    /**
     * Allows removing the <i>Category</i> group field from this dataset.
     */
    public void removeCategoryGroup()
    {
        categoryGroup = null;
        // Clearing the data fields as well keeps them from summarizing per a group this dataset no
        // longer reports.
        applyGroup( null );
    }

    /**
     * Assigns the group to each data field of this instance.
     * @param group the group object to setup.
     */
    private void applyGroup( Group group )
    {
        // X, Y and Size fields
        for( int i = 0; i < 3; i++ )
        {
            // Indices 0, 1 and 2 are the X, Y and Size fields. An unset field is null and is
            // skipped.
            SummaryField dataField = getDataField( i );
            if( dataField != null )
            {
                dataField.setGroup( group );
            }
        }
        // This runs only after every data field carries the new group.
        updateReferences();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String verify( ChartStyle chartStyle )
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append( super.verify( chartStyle ) );
        // A missing group is reported as text added to the superclass messages, never thrown.
        if( categoryGroup == null )
        {
            stringBuilder.append( "Category group is null. " );
        }
        return stringBuilder.toString();
    }

    @Override
    public List getReferencedObject()
    {
        List referencedGroup = super.getReferencedObject();
        // The group is added only when set, so this step never adds a null entry.
        if( getCategoryGroup() != null )
        {
            referencedGroup.add( getCategoryGroup() );
        }
        return referencedGroup;
    }

    /**
     * Saves the <code>Dataset</code>'s <i>Groups</i> properties to the stream <code>out</code>.
     * @param out the PrintWriter to save properties.
     * @param topSpaces the number of top spaces before the <i>Groups</i> properties.
     */
    @Override
    protected void saveGroups( PrintWriter out, int topSpaces )
    {
        // The indent is taken before the increment, so the Groups tags sit one level outside the
        // group entry. For example, topSpaces 2 puts Groups at level 2 and the group at level 3.
        String topS = BaseUtils.getIndent( topSpaces );
        topSpaces++;
        XmlTagWriter.writeTag( out, topS, "Groups", null, false );
        DatasetSerializer.saveGroup( out, topSpaces, getCategoryGroup(), true );
        XmlTagWriter.writeTag( out, topS, "Groups", null, true );
    }



    /**
     * {@inheritDoc}
     */
    @Override
    void loadSummaryFields( NodeList nodeList )
    {
        // Sum fields load first. Only the first Groups element is applied and any later ones are
        // ignored.
        super.loadSummaryFields( nodeList );
        for( int j = 0; j < nodeList.getLength(); j++ )
        {
            if( nodeList.item( j ) instanceof Element )
            {
                Element el = (Element)nodeList.item( j );
                if( el.getNodeName().equals( "Groups" ) )
                {
                    DatasetSerializer.loadGroups( el, this, getChart() );
                    return;
                }
            }
        }
    }

    @Override
    protected String getName()
    {
        // This string must equal the name that DatasetUtils.createDataset maps to this class, or a
        // saved chart cannot rebuild it.
        return "XYOneGroupDataset";
    }

}

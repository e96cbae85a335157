package com.inet.report.chart.dataset;

import com.inet.report.Chart2;
import com.inet.report.DatasetSerializer;
import com.inet.report.Group;
import com.inet.report.SummaryField;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static helpers that map dataset type names to instances and list each dataset's groups and
 * summary fields.
 */
public class DatasetUtils
{

    /**
     * Creates the dataset using its name.
     *
     * @param name the dataset name
     * @param chart the <code>Chart</code> instance
     * @return the dataset of the named type, or <code>null</code> if the name is unknown.
     */
    public static BaseDataset createDataset( String name, Chart2 chart )
    {
        // The name must not be null because equals is called on it. An unrecognized name returns
        // null.
        BaseDataset dataset = null;
        if( name.equals( "ForAllRecordsDataset" ) )
        {
            dataset = new ForAllRecordsDataset( chart );
        }
        else if( name.equals( "ForEachRecordDataset" ) )
        {
            dataset = new ForEachRecordDataset( chart );
        }
        else if( name.equals( "OneGroupDataset" ) )
        {
            dataset = new OneGroupDataset( chart );
        }
        else if( name.equals( "TwoGroupsDataset" ) )
        {
            dataset = new TwoGroupsDataset( chart );
        }
        else if( name.equals( "GanttForEachRecordDataset" ) )
        {
            dataset = new GanttForEachRecordDataset( chart );
        }
        else if( name.equals( "GanttOneGroupDataset" ) )
        {
            dataset = new GanttOneGroupDataset( chart );
        }
        else if( name.equals( "GanttTwoGroupsDataset" ) )
        {
            dataset = new GanttTwoGroupsDataset( chart );
        }
        else if( name.equals( "StockForAllRecordsDataset" ) )
        {
            dataset = new StockForAllRecordsDataset( chart );
        }
        else if( name.equals( "StockForEachRecordDataset" ) )
        {
            dataset = new StockForEachRecordDataset( chart );
        }
        else if( name.equals( "StockOneGroupDataset" ) )
        {
            dataset = new StockOneGroupDataset( chart );
        }
        else if( name.equals( "XYForAllRecordsDataset" ) )
        {
            dataset = new XYForAllRecordsDataset( chart );
        }
        else if( name.equals( "XYForEachRecordDataset" ) )
        {
            dataset = new XYForEachRecordDataset( chart );
        }
        else if( name.equals( "XYOneGroupDataset" ) )
        {
            dataset = new XYOneGroupDataset( chart );
        }
        return dataset;
    }

    /**
     * Returns the array of dataset's groups.
     * @param dataset the chart dataset.
     * @return an array of groups; the length of the array is the number of the group in the dataset.
     * Each element can contains <tt>null</tt>.
     */
    public static Group[] getGroups( BaseDataset dataset )
    {
        Group[] groups = null;
        // The array length is the number of groups the dataset type defines. Entries are null
        // where a group is unset, and types without groups give an empty array.
        if( dataset instanceof StandardDataset )
        {
            if( dataset instanceof TwoGroupsDataset )
            {
                TwoGroupsDataset dS = (TwoGroupsDataset)dataset;
                groups = new Group[2];
                groups[0] = dS.getCategoryGroup();
                groups[1] = dS.getSeriesGroup();
            }
            else if( dataset instanceof OneGroupDataset )
            {
                OneGroupDataset dS = (OneGroupDataset)dataset;
                groups = new Group[]{ dS.getCategoryGroup() };
            }
            else
            {
                groups = new Group[0];
            }
        }
        else if( dataset instanceof GanttDataset )
        {
            if( dataset instanceof GanttTwoGroupsDataset )
            {
                GanttTwoGroupsDataset dS = (GanttTwoGroupsDataset)dataset;
                groups = new Group[2];
                groups[0] = dS.getCategoryGroup();
                groups[1] = dS.getSeriesGroup();
            }
            else if( dataset instanceof GanttOneGroupDataset )
            {
                GanttOneGroupDataset dS = (GanttOneGroupDataset)dataset;
                groups = new Group[]{ dS.getCategoryGroup() };
            }
            else
            {
                groups = new Group[0];
            }
        }
        else if( dataset instanceof StockDataset )
        {
            if( dataset instanceof StockOneGroupDataset )
            {
                StockOneGroupDataset dS = (StockOneGroupDataset)dataset;
                groups = new Group[]{ dS.getCategoryGroup() };
            }
            else
            {
                groups = new Group[0];
            }
        }
        else if( dataset instanceof XYDataset )
        {
            if( dataset instanceof XYOneGroupDataset )
            {
                XYOneGroupDataset dS = (XYOneGroupDataset)dataset;
                groups = new Group[]{ dS.getCategoryGroup() };
            }
            else
            {
                groups = new Group[0];
            }
        }
        // Only a dataset outside the Standard, Gantt, Stock and XY families reaches this point
        // with groups still null.
        if( groups == null )
        {
            throw new IllegalStateException( "Get groups from dataset: unknown dataset." );
        }
        return groups;
    }

    /**
     * Return the array of dataset's summary fields.
     * @param dataset the chart dataset
     * @return array (the length can be equals 0) of all dataset's summary fields, contains <tt>null</tt> or
     * <code>SummaryField</code> object
     */
    public static SummaryField[] getSums( BaseDataset dataset )
    {
        SummaryField[] sumFields = null;
        if( dataset instanceof StandardDataset )
        {
            // ForAllRecordsDataset lists all of its data fields in order. TwoGroupsDataset has a
            // single data field. Any other standard dataset leaves sumFields null and ends in the
            // IllegalStateException below.
            if( dataset instanceof ForAllRecordsDataset )
            {
                ForAllRecordsDataset dS = (ForAllRecordsDataset)dataset;
                sumFields = new SummaryField[dS.getDataFieldsCount()];
                for( int i = 0; i < sumFields.length; i++ )
                {
                    sumFields[i] = dS.getDataField( i );
                }
            }
            else if( dataset instanceof TwoGroupsDataset )
            {
                sumFields = new SummaryField[]{ ( (TwoGroupsDataset)dataset ).getDataField() };
            }
        }
        else if( dataset instanceof GanttDataset )
        {
            GanttDataset dS = (GanttDataset)dataset;
            // The array is sized to its content: start and end always, with progress third only
            // when set. So there is never a trailing null slot for a missing progress field.
            if( dS.getProgressField() == null )
            {
                sumFields = new SummaryField[2];
            }
            else
            {
                sumFields = new SummaryField[3];
            }
            sumFields[0] = dS.getStartField();
            sumFields[1] = dS.getEndField();
            if( dS.getProgressField() != null )
            {
                sumFields[2] = dS.getProgressField();
            }
        }
        else if( dataset instanceof StockDataset )
        {
            StockDataset dS = (StockDataset)dataset;
            // Open and close are included only as a pair. If either is null, just low and high are
            // returned. For example, open set with close null gives length 2.
            if( dS.getOpenField() == null || dS.getCloseField() == null )
            {
                sumFields = new SummaryField[2];
                sumFields[0] = dS.getLowField();
                sumFields[1] = dS.getHighField();

            }
            else
            {
                sumFields = new SummaryField[4];
                sumFields[0] = dS.getLowField();
                sumFields[1] = dS.getHighField();
                sumFields[2] = dS.getOpenField();
                sumFields[3] = dS.getCloseField();
            }
        }
        else if( dataset instanceof XYDataset )
        {
            XYDataset dS = (XYDataset)dataset;
            // Size is listed last and only when set, giving length 2 or 3. X and Y may still be
            // null entries.
            if( dS.getSizeField() == null )
            {
                sumFields = new SummaryField[2];
                sumFields[0] = dS.getXField();
                sumFields[1] = dS.getYField();
            }
            else
            {
                sumFields = new SummaryField[3];
                sumFields[0] = dS.getXField();
                sumFields[1] = dS.getYField();
                sumFields[2] = dS.getSizeField();
            }
        }
        if( sumFields == null )
        {
            throw new IllegalStateException( "Get sums from dataset: unknown dataset." );
        }
        return sumFields;
    }

    /**
     * Returns the group count value of the dataset's type.
     * @param dataset the chart dataset.
     * @return 2, if the dataset is grouped;
     *         1, if the dataset is record based;
     *         0, for all other dataset types.
     */
    public static int getGroupCount( BaseDataset dataset )
    {
        // Grouped types count 2 whether they have one or two groups, and per-record types count 1.
        // A standard or stock dataset that is neither falls through to 0, while every Gantt
        // dataset returns at least 1.
        if( dataset instanceof StandardDataset )
        {
            if( dataset instanceof OneGroupDataset || dataset instanceof TwoGroupsDataset )
            {
                return 2;
            }
            if( dataset instanceof ForEachRecordDataset )
            {
                return 1;
            }
        }
        else if( dataset instanceof GanttDataset )
        {
            if( dataset instanceof GanttTwoGroupsDataset || dataset instanceof GanttOneGroupDataset )
            {
                return 2;
            }
            return 1;
        }
        else if( dataset instanceof StockDataset )
        {
            if( dataset instanceof StockOneGroupDataset )
            {
                return 2;
            }
            if( dataset instanceof StockForEachRecordDataset )
            {
                return 1;
            }
        }
        else if( dataset instanceof XYDataset )
        {
            // This check must precede the XYForEachRecordDataset one. XYOneGroupDataset extends
            // that class and would otherwise count as 1.
            if( dataset instanceof XYOneGroupDataset )
            {
                return 2;
            }
            if( dataset instanceof XYForEachRecordDataset )
            {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Load the sums from node and add it to the dataset.
     *
     * @param listSum list of reading sums
     * @param dataset the dataset, where the sums will be seted.
     * @param chart the <code>Chart</code> instance
     */
    static void loadSums( NodeList listSum, BaseDataset dataset, Chart2 chart )
    {
        // Every Sums element is passed on, not just the first one.
        for( int j = 0; j < listSum.getLength(); j++ )
        {
            if( listSum.item( j ) instanceof Element )
            {
                Element el = (Element)listSum.item( j );
                if( el.getNodeName().equals( "Sums" ) )
                {
                    DatasetSerializer.loadSums( el, dataset, chart );
                }
            }
        }
    }

    /**
     * Load the dataset from node.
     *
     * @param nodeDataset the node, where possible will be dataset.
     * @param chart the <code>Chart</code> instance.
     * @return the loaded dataset, extended <code>BaseDataset</code> abstract class;
     *         <code>null</code> if the node has no type.
     */
    public static BaseDataset loadDataset( Element nodeDataset, Chart2 chart )
    {
        BaseDataset dataset = null;
        // A missing attribute reads as an empty string, so a node without a type yields null.
        String datasetType = nodeDataset.getAttribute( "type" );
        if( datasetType.length() > 0 )
        {
            dataset = DatasetUtils.createDataset( datasetType, chart );
            // All child nodes are handed over so the dataset picks out its own Sums and Groups
            // elements.
            NodeList listSum = nodeDataset.getChildNodes();
            ( (AbstractDataset)dataset ).loadSummaryFields( listSum );
        }
        return dataset;
    }

    /**
     * Save the dataset's properties to XML.
     *
     * @param dataset the dataset which properties used for saving.
     * @param out PrintWriter for des file
     * @param topSpaces count of spaces.
     */
    public static void saveDataset( BaseDataset dataset, PrintWriter out, int topSpaces )
    {
        ( (AbstractDataset)dataset ).saveProperties( out, topSpaces );
    }
}

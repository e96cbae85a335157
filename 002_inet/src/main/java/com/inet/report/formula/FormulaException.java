package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

/**
 * This is the central Exception class for all Exception which shall contain a usable error message. Additionally there
 * will be methods to give you information about the position of the error. You also can retrieve the name of the
 * formula the error was generated in.
 *
 */
public class FormulaException extends ReportException
{

    /**
     * Null when no position is known; every position getter then returns -1.
     */
    private TextBorderElement position;

    private String causingFormulaName; /// Name of the formula the exception was related

    private int causingFormulaKind; /// 0 for a formula field, 1 for a function

    /**
     * minimal constructor for a message ID.
     * 
     * @param msg the string representation of the message to show
     * @param messageId The message id to locate the exception
     */
    protected FormulaException( String msg, int messageId )
    {
        super( msg, messageId );
    }

    /**
     * Constructor that takes a message and also additional information in a TextBorderElement
     * 
     * @param msg      the exception message
     * @param messageId The message id to locate the exception
     * @param pos the position of the error
     */
    public FormulaException( String msg, int messageId, TextBorderElement pos )
    {
        super( msg, messageId );
        this.position = pos;//position-information
    }

    /**
     * Constructor that takes another exception and also additional information in a TextBorderElement.
     * 
     * @param ex the reportException to copy the properties of
     * @param pos the position of the error
     */
    public FormulaException( ReportException ex, TextBorderElement pos )
    {
        // The message and error code are copied, and the original exception is kept as the cause.
        super( ex.getMessage(), ex.getErrorCode() );
        super.initCause( ex );
        this.position = pos;
    }

    /**
     * Static Constructor for a message ID and also additional information in a TextBorderElement
     * 
     * @param idAsString the string representation of the message id
     * @param pos the position of the error
     * @param msgParameter Variable list of parameters that need to be applied to the resource content
     * @return the instance of a FormulaException with valid exception message
     */
    public static FormulaException create( ReportErrorCode idAsString, TextBorderElement pos, Object... msgParameter )
    {
        String msgStringID = idAsString.name();
        int errorCode = idAsString.getErrorCodeNumber();

        // The message is looked up by the enum constant's name and filled with the given
        // parameters.
        String newMsg = Msg.getMsg( msgStringID, msgParameter );
        FormulaException result = new FormulaException( newMsg, errorCode );
        result.position = pos;

        return result;
    }

    /**
     * Return the line of the error position
     * 
     * @return the line number for the error position
     */
    public int getRow()
    {
        if( position != null )
        {
            return position.getLine();
        }
        return -1;
    }

    /**
     * Return the column of the error position
     * 
     * @return the column number for the error position
     */
    public int getColumn()
    {
        if( position != null )
        {
            return position.getColumn();
        }
        return -1;
    }

    /**
     * Return the line of the error end position
     * 
     * @return the line number for the error end position
     */
    public int getEndRow()
    {
        if( position != null )
        {
            return position.getEndLine();
        }
        return -1;
    }

    /**
     * Return the column of the error end position
     * 
     * @return the column number for the error end position
     */
    public int getEndColumn()
    {
        if( position != null )
        {
            return position.getEndColumn();
        }
        return -1;
    }

    /**
     * Return the start index of the error selection within the formula
     * 
     * @return The formula start index
     */
    public int getStartIndex()
    {
        if( position != null )
        {
            return position.getStartIndex();
        }
        return -1;
    }

    /**
     * Return the number of characters that makes out the selection of the error within the formula
     * 
     * @return The formula selection length
     */
    public int getLength()
    {
        if( position != null )
        {
            return position.getLength();
        }
        return -1;
    }

    /**
     * Configure with which message to read the complete and desired message.
     * 
     * @see java.lang.Exception#getMessage()
     * @return the error message with name of the formula the error was found.
     */
    @Override
    public String getMessage()
    {
        // Without a formula name, the plain message is returned and the position is not added.
        if( causingFormulaName != null )
        {
            StringBuilder msg = new StringBuilder();
            // Kind 0 selects the formula wording and any other value the function wording.
            msg.append( Msg.getMsg( causingFormulaKind == 0 ? "InFormula" : "InFunction", //$NON-NLS-1$ //$NON-NLS-2$
                    super.getMessage(), causingFormulaName ) );
            if( position != null )
            {
                msg.append( ", " ); //$NON-NLS-1$
                // Stored positions are zero-based and shown one-based. Example: line 0, column 4
                // is shown as 1, 5.
                msg.append( Msg.getMsg( "FormulaError.Position", //$NON-NLS-1$
                        Integer.valueOf( position.getLine() + 1 ), Integer.valueOf( position.getColumn() + 1 ) ) );
            }
            
            return msg.toString();
        }
        else
        {
            return super.getMessage();
        }
    }

    /**
     * Set the FormulaField (by object) that contains the error
     * 
     * @param formulaRenderItem the name of the formula the error was located.
     */
    public void setFormulaField( RenderItem formulaRenderItem )
    {
        // A null render item leaves the name and kind unchanged.
        if (formulaRenderItem != null) {
            this.setFormulaField( formulaRenderItem.getFormulaData() );
        }
    }

    /**
     * Set the FormulaField (by object) that contains the error
     * 
     * @param formulaField the name of the formula the error was located.
     */
    public void setFormulaField( IFormulaData formulaField )
    {
        // A missing name leaves the previous name and kind unchanged.
        if( formulaField == null || formulaField.getName() == null )
        {
            return;
        }
        this.causingFormulaName = formulaField.getName();
        // Anything that is not a FormulaField counts as a function.
        this.causingFormulaKind = formulaField instanceof FormulaField ? 0 : 1;
    }

    /**
     * Set the name of the FormulaField that contains the error
     *
     * @param formulaName the name of the formula the error was located.
     */
    public void setFormulaName( String formulaName )
    {
        // Only the first name is kept; later calls do nothing once a name is set, while
        // setFormulaField always overwrites it.
        if( this.causingFormulaName == null )
        {
            this.causingFormulaName = formulaName;
        }
    }

    /**
     * Set the position of the error within the formula.
     * 
     * @param element the position of the error
     */
    public void setPosition( TextBorderElement element )
    {
        // The hook runs before the field changes, so a subclass still sees the old position
        // through getPosition.
        onPositionChanging();
        this.position = element;
    }

    /**
     * The position of the error within the formula. 
     * @return the current position
     */
    public TextBorderElement getPosition()
    {
        return position;
    }

    /**
     * Subclasses can extend this method to perform actions when the position is set
     */
    protected void onPositionChanging()
    {
    }

    /**
     * The name of the formula field that caused the exceptions or <code>null</code>
     * @return the name of the field or <code>null</code>
     */
    public String getCausingFormulaName()
    {
        return causingFormulaName;
    }

}

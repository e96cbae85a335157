package com.inet.report.encode.html;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlEditorKit;
import com.inet.html.InetHtmlFactory;
import com.inet.html.views.HtmlRootView;
import com.inet.report.PictureProperties;
import com.inet.report.encode.Decoder2;
import com.inet.report.util.UnitUtils;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.JEditorPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Decoder that renders HTML content, possibly over multiple pages.
 */
public class HTMLDecoder extends Decoder2 {

	/**
	 * The parsed HTML document.
	 */
	private transient InetHtmlDocument document;

	/**
	 * The editor pane to display {@link #document}
	 */
	private transient JEditorPane editorPane;

	/**
	 * The painter factory used for the editor pane to get some detail on the print process.
	 */
	private transient BreakTrackingPainterFactory painterFactory;

	/**
	 * The view factory to get some more methods in the views
	 */
	private transient InetHtmlFactory viewFactory;

	/**
	 * <code>true</code> if there are no more pages to draw.
	 */
	private transient boolean finished;

	/**
	 * The rendered component may be higher then the defined height. Store the offset to draw to the next part.
	 */
	private transient int pageOffset = 0;

	/**
	 * Store the width with preferred size to know our parents size.
	 */
	private transient float layoutWidth;

	/**
	 * Create the parsed {@link #document} form {@link #getBuffer()}.
	 */
	private void parseDocument() {
		document = new InetHtmlDocument();
		try {
			try {
				document.parse( new InputStreamReader( new ByteArrayInputStream( getBuffer() ), StandardCharsets.ISO_8859_1 ), 0 );
			} catch( ChangedCharSetException e ) {
				document.getDocumentProperties().put( "IgnoreCharsetDirective", Boolean.TRUE );
				String encoding = InetHtmlDocument.getEncoding( e );
				document.parse( new InputStreamReader( new ByteArrayInputStream( getBuffer() ), encoding ), 0 );
			}
		} catch( Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * Create all objects waiting for configured data
	 */
	private void ensureEditorPane() {
		if( document == null ) {
			parseDocument();
			editorPane = null;
		}
		if( editorPane != null ) {
			return;
		}

		painterFactory = new BreakTrackingPainterFactory();
		viewFactory = new InetHtmlFactory( painterFactory, new InetHtmlFactory.DefaultFontFactory() ) {
			@Override
			public View create( Element elem ) {
				View view = super.create( elem );
				if( view instanceof HtmlRootView ) {
					// use fractional layout for the root view
					((HtmlRootView)view).setFraction( true );
				}
				return view;
			}

		};
		InetHtmlEditorKit editorKit = new InetHtmlEditorKit() {
			@Override
			public ViewFactory getViewFactory() {
				return viewFactory;
			}

			@Override
			public InetHtmlDocument createDefaultDocument() {
				InetHtmlDocument document = super.createDefaultDocument();
				document.setAsynchronousLoadPriority( -1 );
				document.setDocumentProperty( InetHtmlDocument.PROPERTY_MEDIA, "print" );
				return document;
			}
		};
		editorPane = new JEditorPane();
		editorPane.setEditorKit( editorKit );
		editorPane.setDocument( document );
		editorPane.setOpaque( false );
		editorPane.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public void reset() {
		pageOffset = 0;
		finished = false;
		editorPane = null; // reset the editor pane
	}

	@Override
	public Point draw( Graphics2D g, PictureProperties blob, int maxWidth, int maxHeight ) {
		ensureEditorPane();

		int blobWidthPx = (int)UnitUtils.twipsToPixels( blob.getWidth() );
		View rootView = editorPane.getUI().getRootView( editorPane );
		rootView.setSize( blobWidthPx, 1 ); // The size for preferred height
		int heightPx = (int)rootView.getPreferredSpan( View.Y_AXIS ); // Get the preferred height
		int widthPx = (int)rootView.getPreferredSpan( View.X_AXIS ); // Get the preferred width
		Point2D.Double scaling = getScaling( blob, UnitUtils.pixelToTwips( widthPx ), UnitUtils.pixelToTwips( heightPx ) );

		// scale the needed height
		int remainingHeight = (int)Math.ceil( UnitUtils.pixelToTwips( (heightPx - pageOffset) * scaling.y ) );
		// Get the calculated used height
		int usedHeight = getUsedHeight( blob, remainingHeight, maxHeight );
		int usedHeightPx = (int)Math.ceil( UnitUtils.twipsToPixels( usedHeight ) );

		// Get the calculated usedWidth
		int scaledWidth = (int)(UnitUtils.pixelToTwips( widthPx ) * scaling.x);
		int usedWidth = getUsedWidth( blob, scaledWidth, maxWidth );
		int usedWidthPx = (int)UnitUtils.twipsToPixels( usedWidth );

		// calculate the drawing position
		Point drawPosition = getDrawPosition( blob, scaledWidth, Math.min( usedHeight, remainingHeight ), maxWidth, maxHeight );
		int drawX = (int)UnitUtils.twipsToPixels( drawPosition.x );
		int drawY = (int)UnitUtils.twipsToPixels( drawPosition.y );

		// set the size of the pane before printing
		editorPane.setSize( widthPx, heightPx );

		// scale the offset
		// use graphics for handling of clipping
		Graphics2D graphics = (Graphics2D)g.create( drawX, drawY + (int)(-pageOffset * scaling.y), usedWidthPx - drawX, (int)(pageOffset * scaling.y + usedHeightPx) );
		graphics.transform( AffineTransform.getScaleInstance( scaling.x, scaling.y ) );
		graphics.setClip( 0, pageOffset, (int)((usedWidthPx - drawX) / scaling.x), (int)(usedHeightPx / scaling.y) );

		// now print it
		painterFactory.reset();
		editorPane.print( graphics );
		pageOffset = painterFactory.getMinBreakY();
		if( pageOffset == Integer.MAX_VALUE ) {
			// no break, check
			int clipMaxY = (int)graphics.getClipBounds().getMaxY();
			if( clipMaxY >= (int)rootView.getPreferredSpan( View.Y_AXIS ) ) {
				finished = true;
			} else {
				pageOffset = clipMaxY;
			}
		}

		graphics.dispose();
		return new Point( usedWidth, usedHeight );
	}

	@Override
	public int getHeight() {
		ensureEditorPane();
		View rootView = editorPane.getUI().getRootView( editorPane );
		rootView.setSize( layoutWidth, 1 ); // The size for preferred height
		return UnitUtils.pixelToTwips( rootView.getPreferredSpan( View.Y_AXIS ) );
	}

	@Override
	public int getWidth() {
		ensureEditorPane();
		View rootView = editorPane.getUI().getRootView( editorPane );
		rootView.setSize( 1, 1 ); // The size for preferred width
		layoutWidth = rootView.getPreferredSpan( View.X_AXIS ); // Get the preferred width
		return UnitUtils.pixelToTwips( layoutWidth );
	}

	@Override
	public boolean isMultiPage() {
		return true;
	}
}

package com.inet.report.event;

import com.inet.annotations.PublicApi;
import com.inet.report.Element;

import java.util.EventObject;

/**
 * A ClippingEvent is sent when a field's value is clipped. It carries the value before clipping and the
 * clipped result.
 *
 */
@PublicApi
public class ClippingEvent extends EventObject {

	private Element element;
	private Object valueBeforeClip;
	private String clippedResult;

	/**
	 * Creates a new ClippingEvent object.
	 * 
	 * @param source the field element invoking the event
	 * @param value The value before clipping
	 * @param valueAfter The value after the clipping process
	 */
	public ClippingEvent( Object source, Object value, String valueAfter ) {
		this( source );
		element = (Element)source;
		valueBeforeClip = value;
		clippedResult = valueAfter;
	}

	/**
	 * Creates a new ClippingEvent object without values.
	 * 
	 * @param source the field element invoking the event
	 */
	public ClippingEvent( Object source ) {
		super( source );
		element = (Element)source;
	}

	/**
	 * Returns the element invoking this event.
	 * 
	 * @return the element invoking this event
	 */
	public Element getElement() {
		return element;
	}

	/**
	 * Returns the field's value before clipping was taken apart.
	 * 
	 * @return the value of the field before clipping was taken apart
	 */
	public Object getValueBeforeClip() {
		return valueBeforeClip;
	}

	/**
	 * Returns the result of the clipping process.
	 * 
	 * @return the result of the clipping process, or <code>null</code> if it was not set
	 */
	public String getClippedResult() {
		return clippedResult;
	}

}

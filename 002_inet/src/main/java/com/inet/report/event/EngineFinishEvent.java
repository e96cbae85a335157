package com.inet.report.event;

import com.inet.annotations.PublicApi;
import com.inet.report.Engine;

import java.net.URL;

/**
 * This event is send if the Engine has finished.
 *
 */
@PublicApi
public class EngineFinishEvent {

	private final Engine engine;
	private final URL url;
	private final long executionTime;

	/**
	 * Creates a new EngineFinishEvent.
	 * 
	 * @param engine The {@link Engine} that has finished.
	 * @param url The URL of this event.
	 * @param executionTime The time the processing has spent.
	 */
	public EngineFinishEvent( Engine engine, URL url, long executionTime ) {
		this.engine = engine;
		this.url = url;
		this.executionTime = executionTime;
	}

	/**
	 * Returns the value of the field <code>engine</code>.
	 * 
	 * @return the value of the field <code>engine</code>
	 */
	public Engine getEngine() {
		return engine;
	}

	/**
	 * Returns the value of the field <code>url</code>.
	 * 
	 * @return the value of the field <code>url</code>
	 */
	public URL getUrl() {
		return url;
	}

	/**
	 * Returns the value of the field <code>executionTime</code>.
	 * 
	 * @return the value of the field <code>executionTime</code>
	 */
	public long getExecutionTime() {
		return executionTime;
	}
}

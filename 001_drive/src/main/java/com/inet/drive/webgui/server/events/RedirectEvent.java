package com.inet.drive.webgui.server.events;

import com.inet.annotations.JsonData;

/**
 * Event for redirection to a new url
 *
 */
@JsonData
public class RedirectEvent {

    /**
     * Both values are set once in the constructor; the class has no getters.
     */
    private String redirectTo;

    private String message;

    /**
     * @param redirectTo the location
     * @param message the message to show
     */
    public RedirectEvent( String redirectTo, String message ) {
        this.redirectTo = redirectTo;
        this.message = message;
    }
}

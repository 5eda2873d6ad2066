// Stand-in for the Autobahn|Android WebSocket library (de.tavendo.autobahn): the error connect() throws.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}

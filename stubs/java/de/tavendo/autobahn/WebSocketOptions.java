// Stand-in for the Autobahn|Android WebSocket library (de.tavendo.autobahn): connection options.
// The project only passes the defaults, so nothing is configurable here.
package de.tavendo.autobahn;

public class WebSocketOptions {

    public WebSocketOptions() {
    }
}

package info.quavilor.standin;

import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The event socket at /v1/events: live queries over the store's changes.
 */
class EventsEndpoint {

    static void install(ServletContextHandler context, StandInServer server) throws Exception {
    }
}

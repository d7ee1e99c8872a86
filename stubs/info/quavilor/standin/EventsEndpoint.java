// STAND-IN: part of the in-memory stand-in for the backend server (see StandInServer), not the real server.
package info.quavilor.standin;

import com.google.gson.JsonArray;

import info.quavilor.events.pubsub.MatchType;
import info.quavilor.events.pubsub.ObjectUpdate;
import info.quavilor.events.pubsub.StreamingQuery;
import info.quavilor.events.websocket.messages.MatchMessage;
import info.quavilor.events.websocket.messages.QueryMessage;
import info.quavilor.predefined.QuavilorObject;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpointConfig;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * The event socket at /v1/events: live queries over the store's changes, one endpoint per
 * session. A refused token closes the session.
 */
class EventsEndpoint extends Endpoint {

    private final StandInServer server;
    private final List<Consumer<Store.Change>> listeners = new CopyOnWriteArrayList<>();
    private Session session;

    private EventsEndpoint(StandInServer server) {
        this.server = server;
    }

    static void install(ServletContextHandler context, StandInServer server) throws Exception {
        WebSocketServerContainerInitializer.configure(context, (servletContext, container) ->
                container.addEndpoint(ServerEndpointConfig.Builder.create(EventsEndpoint.class, "/events")
                        .configurator(new ServerEndpointConfig.Configurator() {
                            @Override
                            public <T> T getEndpointInstance(Class<T> type) {
                                return type.cast(new EventsEndpoint(server));
                            }
                        }).build()));
    }

    @Override
    public void onOpen(Session session, EndpointConfig config) {
        this.session = session;
        session.addMessageHandler(new MessageHandler.Whole<String>() {
            @Override
            public void onMessage(String text) {
                try {
                    register(server.converter.fromJson(text, QueryMessage.class));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public void onClose(Session session, CloseReason reason) {
        server.store.listeners.removeAll(listeners);
    }

    /**
     * Follows the query: the current matches as one result with fromStart, then each change.
     */
    private synchronized void register(QueryMessage message) throws IOException {
        if (message.getToken() != null) {
            try {
                server.users.verify(message.getToken());
            } catch (RuntimeException e) {
                session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "Token refused."));
                return;
            }
        }
        StreamingQuery query = message.getQuery();
        Predicate<QuavilorObject> matches = Store.matcher(query.getQuery());
        Consumer<Store.Change> listener = change -> changed(query, matches, change);
        listeners.add(listener);
        server.store.listeners.add(listener);
        if (message.isFromStart()) {
            JsonArray result = new JsonArray();
            server.store.all(query.getBucket()).stream()
                    .filter(matches)
                    .sorted(Store.order(message.getSort()))
                    .limit(message.getLimit() < 0 ? Long.MAX_VALUE : message.getLimit())
                    .forEach(o -> result.add(server.converter.toJsonTree(o)));
            send(new MatchMessage(query, LocalDateTime.now(), result));
        }
    }

    /**
     * Sends a change that matches the query before or after it: add when the object starts to
     * match, match when it still does, remove when it no longer does.
     */
    private synchronized void changed(StreamingQuery query, Predicate<QuavilorObject> matches, Store.Change change) {
        if (!change.object().getBucket().equals(query.getBucket())) {
            return;
        }
        boolean before = change.before != null && matches.test(change.before);
        boolean after = change.after != null && matches.test(change.after);
        if (before || after) {
            MatchType type = !before ? MatchType.add : after ? MatchType.match : MatchType.remove;
            ObjectUpdate update = new ObjectUpdate(change.operation, server.converter.toJson(change.object()));
            send(new MatchMessage(query, LocalDateTime.now(), new MatchMessage.Match(type, update)));
        }
    }

    /**
     * Sends the message; a closing session drops it rather than fail the write behind it.
     */
    private void send(MatchMessage message) {
        try {
            if (session.isOpen()) {
                session.getBasicRemote().sendText(server.converter.toJson(message));
            }
        } catch (IOException e) {
            server.store.listeners.removeAll(listeners);
        }
    }
}

/*
 * Keeps one WebSocket session to a server URL, sends streaming query registrations over it and
 * turns incoming match messages into MatchEvent objects for a single replaceable handler. The
 * constructor sets the converter service on the Serializer from getInstance and connects at once
 * through reset. Registrations go out as QueryMessage instances through the endpoint's encoder.
 * The inner ClientSocket decodes replies as MatchMessage and passes them to whatever handler is
 * set when each message arrives. Because reset also installs a no-op handler, a handler has to be
 * set again after each reset.
 */
package info.quavilor.client;

import com.google.gson.JsonElement;

import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.events.pubsub.MatchType;
import info.quavilor.events.pubsub.ObjectUpdate;
import info.quavilor.events.pubsub.Operation;
import info.quavilor.events.pubsub.StreamingQuery;
import info.quavilor.events.websocket.messages.MatchMessage;
import info.quavilor.events.websocket.messages.MatchMessageDecoder;
import info.quavilor.events.websocket.messages.QueryMessage;
import info.quavilor.events.websocket.messages.QueryMessageEncoder;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.conversion.Serializer;

import java.io.IOException;
import java.net.URI;
import java.time.LocalDateTime;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.EncodeException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventClient {

    /**
     * Thirty minutes in milliseconds (1000 * 60 * 30 = 1,800,000), applied to each new session as
     * its maximum idle time.
     */
    private final int IDLE_TIMEOUT = 1000*60*30;

    private static final Logger LOG = LoggerFactory.getLogger(EventClient.class);

    private final WebSocketContainer container;
    private final String url;
    private Session session;

    private final Serializer serializer = Serializer.getInstance();
    /**
     * ClientSocket reads this on every message, so setHandler takes effect for the next message
     * received.
     */
    private MatchHandler handler;

    public EventClient(String url, ConverterService converterService) {
        this.serializer.setConverterService(converterService);
        this.url = url;
        this.container = ContainerProvider.getWebSocketContainer();
        this.reset();
    }


    /**
     * Closes an open previous session before connecting a new socket. If connecting fails, the
     * error is rethrown unchecked and the field still holds the old, already closed session.
     */
    public void reset() {
        ClientSocket socket = new ClientSocket();
        // Until setHandler is called, incoming events are discarded.
        this.setHandler((event) -> {});
        try {
            if (session != null && session.isOpen())
                session.close();
            session = container.connectToServer(socket, URI.create(this.url));
            session.setMaxIdleTimeout(IDLE_TIMEOUT);
        } catch (DeploymentException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setHandler(MatchHandler handler) {
        this.handler = handler;
    }

    public void close() {
        try {
            session.close();
        } catch (IOException e) {
            // Close failures are logged at debug level only and not rethrown.
            LOG.debug("IOException by closing socket: {}", e.getMessage());
        }
    }

    public void add(StreamingQuery query) {
        this.add(query, false);
    }

    public void add(StreamingQuery query, boolean fromStart) {
        this.add(query, fromStart, -1, null, null);
    }

    public void add(StreamingQuery query, boolean fromStart, UserInfo userInfo) {
        this.add(query, fromStart, -1, null, userInfo);
    }

    /**
     * A token is sent only for a signed user; a null or unsigned user registers without one. The
     * shorter overloads pass limit -1 and a null sort.
     */
    public void add(StreamingQuery query, boolean fromStart, int limit, String sort, UserInfo userInfo) {
        String token = null;
        if (userInfo != null && userInfo.isSigned())
            token = userInfo.asSigned().getToken();
        QueryMessage message = new QueryMessage(query, true, fromStart, limit, sort, token);
        if (LOG.isDebugEnabled())
            LOG.debug("Register: {}", message.toJson());
        try {
            // The basic remote sends synchronously, with QueryMessageEncoder turning the message
            // into text. Send or encode failures become unchecked exceptions.
            session.getBasicRemote().sendObject(message);
        } catch (IOException | EncodeException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isOpen() {
        return session.isOpen();
    }

    /**
     * Carries one matched object together with its query, operation, match type and date. toString
     * needs a non-null object with a ref.
     */
    public static class MatchEvent {

        private StreamingQuery query;
        private OObject object;
        private Operation operation;
        private MatchType type;
        private LocalDateTime date;

        public MatchEvent(StreamingQuery query, OObject object, Operation operation, MatchType type, LocalDateTime date) {
            this.query = query;
            this.object = object;
            this.operation = operation;
            this.type = type;
            this.date = date;
        }

        public LocalDateTime getDate() {
            return date;
        }

        public MatchType getType() {
            return type;
        }

        public Operation getOperation() {
            return operation;
        }

        public OObject getObject() {
            return object;
        }

        public StreamingQuery getQuery() {
            return query;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName()+"("+object.getRef().getId().getAsString()+", "+type+", "+date+")";
        }
    }

    /**
     * Being an inner class, the socket reaches the outer serializer and handler. The annotation
     * wires MatchMessageDecoder for incoming messages and QueryMessageEncoder for the
     * registrations sent by add.
     */
    @ClientEndpoint(decoders = MatchMessageDecoder.class, encoders = QueryMessageEncoder.class)
    public class ClientSocket {

        @OnOpen
        public void onWebSocketConnect(Session session)
        {
            LOG.debug("Client Socket Opened");
        }

        @OnMessage
        public void onWebSocketText(MatchMessage message)
        {
            // A result message carries a batch of JSON objects, and each is reported as an insert
            // with match type match. Any other message carries a single update that supplies its
            // own operation and match type.
            if (message.isResult()) {
                for (JsonElement el : message.getResult()) {
                    OObject obj = serializer.fromJsonElement(OObject.class, el);
                    handler.consume(new MatchEvent(message.getQuery(), obj, Operation.insert, MatchType.match, message.getDate()));
                }
            } else {
                ObjectUpdate update = message.getMatch().getUpdate();
                OObject obj = serializer.fromJson(OObject.class, update.getObject());
                handler.consume(new MatchEvent(message.getQuery(), obj, update.getOperation(), message.getMatch().getMatchType(), message.getDate()));
            }
        }

        @OnClose
        public void onWebSocketClose(CloseReason reason)
        {
            LOG.debug("client socket closed: {}", reason);
        }

        @OnError
        public void onWebSocketError(Throwable cause)
        {
            // The error is only logged and printed; the session is neither reset nor closed here.
            LOG.debug("client socket closed with error: {}", cause.getMessage());
            cause.printStackTrace(System.err);
        }


    }

    /**
     * Receives one call per object: once for each element of a result batch, or once for an
     * update.
     */
    public interface MatchHandler  {
        public void consume(MatchEvent event);
    }

}

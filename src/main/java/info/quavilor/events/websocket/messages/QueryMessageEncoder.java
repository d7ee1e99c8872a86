/*
 * Turns each outgoing QueryMessage into a JSON text frame by calling its toJson. It keeps no
 * state, so init and destroy do nothing.
 */
package info.quavilor.events.websocket.messages;

import javax.websocket.EndpointConfig;
import javax.websocket.Encoder;

/**
 * Writes query messages as JSON text frames.
 */
public class QueryMessageEncoder implements Encoder.Text<QueryMessage> {

    @Override
    public String encode(QueryMessage message) {
        return message.toJson();
    }

    @Override
    public void init(EndpointConfig config) {
    }

    @Override
    public void destroy() {
    }
}

/*
 * Turns each JSON text frame from the event socket into a MatchMessage through the shared
 * Serializer. It accepts any non-null frame and keeps no state, so init and destroy do nothing.
 */
package info.quavilor.events.websocket.messages;

import info.quavilor.rest.conversion.Serializer;

import javax.websocket.EndpointConfig;
import javax.websocket.Decoder;

/**
 * Reads match messages from JSON text frames.
 */
public class MatchMessageDecoder implements Decoder.Text<MatchMessage> {

    @Override
    public MatchMessage decode(String text) {
        return Serializer.getInstance().fromJson(MatchMessage.class, text);
    }

    @Override
    public boolean willDecode(String text) {
        return text != null;
    }

    @Override
    public void init(EndpointConfig config) {
    }

    @Override
    public void destroy() {
    }
}

/*
 * Builds a RestException for a failed exchange by reading the error body as UTF-8 JSON and
 * choosing a subclass by its "error" name from a fixed table. The default message names the
 * method, path, status and reason, and a "message" field replaces it. EntityResponseListener and
 * RestRequest.sendStream both call handleError.
 */
package info.quavilor.rest.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.ObjectNotFound;
import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.common.error.SchemaNotCompatible;
import info.quavilor.common.error.TransactionAborted;
import info.quavilor.common.error.TransactionUnavailable;
import info.quavilor.rest.error.NotFound;
import info.quavilor.rest.error.RestException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;

/**
 * Turns an error response into an exception. The error body is {"error": name, "message": text};
 * a known name gives that class, anything else one for the status (404 gives NotFound).
 */
public class ResponseListener {

    /**
     * Map.of gives an immutable table; each entry maps an error name to the constructor that takes
     * the message, so a new known error needs only one entry here.
     */
    private static final Map<String, Function<String, RestException>> ERRORS = Map.of(
            "NotFound", NotFound::new,
            "ObjectNotFound", ObjectNotFound::new,
            "BucketNotFound", BucketNotFound::new,
            "ObjectOutOfDate", ObjectOutOfDate::new,
            "QueryNotSupported", QueryNotSupported::new,
            "SchemaNotCompatible", SchemaNotCompatible::new,
            "TransactionAborted", TransactionAborted::new,
            "TransactionUnavailable", TransactionUnavailable::new);

    public static RestException handleError(Request request, Response response, InputStream body) {
        String message = request.getMethod() + " " + request.getPath() + ": " + response.getStatus() + " " + response.getReason();
        String name = null;
        // Try-with-resources closes the body in every outcome; a null body is allowed and is
        // simply not closed.
        try (InputStream in = body) {
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only a body starting with "{" is parsed, so plain text or HTML keeps the default
            // message. Malformed JSON or a non-string field throws; the exception is swallowed
            // below and whatever was read before it is kept.
            if (text.startsWith("{")) {
                JsonObject error = JsonParser.parseString(text).getAsJsonObject();
                name = error.has("error") ? error.get("error").getAsString() : null;
                message = error.has("message") ? error.get("message").getAsString() : message;
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable body leaves the error to the status.
        }
        // Example: a 409 with {"error":"ObjectOutOfDate","message":"x"} gives
        // ObjectOutOfDate("x"). An unknown name gives NotFound for a 404 and, for a 500, a
        // RestException carrying 500.
        Function<String, RestException> error = name == null ? null : ERRORS.get(name);
        if (error != null) {
            return error.apply(message);
        }
        // A 404 maps to NotFound even when there is no body or no "error" name.
        return response.getStatus() == 404 ? new NotFound(message) : new RestException(response.getStatus(), message);
    }
}

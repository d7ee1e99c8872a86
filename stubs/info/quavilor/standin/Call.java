// STAND-IN: part of the in-memory stand-in for the backend server (see StandInServer), not the real server.
package info.quavilor.standin;

import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.Version;
import info.quavilor.rest.conversion.ConverterService;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One request to the stand-in: its method, its path below /v1 split at "/", its caller, and the
 * ways to answer it.
 */
class Call {

    final HttpServletRequest request;
    final HttpServletResponse response;
    final String method;
    final List<String> path;
    final ConverterService converter;
    final long begin = System.nanoTime();
    UserInfo user = UserInfo.ANONYMOUS;
    private byte[] body;

    Call(HttpServletRequest request, HttpServletResponse response, ConverterService converter) {
        this.request = request;
        this.response = response;
        this.method = request.getMethod();
        String info = request.getPathInfo() == null ? "" : request.getPathInfo();
        this.path = Arrays.asList(info.replaceFirst("^/", "").split("/"));
        this.converter = converter;
    }

    /**
     * Whether the call has this method and its path has these segments; null matches any one.
     */
    boolean is(String method, String... segments) {
        if (!this.method.equals(method) || path.size() != segments.length) {
            return false;
        }
        for (int i = 0; i < segments.length; i++) {
            if (segments[i] != null && !segments[i].equals(path.get(i))) {
                return false;
            }
        }
        return true;
    }

    String segment(int i) {
        return path.get(i);
    }

    String header(String name) {
        return request.getHeader(name);
    }

    String param(String name) {
        return request.getParameter(name);
    }

    byte[] bytes() throws IOException {
        if (body == null) {
            body = request.getInputStream().readAllBytes();
        }
        return body;
    }

    String text() throws IOException {
        return new String(bytes(), StandardCharsets.UTF_8);
    }

    <T> T entity(Type type) throws IOException {
        return converter.fromBody(text(), type);
    }

    /**
     * Fails with ObjectOutOfDate when an If-Match header names another version than the current
     * one (a missing object has none).
     */
    void checkIfMatch(Version current) {
        String ifMatch = header("If-Match");
        if (ifMatch != null && !ifMatch.trim().equals("*") && (current == null || !Version.parse(ifMatch).equals(current))) {
            throw Failure.outOfDate("The object is at version " + current + ", not " + ifMatch + ".");
        }
    }

    /**
     * True, with a 304 and the ETag sent, when an If-None-Match header names the current version.
     */
    boolean notModified(Version current) {
        String ifNoneMatch = header("If-None-Match");
        if (ifNoneMatch != null) {
            for (String version : ifNoneMatch.split(",")) {
                if (Version.parse(version).equals(current)) {
                    response.setHeader("ETag", current.getAsHeader());
                    response.setStatus(304);
                    return true;
                }
            }
        }
        return false;
    }

    void send(int status, Object entity) throws IOException {
        if (entity == null) {
            response.setStatus(status == 200 ? 204 : status);
            return;
        }
        boolean text = entity instanceof String;
        sendBytes(status, text ? "text/plain" : "application/json",
                (text ? (String) entity : converter.toJson(entity)).getBytes(StandardCharsets.UTF_8));
    }

    void sendBytes(int status, String contentType, byte[] bytes) throws IOException {
        response.setStatus(status);
        response.setContentType(contentType);
        response.setContentLength(bytes.length);
        response.getOutputStream().write(bytes);
    }
}

package info.quavilor.standin;

/*
 * STAND-IN: a small in-memory stand-in for the backend server that the client library talks to,
 * for tests, the example and trying the library out. It is not the real server: it keeps
 * everything in memory, serves the REST API below /v1 and the event socket at /v1/events, and
 * prints one line for what it would hand to an outside service (a push to a device, a reset of
 * rate limiting). Start it with a port: StandInServer <port>.
 */

import info.quavilor.rest.client.RestClient;
import info.quavilor.rest.conversion.ConverterService;

import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class StandInServer {

    /**
     * Answers a call it serves and returns true, or returns false to leave it to the next.
     */
    interface Handler {
        boolean handle(Call call) throws Exception;
    }

    final ConverterService converter = new ConverterService();
    final Store store = new Store();
    /**
     * The max-age, in seconds, that object and query answers carry.
     */
    volatile int maxAge = 60;
    /**
     * Whether a query that names no eager answers full objects (else refs).
     */
    volatile boolean eagerQueries = true;

    final UsersHandler users = new UsersHandler(this);
    final SchemaHandler schema = new SchemaHandler(this);
    final ReplicationHandler replication = new ReplicationHandler(this);
    private final List<Handler> handlers = List.of(users, new PushHandler(this), new QueriesHandler(this),
            new TransactionsHandler(this), new ObjectsHandler(this), schema, new FilesHandler(this),
            new AdminHandler(this), replication);
    private Server server;

    public static void main(String[] args) throws Exception {
        StandInServer standIn = new StandInServer();
        int port = standIn.start(Integer.parseInt(args[0]));
        System.out.println("Stand-in server listening on http://localhost:" + port + "/v1");
        standIn.server.join();
    }

    /**
     * Starts on the port (0 for a free one) of this machine's loopback address and returns it.
     */
    public int start(int port) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        connector.getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration()
                .setRequestHeaderSize(RestClient.REQUEST_BUFFER_SIZE);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/v1");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) {
                serve(new Call(request, response, converter));
            }
        }), "/*");
        EventsEndpoint.install(context, this);
        server.setHandler(context);
        server.start();
        return connector.getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public void setMaxAge(int seconds) {
        maxAge = seconds;
    }

    public void setEagerQueries(boolean eager) {
        eagerQueries = eager;
    }

    private void serve(Call call) {
        try {
            call.user = users.authenticate(call);
            for (Handler handler : handlers) {
                if (handler.handle(call)) {
                    return;
                }
            }
            throw Failure.notFound("NotFound", "No resource at " + call.method + " /" + String.join("/", call.path) + ".");
        } catch (Failure failure) {
            error(call, failure.status, failure.name, failure.getMessage());
        } catch (Exception e) {
            error(call, 500, "InternalError", String.valueOf(e));
        }
    }

    private void error(Call call, int status, String name, String message) {
        try {
            call.response.reset();
            call.send(status, errorBody(name, message));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static com.google.gson.JsonObject errorBody(String name, String message) {
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("error", name);
        body.addProperty("message", message);
        return body;
    }

    /**
     * Cache-Control with the max-age, and an X-Timer with the handling time in milliseconds.
     */
    void cacheHeaders(Call call) {
        call.response.setHeader("Cache-Control", "public, max-age=" + maxAge);
        call.response.setHeader("X-Timer", "S" + System.currentTimeMillis() / 1000 + ",VS0,VE" + (System.nanoTime() - call.begin) / 1000000);
    }
}

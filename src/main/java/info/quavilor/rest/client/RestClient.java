package info.quavilor.rest.client;

import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.conversion.Serializer;

import java.net.URI;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * An HTTP client for one REST API: request paths are relative to its base URL, and entities are
 * converted with its converter service.
 */
public class RestClient extends HttpClient {

    /**
     * The request buffer holds the request line and headers: a URI of QuavilorClient's 4,000
     * characters, each URL-encoded as up to 9 bytes (a 3-byte UTF-8 character), and 4 KB more.
     */
    public static final int REQUEST_BUFFER_SIZE = 4000 * 9 + 4096;

    private final String baseURL;
    private ConverterService converterService = Serializer.getInstance().getConverterService();

    public RestClient(String baseURL, SslContextFactory sslContextFactory) {
        super(sslContextFactory);
        this.baseURL = baseURL;
        setRequestBufferSize(REQUEST_BUFFER_SIZE);
    }

    public void setConverterService(ConverterService converterService) {
        this.converterService = converterService;
    }

    public ConverterService getConverterService() {
        return converterService;
    }

    /**
     * A request for the path below the base URL, e.g. "/db/Foo".
     */
    @Override
    public RestRequest newRequest(String path) {
        return new RestRequest(this, URI.create(baseURL + path));
    }
}

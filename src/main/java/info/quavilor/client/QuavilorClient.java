/*
 * Gives typed, mostly blocking access over HTTP to a server's objects, buckets, queries,
 * transactions, users, code modules, indexes and configuration. Most operations build a
 * RestRequest from a path, attach the caller's credentials through addToken, send it, and then
 * either join the response or complete a per-message future from a listener. Object loads and
 * queries can first use an optional ClientCache. A Bloom filter judges staleness; it is pulled
 * from /replication on a schedule and also replaced by every beginTransactionAsync. Writes
 * invalidate cached paths, bulk message operations share one fair semaphore that caps in-flight
 * requests, and response headers feed hit/miss counters and latency and TTL consumers.
 */
package info.quavilor.client;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.gson.JsonObject;

import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.common.error.TransactionAborted;
import info.quavilor.common.error.TransactionUnavailable;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.CodeType;
import info.quavilor.common.typesystem.Message;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.ServiceStatus;
import info.quavilor.common.typesystem.SignedUserInfo;
import info.quavilor.common.typesystem.TransactionCommitInfo;
import info.quavilor.common.typesystem.UpdateOperation;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.UserLogin;
import info.quavilor.common.typesystem.UserNewPassword;
import info.quavilor.common.typesystem.UserRegister;
import info.quavilor.common.typesystem.UserResult;
import info.quavilor.common.typesystem.Version;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.pluggable.AdhocQuerys;
import info.quavilor.pluggable.Index;
import info.quavilor.pluggable.PartialUpdate;
import info.quavilor.pluggable.Transactions;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.OUser;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.predefined.DefaultSchema;
import info.quavilor.predefined.QuavilorHttpHeader;
import info.quavilor.predefined.QuavilorIndex;
import info.quavilor.rest.client.EntityContent;
import info.quavilor.rest.client.EntityResponse;
import info.quavilor.rest.client.EntityResponseListener;
import info.quavilor.rest.client.EntityResult;
import info.quavilor.rest.client.EntityStreamContent;
import info.quavilor.rest.client.EntityStreamResponse;
import info.quavilor.rest.client.RestClient;
import info.quavilor.rest.client.RestRequest;
import info.quavilor.rest.error.NotFound;
import info.quavilor.rest.service.EntityType;
import info.quavilor.util.QuavilorRegistry;
import info.quavilor.util.TokenGenerator;

import java.util.Collection;
import java.util.List;
import java.util.Spliterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import quavilor.bloomfilter.BloomFilter;

import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

/**
 * The registry base supplies the module and converter service that the constructor wires into the
 * schema and the REST client.
 */
public class QuavilorClient extends QuavilorRegistry implements ClientCrud, AdhocQuerys, Transactions, PartialUpdate, Index {
  /**
   * Serves both as the semaphore's permit count and as the REST client's per-destination queue
   * limit, so blocking on the semaphore keeps bulk sends within what the client will queue.
   */
  private static final int MAX_QUEUE_SIZE = 100000;
  /**
   * When the query text plus the request path is longer than this many characters, setQueryParam
   * sends the query as a POST body instead of the q parameter.
   */
  private static final int MAX_URI_SIZE = 4000;
  private final RestClient client;
  private final String baseURL;
  private final SchemaClient schema;
  /**
   * When true, addToken puts a per-path resource token in the BAT query parameter instead of an
   * Authorization header. Import, export and truncate pass true regardless of this field.
   */
  private final boolean useResourceToken;
  /**
   * Each tracker defaults to a no-op lambda, so the accept calls below work before any setter
   * runs.
   */
  private Consumer<Long> writeLatencyConsumer = val -> {
  };
  private Consumer<Long> readLatencyConsumer = val -> {
  };
  private Consumer<Long> queryLatencyConsumer = val -> {
  };
  private Consumer<Long> queuingLatencyConsumer = val -> {
  };
  /**
   * The TTL trackers receive the max-age seconds that extractTtl parses, split by object or query
   * response.
   */
  private Consumer<Long> objectTtlConsumer = val -> {
  };
  private Consumer<Long> queryTtlConsumer = val -> {
  };
  /**
   * Receives nanoseconds derived from the X-Timer response header in trackTimer.
   */
  private Consumer<Long> fastlyLatencyConsumer = val -> {
  };

  /**
   * Fair, so blocked callers get permits in arrival order. Bulk load, revalidate, insert, update
   * and delete acquire one permit per message before sending and release it first thing in
   * onComplete, on success and on failure alike. The acquire is uninterruptible, so a producer
   * thread stalls once 100000 requests are outstanding.
   */
  private final Semaphore semaphore = new Semaphore(MAX_QUEUE_SIZE, true);
  /**
   * Taken with tryLock, so a scheduled refresh and a manual refreshBloomFilter call never overlap;
   * the second one simply returns.
   */
  private final ReentrantLock refreshingLock = new ReentrantLock();
  /**
   * Null until enableCaching and again after disableCaching; every use is guarded by doCache or a
   * null check.
   */
  private ClientCache cache;
  /**
   * Null means no staleness information: isUseBloomFilter and both isStale overloads then return
   * false.
   */
  private BloomFilter<String> bloomFilter = null;
  private ScheduledExecutorService refresher;
  private boolean doCache = false;
  /**
   * Created on the first connectToEventStream call and reused afterwards.
   */
  private EventClient eventClient;

  /**
   * Counters are registered by name here, so they are visible through getMetricRegistry. Several
   * of them are also handed to the ClientCache, which increments them itself.
   */
  private MetricRegistry metrics = new MetricRegistry();
  private Counter objectHits = metrics.counter("cache-hits");
  private Counter objectMisses = metrics.counter("cache-misses");
  private Counter objectMissesBF = metrics.counter("cache-misses-bf");
  private Counter objectHitsCDN = metrics.counter("cache-hits-cdn");
  private Counter objectMissesCDN = metrics.counter("cache-misses-cdn");
  private Counter queryHits = metrics.counter("query-cache-hits");
  private Counter queryObjectHits = metrics.counter("query-object-cache-hits");
  private Counter queryMisses = metrics.counter("query-cache-misses");
  private Counter queryObjectMisses = metrics.counter("query-object-cache-misses");
  private Counter queryMissesBF = metrics.counter("query-cache-misses-bf");
  private Counter queryHitsCDN = metrics.counter("query-cache-hits-cdn");
  private Counter queryMissesCDN = metrics.counter("query-cache-misses-cdn");
  /**
   * Count server query responses by shape: full objects versus bare refs that still need loading.
   */
  private Counter queriesAsObjects = metrics.counter("queries-objects");
  private Counter queriesAsIds = metrics.counter("queries-ids");


  public QuavilorClient(String baseURL) {
    this(baseURL, false);
  }

  /**
   * Builds its own RestClient for baseURL. The main constructor starts it if it is not yet
   * running.
   */
  public QuavilorClient(String baseURL, boolean useResourceToken) {
    this(baseURL, new RestClient(baseURL, null), useResourceToken);
  }

  public QuavilorClient(String baseURL, RestClient restClient, boolean useResourceToken) {
    this.baseURL = baseURL;
    this.useResourceToken = useResourceToken;
    // The Schema binding must exist before moduleInstance(Schema.class) is called below, where the
    // result is cast to DefaultSchema.
    getModule().bind(Schema.class, DefaultSchema.class);

    this.client = restClient;
    // Set before any request is sent, so entities are encoded and decoded with this registry's
    // converters.
    client.setConverterService(getConverterService());
    // Raises the client's per-destination queue limit to match the semaphore's permit count.
    client.setMaxRequestsQueuedPerDestination(MAX_QUEUE_SIZE);
    // A RestClient that is already started is reused as is. A failure while starting is rethrown
    // unchecked, and construction is abandoned.
    if (!client.isStarted()) {
      try {
        client.start();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    // The schema client shares the same RestClient and the DefaultSchema instance bound above.
    schema = new SchemaClient(client, (DefaultSchema) getModule().moduleInstance(Schema.class));
  }


  public QuavilorClient(String baseURL, RestClient restClient) {
    this(baseURL, restClient, false);
  }

  /**
   * Enables the caching of queries and objects.
   * The bloom filter is pulled from the server periodically in the given refresh interval.
   *
   * @param refreshInterval milliseconds between two bloom filter refreshes
   * @param maxCacheSize maximum size of the client cache
   */
  public void enableCaching(long refreshInterval, int maxCacheSize) {
    // The first refresh runs after one full interval. Until then the Bloom filter is null and
    // isStale returns false. A refresher of an earlier call is stopped. A failed refresh keeps the
    // current filter, and the next interval tries again.
    if (refresher != null) {
      refresher.shutdownNow();
    }
    refresher = Executors.newSingleThreadScheduledExecutor();
    refresher.scheduleAtFixedRate(() -> {
      try {
        refreshBloomFilter();
      } catch (RuntimeException e) {
        // Thrown out of the task, it would cancel every later refresh.
      }
    }, refreshInterval, refreshInterval, TimeUnit.MILLISECONDS);
    // The cache captures the current read and query latency consumers and the counters. Later
    // setReadLatencyTracker and setQueryLatencyTracker calls forward new consumers to it, and
    // setBloomFilter hands it each refreshed filter. A second enableCaching call replaces the
    // cache, so earlier cached entries are dropped.
    cache = new ClientCache(maxCacheSize, readLatencyConsumer, queryLatencyConsumer, objectHits, objectMisses, queryHits, queryMisses, objectMissesBF, queryMissesBF, queryObjectHits, queryObjectMisses);
    // From here on, loadAll, query and the write paths read from and invalidate the cache.
    doCache = true;
  }

  /**
   * Disables any caching
   */
  public void disableCaching() {
    // Stopping the refresher first keeps a scheduled refresh from installing a new filter after it
    // is cleared below. The refresher reference itself is kept, and enableCaching shuts it down
    // again harmlessly.
    if (refresher != null) {
      refresher.shutdownNow();
    }
    if (cache != null) {
      // The cache is emptied before it is dropped, so any code still holding it through getCache
      // sees no stale entries.
      cache.invalidateAll();
      cache = null;
    }
    doCache = false;
    // With the filter cleared, isStale answers false until a transaction or a new enableCaching
    // refresh supplies one.
    bloomFilter = null;
  }

  public String getBaseURL() {
    return baseURL;
  }

  public EventClient connectToEventStream() {
    if (eventClient == null) {
      String wsURL = baseURL.replaceFirst("^http", "ws") + "/events";
      eventClient = new EventClient(wsURL, getConverterService());
    } else {
      // Later calls reset the existing event client instead of opening a new one. The URL is not
      // recomputed.
      eventClient.reset();
    }

    return eventClient;
  }

  /**
   * A new FileClient is built on every call, but each one shares this instance's RestClient.
   */
  public FileClient getFileClient() {
    return new FileClient(getClient());
  }

  public PushNotificationClient getPushNotificationClient() {
    return new PushNotificationClient(getClient());
  }

  public RestClient getClient() {
    return client;
  }

  public boolean isUseBloomFilter() {
    return bloomFilter != null;
  }

  public BloomFilter<String> getBloomFilter() {
    return bloomFilter;
  }

  /**
   * Forwards the same filter to the cache when one exists, so cache lookups and isStale decide
   * staleness from one filter. It is called by refreshBloomFilter and beginTransactionAsync.
   */
  protected void setBloomFilter(BloomFilter<String> bloomFilter) {
    this.bloomFilter = bloomFilter;
    if (cache != null) {
      cache.setBloomFilter(bloomFilter);
    }
  }

  public void setWriteLatencyTracker(Consumer<Long> writeLatencyConsumer) {
    this.writeLatencyConsumer = writeLatencyConsumer;
  }

  /**
   * Also pushed into an existing cache, which measures object read latency itself.
   */
  public void setReadLatencyTracker(Consumer<Long> readLatencyConsumer) {
    this.readLatencyConsumer = readLatencyConsumer;
    if (cache != null) {
      cache.setObjectLatencyConsumer(readLatencyConsumer);
    }
  }

  /**
   * Also pushed into an existing cache, which reports latency for cached query lookups.
   */
  public void setQueryLatencyTracker(Consumer<Long> queryLatencyConsumer) {
    this.queryLatencyConsumer = queryLatencyConsumer;
    if (cache != null) {
      cache.setQueryLatencyConsumer(queryLatencyConsumer);
    }
  }

  public void setQueuingLatencyTracker(Consumer<Long> queuingLatencyConsumer) {
    this.queuingLatencyConsumer = queuingLatencyConsumer;
  }

  /**
   * Write and read requests differ only in which latency consumer gets the response time.
   */
  private RestRequest newWriteRequest(String path) {
    return newRequest(path, writeLatencyConsumer);
  }

  private RestRequest newReadRequest(String path) {
    return newRequest(path, readLatencyConsumer);
  }

  /**
   * With a null consumer the request gets no timing listeners. Otherwise, queuing time runs from
   * request-queued to request-begin, and the reported latency runs from request-begin to
   * response-begin, that is, to the first response headers and not to the full body.
   */
  private RestRequest newRequest(String path, Consumer<Long> latencyConsumer) {
    RestRequest result = getClient().newRequest(path);
    if (latencyConsumer != null) {
      if (queuingLatencyConsumer != null) {
        // One-element arrays let the listener lambdas store a timestamp that a later listener
        // reads.
        long[] queued = {0};
        result.onRequestQueued(queuedRequest -> {
          queued[0] = System.nanoTime();
        });
        // If the queued event never fired, queued[0] is still 0 and a wait of 0 is reported.
        // Otherwise, queued at 100 ns and begun at 350 ns reports 250.
        result.onRequestBegin(beginRequest -> queuingLatencyConsumer.accept(queued[0] > 0 ? System.nanoTime() - queued[0] : 0));
      }

      long[] begin = {0};
      result.onRequestBegin(beginRequest -> {
        begin[0] = System.nanoTime();
      });
      result.onResponseBegin(response -> latencyConsumer.accept(System.nanoTime() - begin[0]));
    }
    return result;
  }

  public SchemaClient getSchema() {
    return schema;
  }

  /**
   * A Bloom filter can return false positives but no false negatives, so a fresh object may be
   * refetched; an object whose path is in the filter is never served as fresh by this check.
   */
  public boolean isStale(ObjectRef id) {
    return isUseBloomFilter() && getBloomFilter().contains(id.getAsPath());
  }

  public boolean isStale(Bucket bucket, String query) {
    // The key is the bucket name directly followed by the query string, with no separator.
    return isUseBloomFilter() && getBloomFilter().contains(bucket.getName() + query);
  }

  public void refreshBloomFilter() {
    // Does nothing while caching is off or while another refresh holds the lock.
    if (doCache && refreshingLock.tryLock()) {
      try {
        RestRequest request = getClient().newRequest("/replication");
        // Blocks until the filter arrives. A failure propagates as an unchecked exception, and the
        // finally block still releases the lock.
        BloomFilter<String> bf = request.send(new EntityType<>(BloomFilter.class, String.class)).join().getEntity();
        setBloomFilter(bf);
      } finally {
        refreshingLock.unlock();
      }
    }
  }

  public List<ObjectRef> list(Bucket bucket, UserInfo userInfo) {
    // Start 0 and count -1 mean no start or count parameter is sent, leaving paging to the server.
    return list(bucket, 0, -1, userInfo);
  }

  public List<ObjectRef> list(Bucket bucket, int start, int count) {
    return list(bucket, start, count, UserInfo.ANONYMOUS);
  }

  public List<ObjectRef> list(Bucket bucket, int start, int count, UserInfo userInfo) {
    RestRequest request = getClient().newRequest(bucket.getAsDbPath() + "/ids");
    // Defaults are omitted, so only non-default paging values appear in the URL.
    if (start != 0)
      request.param("start", String.valueOf(start));
    if (count != -1)
      request.param("count", String.valueOf(count));
    addToken(userInfo, request, useResourceToken);
    // The raw List is decoded with Ref elements and returned as the caller's list of refs.
    return request.send(new EntityType<List>(List.class, Ref.class)).join().getEntity();
  }

  public void truncateBucket(Bucket bucket) {
    truncateBucket(bucket,UserInfo.ANONYMOUS);
  }

  public void importBucket(Bucket bucket,  Stream<OObject> data, UserInfo userInfo) {
    RestRequest request = getClient().newRequest(bucket.getAsDbPath());
    request.method(HttpMethod.PUT);
    // The streamed OObjects become the PUT body; the call blocks until the server answers.
    addToken(userInfo, request, true);
    request.content(new EntityStreamContent(OObject.class, data));
    request.send(Void.class).join();
  }

  public Stream<OObject> exportBucket(Bucket bucket) {
    return exportBucket(bucket, UserInfo.ANONYMOUS);
  }

  public Stream<OObject> exportBucket(Bucket bucket, UserInfo userInfo) {
    RestRequest request = getClient().newRequest(bucket.getAsDbPath());
    request.method(HttpMethod.GET);
    addToken(userInfo, request, true);
    // Blocks until the response arrives, then returns its stream of decoded objects.
    return request.sendStream(new EntityType<>(OObject.class)).join().getEntity();
  }


  public void truncateBucket(Bucket bucket, UserInfo userInfo) {
    RestRequest request = getClient().newRequest(bucket.getAsDbPath());
    // Sends DELETE on the bucket path itself, not on an object path; the call blocks until it
    // completes.
    request.method(HttpMethod.DELETE);
    addToken(userInfo, request, true);
    request.send(Void.class).join();
  }

  public List<Bucket> listBuckets() {
    RestRequest request = getClient().newRequest("/db");
    return request.send(new EntityType<List>(List.class, Bucket.class)).join().getEntity();
  }

  public Stream<CompletableFuture<OObject>> loadQueryResult(Stream<? extends Ref> objectInfos, UserInfo userInfo) {
    // Futures are added in input order. loadAll drains the mapped stream with forEach before
    // returning, so every future is in the builder before build() runs; some may already be
    // complete from the cache.
    Stream.Builder<CompletableFuture<OObject>> builder = Stream.builder();
    loadAll(objectInfos.map(objectInfo -> {
      // The version is dropped from each ref before it is loaded, and the message uses the
      // caller's credentials.
      Message<Void, OObject> message = new Message<>(userInfo, ObjectRef.unversionedRef(objectInfo));
      builder.add(message.getCompletableFuture());
      return message;
    }), true);
    return builder.build();
  }

  @Override
  public void loadAll(Stream<Message<Void, OObject>> messages) {
    loadAll(messages, false);
  }

  /**
   * No exception escapes for a single message. Validation errors, server failures and results all
   * complete that message's future, and other messages are still processed. Network responses
   * complete futures on the client's callback threads, while cache hits complete them on the
   * calling thread.
   */
  public void loadAll(Stream<Message<Void, OObject>> messages, boolean fromQueryResult) {
    messages.forEach(message -> {
      ObjectRef objectRef = message.getObjectRef();

      // A load needs a concrete version or none; "any" is rejected.
      if (objectRef.getVersion().isAny()) {
        message.completeExceptionally(new IllegalArgumentException("Version " + objectRef.getVersion() + " of object " + objectRef + " is not valid"));
        return;
      }

      if (objectRef.getId().getKey() == null) {
        message.completeExceptionally(new IllegalArgumentException("The object id is null."));
        return;
      }

      // A cache hit completes the message on this thread, and no request or permit is used.
      if (doCache) {
        OObject cached = cache.loadObject(objectRef, fromQueryResult);
        if (cached != null) {
          message.complete(cached);
          return;
        }
      }

      RestRequest request = newReadRequest(objectRef.getAsPath());
      addToken(message.getUserInfo(), request, useResourceToken);
      // If the Bloom filter lists the object, intermediate caches are told to revalidate instead
      // of serving a cached copy.
      if (isStale(objectRef)) {
        request.header(HttpHeader.CACHE_CONTROL, "max-age=0, no-cache");
      }
      // A concrete version is sent as If-Match, so the request names exactly the version wanted.
      if (!objectRef.getVersion().isNone()) {
        request.header(HttpHeader.IF_MATCH, objectRef.getVersion().getAsHeader());
      }
      semaphore.acquireUninterruptibly();
      request.send(new EntityResponseListener<OObject>(OObject.class) {
        @Override
        public void onComplete(EntityResult<OObject> result) {
          // Released before anything else, so a throwing branch below cannot leak a permit.
          semaphore.release();
          if (result.isSucceeded()) {
            OObject obj = result.getEntity();
            String cacheResponse = result.getResponse().getHeaders().get("X-Cache");
            // Only an X-Cache value of exactly "HIT" counts as a CDN hit; a missing header or any
            // other value counts as a miss.
            if (cacheResponse != null && cacheResponse.equals("HIT")) {
              objectHitsCDN.inc();
            } else {
              objectMissesCDN.inc();
            }
            trackTimer(result.getResponse());
            if (doCache) {
              // The object is cached for the max-age from its Cache-Control header. extractTtl
              // also reports that TTL to the object TTL tracker.
              cache.putObject(obj, extractTtl(result.getResponse(), true));
            }
            message.complete(obj);
          } else if (result.getFailure() instanceof NotFound) {
            // A missing object is a normal outcome and completes with null rather than an error.
            message.complete(null);
          } else {
            message.completeExceptionally(result.getFailure());
          }

        }
      });
    });
  }

  public static void addToken(UserInfo userInfo, RestRequest request) {
    addToken(userInfo, request, false);
  }

  public static void addToken(UserInfo userInfo, RestRequest request, boolean useResourceToken) {
    // Anonymous or unsigned users get no credentials at all. The resource-token variant is
    // generated from the request's path, so the path must already be final when this is called.
    if (!userInfo.isAnonymous() && userInfo.isSigned()) {
      if (useResourceToken) {
        request.param("BAT", TokenGenerator.generateResourceToken(request.getPath(), userInfo.asSigned()));
      } else {
        request.header(HttpHeader.AUTHORIZATION, "BAT " + userInfo.asSigned().getToken());
      }
    }
  }

  @Override
  public void revalidateAll(Stream<Message<Void, VersionedRef>> messages) {
    messages.forEach(message -> {
      ObjectRef objectRef = message.getObjectRef();

      if (objectRef.getVersion().isAny()) {
        message.completeExceptionally(new IllegalArgumentException("Version " + objectRef.getVersion() + " of object " + objectRef + " is not valid."));
      } else {
        RestRequest request = newReadRequest(objectRef.getAsPath());
        addToken(message.getUserInfo(), request, useResourceToken);
        request.header(HttpHeader.CACHE_CONTROL, "max-age=0, no-cache");
        if (!objectRef.getVersion().isNone()) {
          request.header(HttpHeader.IF_NONE_MATCH, objectRef.getVersion().getAsHeader());
        }
        semaphore.acquireUninterruptibly();
        request.send(new EntityResponseListener<OObject>(OObject.class) {
          @Override
          public void onComplete(EntityResult<OObject> result) {
            semaphore.release();
            if (result.isSucceeded()) {
              VersionedRef versionedRef = result.getEntity();
              // When the response has no entity, the message completes with the ref it was given,
              // so callers keep their current version.
              if (versionedRef == null) {
                versionedRef = objectRef;
              }
              message.complete(versionedRef);
            } else {
              message.completeExceptionally(result.getFailure());
            }
          }
        });
      }
    });
  }

  public OObject loadExplicitVersion(ObjectRef ref, Version version, UserInfo userInfo) {
    CompletableFuture<OObject> result = new CompletableFuture<>();
    // The version is appended as a path segment. This request skips the cache, the Bloom filter
    // and the semaphore.
    RestRequest request = newReadRequest(ref.getAsPath() + "/" + version.getAsString());
    addToken(userInfo, request, useResourceToken);
    request.send(new EntityResponseListener<OObject>(OObject.class) {
      @Override
      public void onComplete(EntityResult<OObject> entityResult) {
        // As in load, a NotFound gives null; any other failure is reported.
        if (entityResult.isSucceeded() || entityResult.getFailure() instanceof NotFound) {
          result.complete(entityResult.getEntity());
        } else {
          result.completeExceptionally(entityResult.getFailure());
        }
      }
    });

    // Blocks the caller. A failure other than NotFound surfaces as a CompletionException.
    return result.join();
  }

  public OObject loadExplicitVersion(ObjectRef ref, Version version) {
    return loadExplicitVersion(ref, version, UserInfo.ANONYMOUS);
  }

  @Override
  public void insertAll(Stream<Message<OObject, OObject>> messages) {
    messages.forEach(message -> {
      ObjectRef objectRef = message.getObjectRef();

      // Inserts accept only refs without a version; any versioned ref fails that one message.
      if (!objectRef.getVersion().isNone()) {
        message.completeExceptionally(new IllegalArgumentException("Version " + objectRef.getVersion() + " of object " + objectRef + " is not valid."));
      } else {
        // POST goes to the bucket path rather than an object path, and the ref used afterwards is
        // built from the entity the server returns.
        RestRequest request = newWriteRequest(objectRef.getBucket().getAsDbPath());
        addToken(message.getUserInfo(), request, useResourceToken);
        request.method(HttpMethod.POST);
        request.content(new EntityContent<>(OObject.class, message.getData()));

        semaphore.acquireUninterruptibly();
        request.send(new EntityResponseListener<OObject>(OObject.class) {
          @Override
          public void onComplete(EntityResult<OObject> result) {
            semaphore.release();
            if (result.isSucceeded()) {
              ObjectRef ref = ObjectRef.of(result.getEntity());
              // afterWrite runs before invalidation, inside the response callback.
              afterWrite(ref);
              invalidate(ref);
              message.complete(result.getEntity());
            } else {
              message.completeExceptionally(result.getFailure());
            }
          }
        });
      }
    });
  }

  @Override
  public void updateAll(Stream<Message<OObject, OObject>> messages) {
    messages.forEach(message -> {
      ObjectRef objectRef = message.getObjectRef();

      if (objectRef.getId().isNew()) {
        // This is thrown out of forEach to the caller rather than failing the message's future.
        throw new IllegalArgumentException("New special objects like users and roles can't be inserted with an update.");
      }
      RestRequest request = newWriteRequest(objectRef.getAsPath());
      addToken(message.getUserInfo(), request, useResourceToken);
      request.method(HttpMethod.PUT);
      // If-Match is added only for a concrete version; without one the PUT carries no version
      // condition.
      if (!objectRef.getVersion().isNone()) {
        request.header(HttpHeader.IF_MATCH, objectRef.getVersion().getAsHeader());
      }
      request.content(new EntityContent<>(OObject.class, message.getData()));

      semaphore.acquireUninterruptibly();
      request.send(new EntityResponseListener<OObject>(OObject.class) {
        @Override
        public void onComplete(EntityResult<OObject> result) {
          semaphore.release();
          if (result.isSucceeded()) {
            ObjectRef ref = ObjectRef.of(result.getEntity());
            afterWrite(ref);
            invalidate(ref);
            message.complete(result.getEntity());
          } else {
            message.completeExceptionally(result.getFailure());
          }
        }
      });
    });
  }

  private void invalidate(ObjectRef ref) {
    // Removes the ref's path from the cache; it does nothing while caching is off.
    if (doCache) {
      cache.invalidate(ref.getAsPath());
    }

  }

  @Override
  public void deleteAll(Stream<Message<Void, Void>> messages) {
    messages.forEach(message -> {
      ObjectRef objectRef = message.getObjectRef();
      RestRequest request = newWriteRequest(objectRef.getAsPath());
      addToken(message.getUserInfo(), request, useResourceToken);
      request.method(HttpMethod.DELETE);
      if (!objectRef.getVersion().isNone()) {
        request.header(HttpHeader.IF_MATCH, objectRef.getVersion().getAsHeader());
      }
      semaphore.acquireUninterruptibly();
      request.send(new EntityResponseListener<Void>(Void.class) {
        @Override
        public void onComplete(EntityResult<Void> result) {
          semaphore.release();
          if (result.isSucceeded()) {
            // The deleted ref is rebuilt with Version.NONE before it goes to afterWrite and
            // invalidate; the message itself completes with null.
            ObjectRef ref = ObjectRef.of(objectRef.getBucket(), objectRef.getId(), Version.NONE);
            afterWrite(ref);
            invalidate(ref);
            message.complete(null);
          } else {
            message.completeExceptionally(result.getFailure());
          }
        }
      });
    });

  }

  public String beginTransaction() {
    return beginTransactionAsync().join();
  }

  /**
   * The transaction id comes from the Location header. For example, with a Location ending in
   * "/transaction/abc", the text after the last "/transaction/" gives "abc". The response body is
   * a Bloom filter that replaces the current one even when caching is off, which switches isStale
   * on.
   */
  public CompletableFuture<String> beginTransactionAsync() {
    final String url = "/transaction";
    RestRequest request = getClient().newRequest(url);
    request.method(HttpMethod.POST);
    final CompletableFuture<EntityResponse<BloomFilter<String>>> responseFuture
            = request.send(new EntityType<>(BloomFilter.class, String.class));
    return responseFuture.thenApply(response -> {
      String location = response.getHeaders().get(HttpHeader.LOCATION);
      final String prefix = url + "/";
      final String tid = location.substring(location.lastIndexOf(prefix) + prefix.length());

      setBloomFilter(response.getEntity());
      return tid;
    });
  }

  public CompletableFuture<TransactionClient> beginTransactionWithAsyncClient() {
    return beginTransactionWithAsyncClient(UserInfo.ANONYMOUS);
  }

  public TransactionClient beginTransactionWithClient() {
    return beginTransactionWithClient(UserInfo.ANONYMOUS);
  }

  public TransactionClient beginTransactionWithClient(UserInfo userInfo) {
    String tid = beginTransaction();
    // Blocks until the server assigns an id, then binds it with the given user to a new
    // TransactionClient.
    return new TransactionClient(tid, userInfo, this, this);
  }

  public CompletableFuture<TransactionClient> beginTransactionWithAsyncClient(UserInfo userInfo) {
    CompletableFuture<String> tidFuture = beginTransactionAsync();
    // Non-blocking variant; the client is created when the id future completes.
    return tidFuture.thenApply(tid -> new TransactionClient(tid, userInfo, this, this));
  }


  @Override
  public List<ObjectRef> commit(String transactionId, List<ObjectRef> readSet, List<OObject> writeSet,
                                List<info.quavilor.common.typesystem.PartialUpdate> partialUpdates, List<ObjectRef> deleteSet, UserInfo userInfo,
                                info.quavilor.rest.Request req, info.quavilor.rest.Response res)
          throws ObjectOutOfDate, TransactionAborted, TransactionUnavailable {
    // ObjectOutOfDate, TransactionAborted and TransactionUnavailable are unwrapped from the
    // CompletionException and rethrown as checked exceptions. Any other cause is rethrown still
    // wrapped.
    try {
      return commitAsync(transactionId, readSet, writeSet, partialUpdates, deleteSet, userInfo, req, res).join();
    } catch (CompletionException e) {
      if (e.getCause() instanceof ObjectOutOfDate) {
        throw (ObjectOutOfDate) e.getCause();
      }
      if (e.getCause() instanceof TransactionAborted) {
        throw (TransactionAborted) e.getCause();
      }
      if (e.getCause() instanceof TransactionUnavailable) {
        throw (TransactionUnavailable) e.getCause();
      }
      throw e;
    }
  }

  @Override
  public CompletableFuture<List<ObjectRef>> commitAsync(String transactionId, List<ObjectRef> readSet, List<OObject> writeSet,
                                                        List<info.quavilor.common.typesystem.PartialUpdate> partialUpdates, List<ObjectRef> deleteSet, UserInfo userInfo,
                                                        info.quavilor.rest.Request req, info.quavilor.rest.Response res) {
    // The commit goes to the transaction's "committed" resource as a PUT carrying the read, write,
    // partial-update and delete sets.
    RestRequest request = getClient().newRequest("/transaction/" + transactionId + "/committed");
    request.method(HttpMethod.PUT);
    TransactionCommitInfo commitInfo = new TransactionCommitInfo(readSet, writeSet, partialUpdates, deleteSet);
    addToken(userInfo, request, useResourceToken);
    request.content(new EntityContent<>(TransactionCommitInfo.class, commitInfo));
    return request.send(new EntityType<List>(List.class, VersionedRef.class)).thenApply(response -> {
      List<ObjectRef> result = response.getEntity();
      // Every ref the server returns is removed from the local cache before the result is handed
      // on.
      result.forEach(ref -> invalidate(ref));
      return result;
    });
  }

  public String getQuavilorVersion() {
    RestRequest request = getClient().newRequest("/version");
    return request.send(String.class).join().getEntity();
  }

  public OObject partialUpdate(ObjectRef ref, UpdateOperation updateOperation, UserInfo userInfo) {
    return partialUpdateAsync(ref, updateOperation, userInfo).join();
  }

  public CompletableFuture<OObject> partialUpdateAsync(ObjectRef ref, UpdateOperation updateOperation, UserInfo userInfo) {
    // The field name is appended to the object path, so this variant updates exactly one field.
    // The returned entity's ref is invalidated.
    RestRequest request = newWriteRequest(ref.getAsPath() + "/" + updateOperation.getField().getName());
    addToken(userInfo, request, useResourceToken);
    request.method(HttpMethod.POST);
    if (!ref.getVersion().isNone()) {
      request.header(HttpHeader.IF_MATCH, ref.getVersion().getAsHeader());
    }
    request.content(new EntityContent<>(UpdateOperation.class, updateOperation));
    return request.send(OObject.class).thenApply(res -> {
      OObject entity = res.getEntity();
      invalidate(ObjectRef.of(entity));
      return entity;
    });

  }

  /**
   * Sends all operations as one list to the object path itself and blocks until the updated object
   * returns; its ref is then invalidated.
   */
  public OObject partialUpdate(ObjectRef ref, List<UpdateOperation> updateOperations, UserInfo userInfo) {
    RestRequest request = newWriteRequest(ref.getAsPath());
    addToken(userInfo, request, useResourceToken);
    request.method(HttpMethod.POST);
    if (!ref.getVersion().isNone()) {
      request.header(HttpHeader.IF_MATCH, ref.getVersion().getAsHeader());
    }
    request.content(new EntityContent<>(new EntityType<List>(List.class, UpdateOperation.class), updateOperations));
    OObject entity = request.send(OObject.class).join().getEntity();
    invalidate(ObjectRef.of(entity));
    return entity;

  }

  /**
   * A no-op hook that subclasses can override. It runs on a response callback thread after each
   * successful insert, update or delete, before the cache entry is invalidated.
   */
  protected void afterWrite(ObjectRef ref) {
  }

  private boolean isURISizeExceeded(RestRequest request, String query) {
    // This compares raw character counts before encoding. For example, a 3900-character query on a
    // 150-character path totals 4050, which is over 4000, so the query goes in a POST body.
    return query.length() + request.getURI().getPath().length() > MAX_URI_SIZE;
  }

  private void setQueryParam(RestRequest request, String query) {
    // Beyond the limit, the method becomes POST and the query is sent as a plain string body;
    // otherwise it stays a q parameter on the current method.
    if (isURISizeExceeded(request, query)) {
      request.method(HttpMethod.POST);
      request.content(new EntityContent<>(String.class, query));
    } else {
      request.param("q", query);
    }
  }

  public Stream<ObjectRef> queryIds(Bucket bucket, String query, int start, int count, String sort) {
    return queryIds(bucket, query, start, count, sort, UserInfo.ANONYMOUS);
  }

  public Stream<ObjectRef> queryIds(Bucket bucket, String query, int start, int count, String sort, UserInfo userInfo) {
    // Calls the seven-argument query with eager false and does not consult the cache. The raw cast
    // only relabels the stream's element type.
    return (Stream<ObjectRef>) (Stream) query(bucket, query, start, count, sort, false, userInfo);
  }

  public Stream<OObject> query(Bucket bucket, String query, int start, int count, String sort) {
    return query(bucket, query, start, count, sort, UserInfo.ANONYMOUS);
  }

  public Stream<OObject> query(Bucket bucket, String query, int start, int count, String sort, UserInfo userInfo) {
    // Flow: a cached id list is used when present; otherwise the server is queried. Ref results
    // are then turned into objects through further loads, while full objects pass straight
    // through.
    final long begin = System.nanoTime();
    Stream<? extends VersionedRef> result = null;
    boolean hasResult = false;
    boolean cacheHit = false;
    if(doCache) {
      List<ObjectRef> cachedIds = cache.loadQuery(bucket, query, start, count, sort);
      if(cachedIds != null) {
        // An empty cached list is still a cache hit, but with no results, so it falls through to
        // return an empty stream.
        hasResult = !cachedIds.isEmpty();
        result = cachedIds.stream();
        cacheHit = true;
      }
    }

    final VersionedRef[] firstItem = new VersionedRef[1];
    if(result == null) {
      // A null eager flag sends no eager parameter, so the server chooses whether to return refs
      // or full objects.
      result = query(bucket, query, start, count, sort, null, userInfo);
      Spliterator<? extends VersionedRef> spliterator = result.spliterator();
      // The first element is peeked to learn the result shape, then put back in front of the rest.
      // For example, refs [a, b, c] become a plus the spliterator holding b and c.
      hasResult = spliterator.tryAdvance(ref -> firstItem[0] = ref);
      if (hasResult)
        result = Stream.concat(Stream.of(firstItem[0]), StreamSupport.stream(spliterator, false));
      else
        result = Stream.empty();
    }


    Stream<OObject> objectStream;
    // Cached ids are always loaded as objects, server refs are loaded too, and full objects or
    // empty results are used directly.
    if (hasResult && (cacheHit || !(firstItem[0] instanceof OObject))) {

      if(!cacheHit) {
        queriesAsIds.inc();
        // Each future is joined as the stream is consumed, so loading blocks element by element in
        // result order.
        objectStream = loadAllInfos((Stream<? extends Ref>) result, userInfo)
                .map(CompletableFuture::join);
      } else {
        // Cached ids go through loadQueryResult, which marks the loads as serving a query result
        // for the cache.
        objectStream = loadQueryResult((Stream<? extends Ref>) result, userInfo)
                .map(CompletableFuture::join);
      }
    } else {
      if(!cacheHit) {
        queriesAsObjects.inc();
      }
      objectStream = (Stream<OObject>)result;
    }

    // The default no-op tracker is non-null, so results are normally collected eagerly here. The
    // measured time therefore covers every object load, and the caller receives a stream over the
    // collected list.
    if(queryLatencyConsumer != null) {
      final List<OObject> collected = objectStream.collect(Collectors.toList());
      queryLatencyConsumer.accept(System.nanoTime() - begin);
      objectStream = collected.stream();
    }

    return objectStream;
  }

  /**
   * Sends the query, counts CDN hits and misses, reports the timer header and, with caching on and
   * a positive TTL, stores the result ids and any full objects in the cache.
   */
  public Stream<? extends VersionedRef> query(Bucket bucket, String query, int start, int count, String sort, Boolean eager, UserInfo userInfo) {
    String path = bucket.getAsDbPath() + "/query";
    RestRequest request = getClient().newRequest(path);
    setQueryParam(request, query);
    if (start != 0) {
      request.param("start", String.valueOf(start));
    }
    if (count != -1) {
      request.param("count", String.valueOf(count));
    }
    // An empty sort string is treated like null and omitted.
    if (sort != null && !sort.isEmpty()) {
      request.param("sort", sort);
    }
    if (eager != null) {
      request.param("eager", eager.toString());
    }
    addToken(userInfo, request, useResourceToken);

    EntityStreamResponse<VersionedRef> response =
            request.sendStream(new EntityType<>(VersionedRef.class)).join();
    Stream<VersionedRef> stream = response.getEntity();
    // Uses the same X-Cache "HIT" rule as object loads, counted against the query counters.
    String cacheResponse = response.getHeaders().get("X-Cache");
    if (cacheResponse != null && cacheResponse.equals("HIT")) {
      queryHitsCDN.inc();
    } else {
      queryMissesCDN.inc();
    }

    trackTimer(response);

    if (doCache) {
      long ttl = extractTtl(response, false);
      // A TTL of 0, which includes a missing max-age, leaves the result uncached and the stream
      // untouched.
      if (ttl > 0) {
        // The stream is materialized because it can be read only once, yet the cache and the
        // caller both need its contents.
        List<VersionedRef> result = stream.collect(Collectors.toList());
        List<ObjectRef> idList = result.stream().map(ObjectRef::of).collect(Collectors.toList());
        // The last flag is true only when the first result is not a full object, that is, when the
        // server answered with refs.
        cache.putQuery(bucket, query, start, count, sort, idList, ttl, !result.isEmpty() && !(result.get(0) instanceof OObject));
        result.forEach(ref -> {
          if (ref instanceof OObject) {
            // Full objects are also cached individually, with the query's TTL.
            cache.putObject((OObject) ref, ttl);
          }
        });
        stream = result.stream();
      }
    }
    return stream;
  }

  private void trackTimer(Response response) {
    String timing = response.getHeaders().get("X-Timer");
    if(timing != null) {
      // Only the digits after the last "VE" are parsed, read as milliseconds and converted to
      // nanoseconds. For example, a value ending in "VE12" gives 12 and reports 12000000.
      int from = timing.lastIndexOf("VE") + 2;
      long latency = Integer.parseInt(timing.substring(from, timing.length()));
      fastlyLatencyConsumer.accept(latency*1000000);
    }
  }

  private long extractTtl(Response response, boolean objectRequest) {
    // Examples: "max-age=60, public" gives 60, because the substring stops at the comma; "public,
    // max-age=30" gives 30, because no comma follows and the substring runs to the end; no max-age
    // gives 0. The comma search also runs when from is -1, but its result is then unused.
    String cacheControl = response.getHeaders().get(HttpHeader.CACHE_CONTROL);
    int from = cacheControl.indexOf("max-age=");
    int to = cacheControl.indexOf(",", from);
    long ttl;
    if (from != -1) {
      ttl = Long.parseLong(cacheControl.substring(from + 8, to != -1 ? to : cacheControl.length()));
    } else {
      ttl = 0;
    }
    // The parsed TTL goes to exactly one tracker, selected by objectRequest.
    if (objectRequest) {
      objectTtlConsumer.accept(ttl);
    } else {
      queryTtlConsumer.accept(ttl);
    }
    return ttl;
  }

  public Long count(Bucket bucket, String query) throws QueryNotSupported {
    return count(bucket, query, UserInfo.ANONYMOUS);
  }

  public Long count(Bucket bucket, String query, UserInfo userInfo) throws QueryNotSupported {
    // Applies the same URI-length switch as queries and reads the long value of the "count" field
    // from the JSON reply.
    RestRequest request = getClient().newRequest(bucket.getAsDbPath() + "/count");
    setQueryParam(request, query);
    addToken(userInfo, request, useResourceToken);
    JsonObject entity = request.send(JsonObject.class).join().getEntity();
    return entity.get("count").getAsLong();

  }

  public UserResult me(SignedUserInfo userInfo) {
    return tokenOperation(userInfo, "me");
  }

  public UserResult validate(SignedUserInfo userInfo) {
    return tokenOperation(userInfo, "validate");
  }

  public UserResult tokenOperation(SignedUserInfo userInfo, String resource) {
    // Sends a GET to the resource under the user bucket with the caller's token. If the response
    // carries a new authorization token header, the returned result holds that parsed token
    // instead of the one passed in.
    RestRequest request = getClient().newRequest(Bucket.USER.getAsDbPath() + "/" + resource);
    addToken(userInfo, request, useResourceToken);
    request.method(HttpMethod.GET);
    EntityResponse<OObject> response = request.send(OObject.class).join();
    String token = response.getHeaders().get(QuavilorHttpHeader.AUTHORIZATION_TOKEN.toString());
    if (token != null)
      userInfo = SignedUserInfo.parse(token, false);

    return new UserResult((OUser) response.getEntity(), userInfo);
  }

  public UserResult newPassword(UserNewPassword password, SignedUserInfo userInfo) {
    RestRequest request = getClient().newRequest(Bucket.USER.getAsDbPath() + "/password");
    request.method(HttpMethod.POST);
    // The new-password body is sent with the current credentials, and the returned user info falls
    // back to the caller's when no new token comes back.
    request.content(new EntityContent<>(UserNewPassword.class, password));
    addToken(userInfo, request, useResourceToken);
    EntityResponse<OObject> response = request.send(OObject.class).join();
    String token = response.getHeaders().get(QuavilorHttpHeader.AUTHORIZATION_TOKEN.toString());
    return new UserResult((OUser) response.getEntity(), token == null ? userInfo : SignedUserInfo.parse(token, false));
  }

  public UserResult login(UserLogin userLogin) {
    // Login sends no credentials; the user info in the result comes only from the token header in
    // the response.
    RestRequest request = getClient().newRequest(Bucket.USER.getAsDbPath() + "/login");
    request.method(HttpMethod.POST);
    request.content(new EntityContent<>(UserLogin.class, userLogin));
    EntityResponse<OObject> response = request.send(OObject.class).join();
    String token = response.getHeaders().get(QuavilorHttpHeader.AUTHORIZATION_TOKEN.toString());
    return new UserResult((OUser) response.getEntity(), SignedUserInfo.parse(token, false));
  }

  public OUser register(OUser user, String password) {
    // Plain registration: only the user object of the result is returned.
    return register(new UserRegister(user, password)).getUserObject();
  }

  public UserResult registerAndLogin(OUser user, String password, boolean global) {
    return register(new UserRegister(user, password, true, global));
  }

  public UserResult register(UserRegister userRegister) {
    return register(userRegister, UserInfo.ANONYMOUS);
  }

  public UserResult register(UserRegister userRegister, UserInfo userInfo) {
    RestRequest request = getClient().newRequest(Bucket.USER.getAsDbPath() + "/register");
    addToken(userInfo, request, useResourceToken);
    request.method(HttpMethod.POST);
    request.content(new EntityContent<>(UserRegister.class, userRegister));
    EntityResponse<OObject> response = request.send(OObject.class).join();
    String token = response.getHeaders().get(QuavilorHttpHeader.AUTHORIZATION_TOKEN.toString());
    // User info is set only when the registration asked for login and the server sent a token;
    // otherwise it is null.
    return new UserResult((OUser) response.getEntity(), (userRegister.withLogin() && token != null) ? SignedUserInfo.parse(token, false) : null);
  }


  public String getBaqendCode(Bucket bucket, CodeType codeType, UserInfo userInfo) {
    // The resource path comes from the code type's key for the bucket.
    RestRequest request = getClient().newRequest(codeType.getCodeKey(bucket));
    addToken(userInfo, request, useResourceToken);
    String code;
    try {
      code = request.send(String.class).join().getEntity();
    } catch (CompletionException e) {
      // The exact class is compared, so only NotFound itself maps to null; subclasses and every
      // other failure are rethrown.
      if (e.getCause().getClass().equals(NotFound.class)) {
        return null;
      } else {
        throw e;
      }
    }
    return code;
  }

  public Collection<String> getAllCodeResources(UserInfo userInfo) {
    RestRequest request = getClient().newRequest("/code");
    addToken(userInfo, request, useResourceToken);
    return request.send(new EntityType<Collection>(Collection.class, String.class)).join().getEntity();
  }

  public String setBaqendCode(Bucket bucket, CodeType codeType, String code, UserInfo userInfo) {
    RestRequest request = getClient().newRequest(codeType.getCodeKey(bucket));
    request.method(HttpMethod.PUT);
    addToken(userInfo, request, useResourceToken);
    request.content(new EntityContent<>(String.class, code));
    // PUTs the code as a string body and returns the string the server answers with.
    return request.send(String.class).join().getEntity();
  }

  public void deleteBaqendCode(Bucket bucket, CodeType codeType, UserInfo userInfo) {
    RestRequest request = getClient().newRequest(codeType.getCodeKey(bucket));
    request.method(HttpMethod.DELETE);
    addToken(userInfo, request, useResourceToken);
    request.send(Void.class).join();
  }

  public <T> T callBaqendModule(Bucket bucket, JsonObject obj, UserInfo userInfo, Class<T> resultType) {
    RestRequest request = getClient().newRequest(bucket.getAsCodePath());
    // With a JSON body the call is a POST; with null it is a GET with no body. The result is
    // decoded as resultType.
    if (obj != null) {
      request.method(HttpMethod.POST);
      request.content(new EntityContent<>(JsonObject.class, obj));
    } else {
      request.method(HttpMethod.GET);
    }
    addToken(userInfo, request, useResourceToken);

    return request.send(resultType).join().getEntity();
  }

  public <T> T callBaqendModule(Bucket bucket, JsonObject obj, Class<T> resultType) {
    return callBaqendModule(bucket, obj, UserInfo.ANONYMOUS, resultType);
  }

  public <T> T callBaqendModule(Bucket bucket, Class<T> resultType) {
    return callBaqendModule(bucket, null, UserInfo.ANONYMOUS, resultType);
  }

  public MetricRegistry getMetricRegistry() {
    return metrics;
  }

  public List<QuavilorIndex> getIndexes(Bucket bucket, UserInfo userInfo) {
    RestRequest request = getClient().newRequest(bucket.getAsIndexPath());
    request.method(HttpMethod.GET);
    addToken(userInfo, request, useResourceToken);
    return request.send(new EntityType<List>(List.class, QuavilorIndex.class)).join().getEntity();
  }

  public List<QuavilorIndex> getIndexes(Bucket bucket) {
    return getIndexes(bucket, UserInfo.ANONYMOUS);
  }

  public void createIndex(Bucket bucket, QuavilorIndex index) {
    createIndex(bucket, index, UserInfo.ANONYMOUS);
  }

  public void createIndex(Bucket bucket, QuavilorIndex index, UserInfo userInfo) {
    // Create and drop share postIndex; the index's drop flag, checked here, selects the action on
    // the server.
    if (index.isDrop()) {
      throw new IllegalArgumentException("Drop must be false to create an index.");
    }
    postIndex(bucket, index, userInfo);
  }

  public void dropIndex(Bucket bucket, QuavilorIndex index) {
    dropIndex(bucket, index, UserInfo.ANONYMOUS);
  }

  public void dropIndex(Bucket bucket, QuavilorIndex index, UserInfo userInfo) {
    if (!index.isDrop()) {
      throw new IllegalArgumentException("Drop must be true to drop an index.");
    }
    postIndex(bucket, index, userInfo);
  }

  public void dropAllIndexes(Bucket bucket) {
    dropAllIndexes(bucket, UserInfo.ANONYMOUS);
  }

  public void dropAllIndexes(Bucket bucket, UserInfo userInfo) {
    // A DELETE on the index path removes every index of the bucket in one call.
    RestRequest request = getClient().newRequest(bucket.getAsIndexPath());
    request.method(HttpMethod.DELETE);
    addToken(userInfo, request, useResourceToken);
    request.send(Void.class).join();
  }

  private void postIndex(Bucket bucket, QuavilorIndex index, UserInfo userInfo) {
    RestRequest request = getClient().newRequest(bucket.getAsIndexPath());
    request.method(HttpMethod.POST);
    request.content(new EntityContent<>(QuavilorIndex.class, index));
    addToken(userInfo, request, useResourceToken);
    request.send(Void.class).join();
  }

  public RuntimeConfiguration updateConfiguration(RuntimeConfiguration configuration, UserInfo userInfo) {
    // A special revision cannot serve as an If-Match precondition, so it is rejected before any
    // request is made.
    if (configuration.getRevision().isSpecial()) {
      throw new IllegalArgumentException("Version is special.");
    }

    RestRequest request = getClient().newRequest("/config");
    request.method(HttpMethod.PUT);
    request.content(new EntityContent<>(RuntimeConfiguration.class, configuration));
    request.header(HttpHeader.IF_MATCH, configuration.getRevision().getAsHeader());
    // The two-argument addToken always uses the Authorization header, ignoring useResourceToken.
    addToken(userInfo, request);
    return request.send(RuntimeConfiguration.class).join().getEntity();
  }

  public RuntimeConfiguration getConfiguration(UserInfo userInfo) {
    RestRequest request = getClient().newRequest("/config");
    request.method(HttpMethod.GET);
    addToken(userInfo, request, useResourceToken);
    return request.send(new EntityType<>(RuntimeConfiguration.class)).join().getEntity();
  }

  public void resetRateLimiting(UserInfo userInfo) {
    resetRateLimiting(null, userInfo);
  }

  public void resetRateLimiting(String ip, UserInfo userInfo) {
    String path = "/banned";
    // Without an ip, the DELETE targets /banned as a whole; with one, the ip is appended as a path
    // segment exactly as given.
    if (ip != null) {
      path += ("/" + ip);
    }
    RestRequest request = getClient().newRequest(path);
    request.method(HttpMethod.DELETE);
    addToken(userInfo, request, useResourceToken);
    request.send(Void.class).join();
  }

  /**
   * Object hits and misses are incremented by the ClientCache, CDN hits and misses by loadAll. The
   * query counters are split in the same way between the cache and the seven-argument query.
   */
  public long getCacheHits() {
    return objectHits.getCount();
  }

  public long getCacheMisses() {
    return objectMisses.getCount();
  }

  public long getQueryCacheHits() {
    return queryHits.getCount();
  }

  public long getQueryCacheMisses() {
    return queryMisses.getCount();
  }


  public long getCacheMissesBF() {
    return objectMissesBF.getCount();
  }

  public long getQueryCacheMissesBF() {
    return queryMissesBF.getCount();
  }

  public long getCacheHitsCDN() {
    return objectHitsCDN.getCount();
  }

  public long getCacheMissesCDN() {
    return objectMissesCDN.getCount();
  }

  public long getQueryCacheHitsCDN() {
    return queryHitsCDN.getCount();
  }

  public long getQueryCacheMissesCDN() {
    return queryMissesCDN.getCount();
  }

  public long getQueriesAsObjects() {
    return queriesAsObjects.getCount();
  }

  public long getQueriesAsIds() {
    return queriesAsIds.getCount();
  }

  public void setQueryTtlTracker(Consumer<Long> ttlConsumer) {
    this.queryTtlConsumer = ttlConsumer;
  }
  public void setObjectTtlTracker(Consumer<Long> ttlConsumer) {
    this.objectTtlConsumer = ttlConsumer;
  }

  public long getQueryObjectHits() {
    return queryObjectHits.getCount();
  }

  public long getQueryObjectMisses() {
    return queryObjectMisses.getCount();
  }

  public void setFastlyLatencyTacker(Consumer<Long> fastlyLatencyConsumer) {
    this.fastlyLatencyConsumer = fastlyLatencyConsumer;
  }

  public void resetCounters() {
    // Each counter is decremented by its current count, bringing it to zero; increments that land
    // between the read and the decrement are kept.
    metrics.getCounters().forEach((name, counter) -> counter.dec(counter.getCount()));
  }

  public ClientCache getCache() {
    // Returns null while caching is disabled.
    return cache;
  }

  public ServiceStatus getStatus() {
    RestRequest request = getClient().newRequest("/status");
    return request.send(ServiceStatus.class).join().getEntity();
  }
}

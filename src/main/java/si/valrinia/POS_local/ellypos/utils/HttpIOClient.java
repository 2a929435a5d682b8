/*
 * Wraps an OkHttp client behind blocking and CompletableFuture-based calls for DELETE, GET, POST,
 * PUT and PATCH against a configured base URL. Each verb method funnels into sendRequestAsync,
 * which opens the client lazily and builds the request from an HttpIORequest: a JSON body, an
 * Authorization header and extra headers. It executes the request on a pooled thread and copies
 * the status, headers and body into an HttpIOResponseEntity, optionally deserialized with Gson.
 * Failures are caught and returned as flags on the response instead of being thrown. The one
 * shared client is created by open, interrupted by reset and shut down by close.
 */
package si.valrinia.POS_local.ellypos.utils;

import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.CookieManager;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import si.valrinia.POS_local.common.GsonProvider;

public class HttpIOClient {
    private final HttpIOClientOptions options;
    private final Gson gson = GsonProvider.get();

    /**
     * Null until open runs, either explicitly or on the first request; every call made by
     * sendRequestAsync goes through this one instance and its connection pool.
     */
    private OkHttpClient client;

    public HttpIOClient(HttpIOClientOptions options) {
        this.options = options;
    }

    //region Public

    public boolean close() {
        // Returns false when no client was ever built; otherwise stops the dispatcher's executor
        // so it accepts no new async work, and drops the pooled connections.
        if (client != null) {
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
            return true;
        }
        return false;
    }

    public boolean open() {
        // Builds a fresh client on every call, replacing any earlier one; the same timeout value,
        // in seconds, applies to connecting, writing and reading, so a timeout of 30 gives each
        // phase 30 seconds.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
            .connectTimeout(options.getTimeout(), TimeUnit.SECONDS)
            .writeTimeout(options.getTimeout(), TimeUnit.SECONDS)
            .readTimeout(options.getTimeout(), TimeUnit.SECONDS);

        boolean useProxyServer = options.isUseProxyServer();
        if (options.isUseCookies()) {
            // The cookie store lives in memory with this client only, so cookies set by one
            // response are sent on later requests until open builds a new client.
            java.net.CookieManager cookieManager = new java.net.CookieManager();
            clientBuilder.cookieJar(new JavaNetCookieJar(cookieManager));
        }
        if (options.isUseDefaultCredentials()) {
            // OkHttp client does not support default credentials
        }
        client = clientBuilder.build();
        return true;
    }

    public boolean reset() {
        // Cancels queued and in-flight calls without tearing the client down, so it can still
        // serve new requests; returns false if there is no client yet.
        if (client != null) {
            client.dispatcher().cancelAll();
            return true;
        }
        return false;
    }

    //endregion

    //region HTTP - Delete

    public <TEntity> HttpIOResponseEntity<TEntity> httpDelete(HttpIORequest request, Class<TEntity> entityClass) throws IOException, ExecutionException, InterruptedException {
        // Blocks the caller until the pooled task finishes; since sendRequestAsync catches
        // exceptions, request failures arrive as flags on the returned response, and the declared
        // exceptions come from waiting on the future.
        return httpDeleteAsync(request, entityClass).get();
    }

    public <TEntity> CompletableFuture<HttpIOResponseEntity<TEntity>> httpDeleteAsync(HttpIORequest request, Class<TEntity> entityClass) {
        return sendRequestAsync(request, entityClass, "DELETE");
    }

    //endregion

    //region HTTP - Get

    public <TEntity> HttpIOResponseEntity<TEntity> httpGet(HttpIORequest request, Class<TEntity> entityClass) throws IOException, ExecutionException, InterruptedException {
        return httpGetAsync(request, entityClass).get();
    }

    public <TEntity> CompletableFuture<HttpIOResponseEntity<TEntity>> httpGetAsync(HttpIORequest request, Class<TEntity> entityClass) {
        return sendRequestAsync(request, entityClass, "GET");
    }

    //endregion

    //region HTTP - Post

    public <TEntity> HttpIOResponseEntity<TEntity> httpPostJson(HttpIORequest request, Class<TEntity> entityClass) throws IOException, ExecutionException, InterruptedException {
        return httpPostJsonAsync(request, entityClass).get();

    }

    public <TEntity> CompletableFuture<HttpIOResponseEntity<TEntity>> httpPostJsonAsync(HttpIORequest request, Class<TEntity> entityClass) {
        return sendRequestAsync(request, entityClass, "POST");
    }

    //endregion

    //region HTTP - Put

    public <TEntity> HttpIOResponseEntity<TEntity> httpPutJson(HttpIORequest request, Class<TEntity> entityClass) throws IOException, ExecutionException, InterruptedException {
        return httpPutJsonAsync(request, entityClass).get();
    }

    public <TEntity> CompletableFuture<HttpIOResponseEntity<TEntity>> httpPutJsonAsync(HttpIORequest request, Class<TEntity> entityClass) {
        return sendRequestAsync(request, entityClass, "PUT");
    }

    //endregion

    //region HTTP - Patch

    public <TEntity> HttpIOResponseEntity<TEntity> httpPatchJson(HttpIORequest request, Class<TEntity> entityClass) throws IOException, ExecutionException, InterruptedException {
        return httpPatchJsonAsync(request, entityClass).get();
    }

    public <TEntity> CompletableFuture<HttpIOResponseEntity<TEntity>> httpPatchJsonAsync(HttpIORequest request, Class<TEntity> entityClass) {
        return sendRequestAsync(request, entityClass, "PATCH");
    }

    //endregion

    //region Helpers

    // Redact secret fields (secret, jwt, publicKey) before logging a request/response body.
    private String redactSecrets(String body) {
        if (body == null) return null;
        return body.replaceAll("(\"(?:secret|jwt|publicKey)\"\\s*:\\s*\")[^\"]*\"", "$1***\"");
    }

    private <TEntity> CompletableFuture<HttpIOResponseEntity<TEntity>> sendRequestAsync(HttpIORequest request, Class<TEntity> entityClass, String method) {
        // supplyAsync without an executor runs on the common ForkJoinPool, so the blocking execute
        // call below occupies one of its threads for the whole request.
        return CompletableFuture.supplyAsync(() -> {
            HttpIOResponseEntity<TEntity> response = new HttpIOResponseEntity<>();
            try {
                // Synchronizing on this keeps two concurrent first requests from each building
                // their own client.
                synchronized (this) {
                    if (client == null) {
                        open();
                    }
                }

                // A null body is passed for GET and DELETE without content, because OkHttp rejects
                // a request body on GET.
                Request.Builder requestBuilder = new Request.Builder()
                    .url(httpUrlCombine(options.getBaseUrl(), request.getUrl()))
                    .method(method, createRequestBody(request, method));

                // Get headers
                httpSetAuthorization(request, requestBuilder);
                // Runs after the Authorization header is added; both use addHeader, so an
                // Authorization entry in the request's own headers becomes a second value rather
                // than replacing the first.
                httpSetRequestHeaders(request, requestBuilder);

                Request httpRequest = requestBuilder.build();

                // Log the call with secret fields redacted
                Log.d("HttpIOClient", method + " " + request.getUrl() + " body=" + redactSecrets(request.getBody()));

                // Do request
                try (Response httpResponse = client.newCall(httpRequest).execute()) {
                    // The try-with-resources closes the response and frees its connection, so
                    // httpBuildResponse must read the body before this block ends.
                    response = httpBuildResponse(request, httpResponse);
                }

                Log.d("HttpIOClient", method + " " + request.getUrl() + " -> " + response.getStatusCode() + " body=" + redactSecrets(response.getContentString()));

                // Deserialize the response
                if (response.isSuccess() && request.isReadAsString() && request.isJsonDeserialize()) {
                    String contentJson = response.getContentString();
                    response.setContentEntity(gson.fromJson(contentJson, entityClass));
                }

                return response;
            } catch (Exception ex) {
                Log.w("HttpIOClient", method + " " + request.getUrl() + " failed", ex);
                // The response keeps whatever was set before the failure: an empty entity if
                // building or sending failed, or the full HTTP reply if only the Gson parse
                // failed.
                response.setException(true);
                response.setException(ex);
                response.setExceptionMessage(ex.toString());
                return response;
            }
        });
    }

    private RequestBody createRequestBody(HttpIORequest request, String method) {
        // Null and empty bodies are treated alike; any non-empty body is sent as UTF-8 JSON
        // whatever the verb, so a DELETE may carry one.
        if (request.getBody() != null && !request.getBody().isEmpty()) {
            return RequestBody.create(
                request.getBody(),
                MediaType.parse("application/json; charset=utf-8")
            );
        } else if (requiresRequestBody(method)) {
            // OkHttp requires a non-null body for POST/PUT/PATCH
            return RequestBody.create(new byte[0], null);
        } else {
            // GET/DELETE without body
            return null;
        }
    }

    private boolean requiresRequestBody(String method) {
        // Method names are compared case-sensitively; the verb methods above always pass
        // upper-case names.
        return method.equals("POST") || method.equals("PUT") || method.equals("PATCH");
    }

    private void httpSetAuthorization(HttpIORequest request, Request.Builder requestBuilder) {
        // The header is added only when both parts are present, e.g. scheme Bearer and token abc
        // give Authorization: Bearer abc.
        if (request.getAuthScheme() != null && request.getAuthToken() != null) {
            requestBuilder.addHeader(
                "Authorization",
                request.getAuthScheme() + " " + request.getAuthToken()
            );
        }
    }

    private void httpSetRequestHeaders(HttpIORequest request, Request.Builder requestBuilder) {
        if (request.getHeaders() != null) {
            for (Map.Entry<String, List<String>> entry : request.getHeaders().entrySet()) {
                for (String value : entry.getValue()) {
                    // Each value listed under a name becomes its own header line rather than one
                    // comma-joined value.
                    requestBuilder.addHeader(entry.getKey(), value);
                }
            }
        }
    }

    private <TEntity> HttpIOResponseEntity<TEntity> httpBuildResponse(HttpIORequest request, Response httpResponse) throws IOException {
        HttpIOResponseEntity<TEntity> response = new HttpIOResponseEntity<>();
        response.setUrl(request.getUrl());
        response.setStatusCode(httpResponse.code());
        response.setStatusLine(httpResponse.message());
        response.setSuccess(httpResponse.isSuccessful());

        // toMultimap groups repeated response headers under one lower-cased name, so two
        // Set-Cookie lines arrive as one entry with two values.
        for (Map.Entry<String, List<String>> header : httpResponse.headers().toMultimap().entrySet()) {
            response.addHeader(header.getKey(), header.getValue());
        }

        // The body is read only in the forms the request asks for; when neither is asked, it is
        // left unread and discarded when the response closes.
        if (request.isReadAsString()) {
            response.setContentString(httpResponse.body().string());
        }
        if (request.isReadAsByteArray()) {
            response.setContentByteArray(httpResponse.body().bytes());
        }

        return response;
    }

    private static String httpUrlCombine(String baseUrl, String relativeUrl) {
        // Example: httpUrlCombine("http://host.example/", "/api/v1/test") -> "http://host.example/api/v1/test"
        return baseUrl.replaceAll("/+$", "") + "/" + relativeUrl.replaceAll("^/+", "");
    }

    //endregion
}

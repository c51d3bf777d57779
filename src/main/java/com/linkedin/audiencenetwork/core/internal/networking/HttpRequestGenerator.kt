package com.linkedin.audiencenetwork.core.internal.networking

import android.net.Uri
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody
import org.json.JSONObject

/**
 * This class is used to internally generate HTTP requests.
 */
@Suppress("LongParameterList")
internal object HttpRequestGenerator {
    /**
     * Generates an HTTP request.
     * @param httpMethod An [HttpRequest.Method] to be used for the HTTP request
     * @param requestPath A [String] designating the path segments used to generate the HTTP request
     * @param headers A [Map] designating the headers to be included in the HTTP request; defaults to an empty map
     * @param requestContentType A [String] indicating the content type to be used for the body of request:
     * "Content-Type"; defaults to "application/json"
     * @param responseContentType A [String] indicating the content type of the desired response: "Accept"; defaults to
     * "application/json"
     * @param queryParameters A [Map] containing query parameters to be used in the HTTP request; defaults to an empty
     * map
     * @param bodyParameters A [Map] containing body parameters to be used in the HTTP request; defaults to an empty map
     * @param httpRequestBody An optional [HttpRequestBody]
     * @param liUncaughtExceptionHandler A [LiUncaughtExceptionHandler] used to handle uncaught exceptions
     * @param authority A [String]? representing the authority targeted by the request; defaults to null
     * @param shouldRetryRequest A [Boolean] indicating whether the request should be retried; defaults to false
     * @return An [HttpRequest] generated from the request details passed in by the method caller
     */
    fun generate(
        httpMethod: HttpRequest.Method,
        requestPath: String,
        headers: Map<String, String> = emptyMap(),
        requestContentType: String = "application/json",
        responseContentType: String = "application/json",
        queryParameters: Map<String, String> = emptyMap(),
        bodyParameters: Map<String, String> = emptyMap(),
        httpRequestBody: HttpRequestBody? = null,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        authority: String? = null,
        shouldRetryRequest: Boolean = false,
    ): HttpRequest {
        val httpRequest =
            when (httpMethod) {
                HttpRequest.Method.GET -> {
                    generateGetRequest(
                        requestPath,
                        headers,
                        requestContentType,
                        responseContentType,
                        queryParameters,
                        authority,
                        shouldRetryRequest,
                    )
                }
                HttpRequest.Method.POST -> {
                    generatePostRequest(
                        requestPath,
                        headers,
                        requestContentType,
                        responseContentType,
                        queryParameters,
                        bodyParameters,
                        httpRequestBody,
                        liUncaughtExceptionHandler,
                        authority,
                        shouldRetryRequest,
                    )
                }
                else -> {
                    // The handler is told about the unsupported method. If that call returns, the
                    // request falls back to a GET built from the same arguments, and any body
                    // arguments are dropped.
                    liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                        TAG,
                        { unsupportedMethodMessage(httpMethod) },
                    )
                    generateGetRequest(
                        requestPath,
                        headers,
                        requestContentType,
                        responseContentType,
                        queryParameters,
                        authority,
                        shouldRetryRequest,
                    )
                }
            }

        return httpRequest
    }

    /**
     * Generates an HTTP GET request.
     * @param requestPath A [String] designating the path segments used to generate the HTTP request
     * @param headers A [Map] designating the headers to be included in the HTTP request; defaults to a empty map
     * @param requestContentType A [String] used for the "Content-Type" header within the request if this is specified
     * @param responseContentType A [String] used for the "Accept" header within the request
     * @param queryParameters A [Map] containing query parameters to be used in the HTTP request
     * @param authority A [String]? representing the authority targeted by the request
     * @return An [HttpRequest] generated from the request details passed in by the method caller
     */
    private fun generateGetRequest(
        requestPath: String,
        headers: Map<String, String> = emptyMap(),
        requestContentType: String,
        responseContentType: String,
        queryParameters: Map<String, String>,
        authority: String?,
        shouldRetryRequest: Boolean,
    ): HttpRequest {
        val httpRequest = generateHttpRequest(
            requestPath,
            headers,
            requestContentType,
            responseContentType,
            queryParameters,
            authority,
            shouldRetryRequest,
        )
        // generateHttpRequest sets no method, so it must be assigned here before the request is
        // returned.
        httpRequest.method = HttpRequest.Method.GET

        return httpRequest
    }

    /**
     * Generates a basic [HttpRequest].
     * @param requestPath A [String] designating the path segments used to generate the HTTP request
     * @param headers A [Map] designating the headers to be included in the HTTP request; defaults to a empty map
     * @param requestContentType A [String] used for the "Content-Type" header within the request if this is specified
     * @param responseContentType A [String] used for the "Accept" header within the request
     * @param queryParameters A [Map] containing query parameters to be used in the HTTP request
     * @param authority A [String]? representing the authority targeted by the request
     * @return An [HttpRequest] generated from the request details passed in by the method caller
     */
    private fun generateHttpRequest(
        requestPath: String,
        headers: Map<String, String> = emptyMap(),
        requestContentType: String,
        responseContentType: String,
        queryParameters: Map<String, String>,
        authority: String?,
        shouldRetryRequest: Boolean,
    ): HttpRequest {
        // The built URI is passed through Uri.decode, so the stored URL holds query values
        // unescaped. For example, a value "a b" appears as "a b" rather than "a%20b".
        val httpRequest = HttpRequest(
            Uri.decode(
                Uri.Builder()
                    .scheme("https")
                    .authority(authority ?: Routes.LINKEDIN_HOST)
                    .encodedPath(requestPath)
                    .also { uriBuilder ->
                        queryParameters.forEach {
                            // Query parameters are appended in the map's iteration order, and each
                            // key appears once.
                            uriBuilder.appendQueryParameter(it.key, it.value)
                        }
                    }
                    .build()
                    .toString()
            )
        )

        // These three paths never get a default Content-Type header. A caller can still set one
        // through headers, since those are applied afterwards.
        if (requestPath != "/lanSdkAccessTokens" &&
            requestPath != "/odpProxyModels" &&
            requestPath != "/lanSdkTelemetryEvents"
        ) {
            httpRequest.headers["Content-Type"] = requestContentType
        }
        // This header is always set, on every path and for both methods, unless caller headers
        // replace it.
        httpRequest.headers["X-RestLi-Protocol-Version"] = "2.0.0"
        // This path gets no default Accept header, although it keeps the protocol version header.
        if (requestPath != "/odpProxyModels") {
            httpRequest.headers["Accept"] = responseContentType
        }
        // Caller headers are applied last, so they replace any default with the same key. For
        // example, a caller "Accept" replaces responseContentType.
        headers.forEach { (key, value) ->
            httpRequest.headers[key] = value
        }
        // The retry flag is copied as given, and this generator never changes it on its own.
        httpRequest.shouldRetryRequest = shouldRetryRequest

        return httpRequest
    }

    /**
     * Generates an HTTP POST request.
     * @param requestPath A [String] designating the path segments used to generate the HTTP request
     * @param headers A [Map] designating the headers to be included in the HTTP request
     * @param queryParameters A [Map] containing query parameters to be used in the HTTP request
     * @param requestContentType A [String] used for the "Content-Type" header within the request
     * @param responseContentType A [String] used for the "Accept" header within the request
     * @param bodyParameters A [Map] containing body parameters to be used in the HTTP request
     * @param httpRequestBody An optional [HttpRequestBody]
     * @param liUncaughtExceptionHandler A [LiUncaughtExceptionHandler] used to handle uncaught exceptions
     * @param authority A [String]? representing the authority targeted by the request
     * @return An [HttpRequest] generated from the request details passed in by the method caller
     */
    private fun generatePostRequest(
        requestPath: String,
        headers: Map<String, String> = emptyMap(),
        requestContentType: String,
        responseContentType: String,
        queryParameters: Map<String, String>,
        bodyParameters: Map<String, String>,
        httpRequestBody: HttpRequestBody? = null,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        authority: String?,
        shouldRetryRequest: Boolean,
    ): HttpRequest {
        val httpRequest = generateHttpRequest(
            requestPath,
            headers,
            requestContentType,
            responseContentType,
            queryParameters,
            authority,
            shouldRetryRequest,
        )
        // The method is set after the shared headers are built. The override header below is then
        // added on top of them.
        httpRequest.method = HttpRequest.Method.POST
        if (requestPath != "/lanSdkAccessTokens" &&
            requestPath != "/odpProxyModels" &&
            requestPath != "/lanSdkTelemetryEvents"
        ) {
            // The request goes out as a POST but asks the server, through the method-override
            // header, to handle it as a GET. The same three paths are excluded here, so they are
            // handled as plain POSTs.
            httpRequest.headers["X-HTTP-Method-Override"] = "GET"
        }
        // A prepared body takes precedence, and bodyParameters are then ignored entirely.
        httpRequest.body =
            if (httpRequestBody != null) {
                // A prepared HTTP request body was passed in
                httpRequestBody
            } else {
                // Generate the body for the request from the path and content type provided
                generateRequestBody(
                    requestPath,
                    requestContentType,
                    bodyParameters,
                    liUncaughtExceptionHandler,
                )
            }

        return httpRequest
    }

    /**
     * Generates an [HttpRequestBody] to the corresponding [requestPath] in the specified [requestContentType].
     * @param requestPath A [String] representing the type of HTTP request body to generate from the specified [bodyParameters]
     * @param requestContentType A [String] indicating the content type of the request: "Content-Type"
     * @param bodyParameters A [Map] containing body parameters to be transformed within the generated [HttpRequestBody]
     * @param liUncaughtExceptionHandler A [LiUncaughtExceptionHandler] used to handle uncaught exceptions
     * @return An [HttpRequestBody] containing formatted [bodyParameters] according to [requestContentType]
     */
    private fun generateRequestBody(
        requestPath: String,
        requestContentType: String,
        bodyParameters: Map<String, String>,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    ): HttpRequestBody {
        return when (requestContentType) {
            "application/x-www-form-urlencoded" -> HttpRequestBody(requestContentType) {
                // Keys and values are joined as given, with no encoding step here. For example,
                // {"a":"1","b":"2"} gives "a=1&b=2", and an empty map gives "".
                bodyParameters.map { "${it.key}=${it.value}" }.joinToString("&")
            }
            "application/json" -> HttpRequestBody(requestContentType) {
                // Each entry becomes a JSON string member, and an empty map gives "{}".
                JSONObject(bodyParameters).toString()
            }
            "text/plain" -> {
                // For this path the keys are dropped and only the values are sent, one per line.
                // For example, {"a":"x","b":"y"} gives "x\ny".
                if (requestPath == "/lanSdkAccessTokens") {
                    // Plain-text body for the access token request
                    HttpRequestBody(requestContentType) {
                        bodyParameters.values.joinToString(separator = "\n")
                    }
                } else {
                    // Default plain-text body flow
                    HttpRequestBody(requestContentType) {
                        // Each entry becomes "key - value" on its own line, so {"a":"x","b":"y"}
                        // gives "a - x\nb - y". An empty map gives an empty body.
                        bodyParameters.entries.joinToString(
                            separator = "\n",
                            transform = {
                                "${it.key} - ${it.value}"
                            },
                        )
                    }
                }
            }
            else -> {
                // After reporting, the body falls back to JSON. The body is labelled
                // application/json no matter what requestContentType held.
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                    TAG,
                    { unsupportedContentTypeMessage(requestContentType) },
                )
                // Fall back to a JSON body
                HttpRequestBody("application/json") {
                    JSONObject(bodyParameters).toString()
                }
            }
        }
    }
}

/**
 * The tag to be used for logging errors related to [HttpRequestGenerator]
 */
private const val TAG: String = "HttpRequestGenerator"

/**
 * Generates a [String] indicating that an HTTP method is unsupported.
 * @param httpMethod An [HttpRequest.Method] that is not supported by the SDK
 * @return A [String] indicating that the specified [HttpRequest.Method] is unsupported
 */
private fun unsupportedMethodMessage(httpMethod: HttpRequest.Method): String =
    "A http method of '${httpMethod.name.lowercase()}' is not supported."

/**
 * Generates a [String] indicating that an HTTP [requestContentType] is unsupported.
 * @param requestContentType A [String] indicating that -- for an HTTP request -- the specified type is not supported by the SDK
 * @return A [String] indicating that the specified [requestContentType] is unsupported
 */
private fun unsupportedContentTypeMessage(requestContentType: String): String =
    "$requestContentType is not a supported content type."

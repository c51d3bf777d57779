/*
 * Attaches a bearer token to every outgoing request and reacts to rejected responses. On the
 * request path, the cached token is read and, when present, written into the Authorization header.
 * When it is missing, a background fetch is started and the request is reported as failed, so the
 * caller must retry later. On the response path, a 401 revokes the current token and starts a
 * fresh fetch, so later retries can pick up a new token. The authentication service is resolved
 * through dagger's Lazy on each use rather than being held directly.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import dagger.Lazy
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

internal class AuthHttpInterceptor @Inject constructor(
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    private val authenticationService: Lazy<AuthenticationService>,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
) : HttpInterceptor {
    override fun shouldIntercept(httpRequest: HttpRequest): Boolean {
        // All requests should go through interception to add the AuthHeader field in the request.
        return true
    }

    override fun intercept(httpRequest: HttpRequest): HttpInterceptResult {
        // A null result selects the failure branch. The header is only set when a token exists.
        val authResult = authenticationService.get().getAccessToken()
        logger.debug(
            "AuthHttpInterceptor",
            { "Intercepting request, access token ${if (authResult != null) "available" else "missing"}: $httpRequest" },
        )
        return if (authResult != null) {
            // The request's header map is changed in place, so the caller's request object carries
            // the header after this returns.
            httpRequest.headers["Authorization"] = "Bearer " + authResult.token
            logger.debug(
                "AuthHttpInterceptor",
                { "Added the 'Authorization' header, request now has ${httpRequest.headers.size} headers" },
            )
            // The success result carries no message, unlike the false result returned when no
            // token exists.
            HttpInterceptResult(true, null)
        } else {
            // Fetch a new AccessToken from the server on the IO context.
            CoroutineScope(ioCoroutineContext).launch {
                authenticationService.get().fetchAccessToken()
            }
            // The launched fetch is not awaited, so this returns at once and the current request
            // is not sent with a token.
            HttpInterceptResult(
                false,
                "Failed to fetch 'AccessToken' from cache. " +
                    "Triggered the request to fetch 'AccessToken' from server, " +
                    "so retry this network request again after some time.",
            )
        }
    }

    override fun <T> intercept(httpResponse: HttpResponse<T>) {
        if (httpResponse.statusCode == 401) {
            logger.debug(
                "AuthHttpInterceptor",
                { "Received status ${httpResponse.statusCode}, revoking the access token" },
            )
            // The revoke runs synchronously before the asynchronous fetch is launched, so it
            // always completes first.
            authenticationService.get().revokeAccessToken()
            // Fetch a new AccessToken from the server on the IO context.
            CoroutineScope(ioCoroutineContext).launch {
                authenticationService.get().fetchAccessToken()
            }
        }
    }
}

package com.linkedin.audiencenetwork.core.internal.telemetry

import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject
import dagger.Lazy
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext

/**
 * An implementation of [TelemetryService]
 */
internal class TelemetryServiceImpl @Inject constructor(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    coreService: CoreService,
    private val networkService: NetworkService,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val lanSdkDataProvider: Lazy<LanSdkDataProvider>
) : TelemetryService {
    /**
     * Event buffer queues, one per severity level.
     */
    private val infoEventsBufferQueue: ArrayDeque<JsonObject> = ArrayDeque(15)
    /**
     * The initial capacities match the dispatch thresholds in reportEvent (INFO 15, WARNING 10,
     * CRITICAL 5). ArrayDeque grows past them, so they are not caps.
     */
    private val warningEventsBufferQueue: ArrayDeque<JsonObject> = ArrayDeque(10)
    private val criticalEventsBufferQueue: ArrayDeque<JsonObject> = ArrayDeque(5)

    /**
     * Register for app component callbacks to force send events
     */
    init {
        // Every app component callback flushes all three severity queues.
        coreService.addAppComponentCallback { forceSendEvents() }
    }

    /**
     * Logs telemetry events based on severity.
     *
     * @param event The telemetry event to log.
     * @param forceSend Whether the event should be sent immediately.
     */
    private fun logEvent(event: TelemetryEvent, forceSend: Boolean) {
        // The message is a lambda, so the string is only built if the logger evaluates it.
        val msg: () -> String = { "Telemetry event reported (forceSend: $forceSend): $event" }
        when (event.severity) {
            TelemetryEventSeverity.INFO ->
                logger.info("TelemetryServiceImpl", msg)

            TelemetryEventSeverity.WARNING ->
                logger.warn("TelemetryServiceImpl", msg)

            TelemetryEventSeverity.CRITICAL ->
                logger.error("TelemetryServiceImpl", msg)

            else -> {} // Do not log any events
        }
    }

    /**
     * Sends the events in an [eventsBufferQueue] to a telemetry backend.
     *
     * @param eventsBufferQueue The buffer queue to send.
     */
    private fun sendEvents(eventsBufferQueue: ArrayDeque<JsonObject>) {
        // An empty queue produces no coroutine and no request.
        if (eventsBufferQueue.isEmpty()) return

        // The send runs in a new scope on the IO context. sendEvents returns at once, and the
        // queue is copied later, under its lock, when the coroutine builds the body.
        CoroutineScope(ioCoroutineContext).launch {
            val lanSdkClientInJSONFormat = lanSdkDataProvider.get().lanSdkClientInJSONFormat
            val sentEvents = synchronized(eventsBufferQueue) { eventsBufferQueue.toList() }
            // The "events" value is the copy's toString. A list renders as "[e1, e2]" and each
            // JsonObject renders as JSON text, so the result is a JSON array in string form.
            val request = HttpRequestGenerator.generate(
                httpMethod = HttpRequest.Method.POST,
                requestPath = "/lanSdkTelemetryEvents",
                headers = mapOf("X-RestLi-Method" to "action"),
                requestContentType = "application/json",
                queryParameters = mapOf("action" to "submit"),
                bodyParameters = mapOf(
                    "lanSdkClient" to lanSdkClientInJSONFormat,
                    "events" to sentEvents.toString()
                ),
                liUncaughtExceptionHandler = liUncaughtExceptionHandler
            )
            // The response handler receives the queue and the events that were sent from it.
            networkService.execute(request, sendEventsResponseHandler(this@TelemetryServiceImpl, eventsBufferQueue, sentEvents), JSONObject::class.java)
        }
    }

    /**
     * Forces the delivery of events for telemetry service.
     * Sends all events immediately for each severity level.
     */
    override fun forceSendEvents() {
        // All three queues are dispatched in INFO, WARNING, CRITICAL order, and each one is
        // skipped if empty.
        logger.debug("TelemetryServiceImpl", { "Force sending telemetry events" })

        logger.debug("TelemetryServiceImpl", {
            "Dispatching ${infoEventsBufferQueue.size} INFO events to the server"
        })
        sendEvents(infoEventsBufferQueue)

        logger.debug("TelemetryServiceImpl", {
            "Dispatching ${warningEventsBufferQueue.size} WARNING events to the server"
        })
        sendEvents(warningEventsBufferQueue)

        logger.debug("TelemetryServiceImpl", {
            "Dispatching ${criticalEventsBufferQueue.size} CRITICAL events to the server"
        })
        sendEvents(criticalEventsBufferQueue)
    }

    /**
     * Reports an event to telemetry backend based on [event] severity level.
     *
     * The event is added to the appropriate buffer queue, and if the queue's
     * max size has been reached, the queue is sent.
     *
     * @param event The telemetry event to report.
     * @param forceSend Whether the event should be sent immediately.
     *
     */
    override fun reportEvent(event: TelemetryEvent, forceSend: Boolean) {
        logEvent(event, forceSend)

        // Events are buffered as JSON objects, not as TelemetryEvent instances.
        val jsonEvent = Json.encodeToJsonElement(TelemetryEvent.serializer(), event).jsonObject

        // Severities other than the three below are logged by logEvent but never buffered or sent.
        when (event.severity) {
            TelemetryEventSeverity.INFO -> {
                // The size check runs after the add, so the 15th buffered INFO event triggers
                // dispatch. With forceSend, even a single event is sent.
                synchronized(infoEventsBufferQueue) { infoEventsBufferQueue.add(jsonEvent) }
                // Check if the buffer queue has reached its max size or if it should force send events
                if (infoEventsBufferQueue.size >= 15 || forceSend) {
                    logger.debug("TelemetryServiceImpl", {
                        "Dispatching ${infoEventsBufferQueue.size} INFO events to the server"
                    })
                    sendEvents(infoEventsBufferQueue)
                }
            }

            TelemetryEventSeverity.WARNING -> {
                synchronized(warningEventsBufferQueue) { warningEventsBufferQueue.add(jsonEvent) }
                // The 10th buffered WARNING event, or any event with forceSend, triggers dispatch.
                if (warningEventsBufferQueue.size >= 10 || forceSend) {
                    logger.debug("TelemetryServiceImpl", {
                        "Dispatching ${warningEventsBufferQueue.size} WARNING events to the server"
                    })
                    sendEvents(warningEventsBufferQueue)
                }
            }

            TelemetryEventSeverity.CRITICAL -> {
                synchronized(criticalEventsBufferQueue) { criticalEventsBufferQueue.add(jsonEvent) }
                // The 5th buffered CRITICAL event, or any event with forceSend, triggers dispatch.
                if (criticalEventsBufferQueue.size >= 5 || forceSend) {
                    logger.debug("TelemetryServiceImpl", {
                        "Dispatching ${criticalEventsBufferQueue.size} CRITICAL events to the server"
                    })
                    sendEvents(criticalEventsBufferQueue)
                }
            }

            else -> {} // Do not add any events
        }
    }

    /**
     * Shuts down the telemetry service and clears the data from
     * each event buffer queues.
     */
    override fun shutdown() {
        // Clearing runs asynchronously on the IO context, so the queues may still hold events when
        // shutdown returns.
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug("TelemetryServiceImpl", { "Shutting down telemetry service" })
            synchronized(infoEventsBufferQueue) { infoEventsBufferQueue.clear() }
            synchronized(warningEventsBufferQueue) { warningEventsBufferQueue.clear() }
            synchronized(criticalEventsBufferQueue) { criticalEventsBufferQueue.clear() }
        }
    }
}

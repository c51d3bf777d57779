/*
 * Builds the client, device and publisher descriptors from injected SDK properties and Android
 * Build values. Every property is a getter that rebuilds its object on each access, and none is
 * cached. The client nests the device and publisher, and the publisher nests the mobile publisher.
 * The JSON form serializes a freshly built client with kotlinx.serialization.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import android.os.Build
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkClient
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.data.LanSdkDevice
import com.linkedin.audiencenetwork.core.data.LanSdkPublisher
import com.linkedin.audiencenetwork.core.data.MobilePublisher
import kotlinx.serialization.json.Json
import javax.inject.Inject

internal class LanSdkDataProviderImpl @Inject constructor(
    @SdkProperty("CLIENT_APPLICATION_ID")
    private val clientAppId: String,
    @SdkProperty("CLIENT_VERSION")
    private val clientVersion: String,
    @SdkProperty("LAN_SDK_VERSION")
    private val lanSdkVersion: String,
    private val authenticationService: AuthenticationService,
) : LanSdkDataProvider {

    override val lanSdkClient: LanSdkClient
        get() {
            // The session UUID is requested from the authentication service on every access.
            return LanSdkClient(
                authenticationService.getClientSessionUUID(),
                lanSdkDevice,
                lanSdkPublisher,
            )
        }

    /**
     * Each read builds a new client, so it reflects the current session UUID.
     */
    override val lanSdkClientInJSONFormat: String
        get() = Json.encodeToString(LanSdkClient.serializer(), lanSdkClient)

    override val lanSdkDevice: LanSdkDevice
        get() {
            val model = Build.MODEL
            val brand = Build.BRAND
            val deviceModel = when {
                // If either value is unknown, the whole result is "unknown" rather than a partial
                // name.
                model == Build.UNKNOWN || brand == Build.UNKNOWN -> "unknown"
                // If the model already contains the brand, the model name alone is sufficient
                // for identifying a device.
                model.contains(brand, ignoreCase = true) -> model
                // Otherwise, the first character of the brand name is capitalized, and this
                // string is prefixed to the device model followed by a space.
                else -> brand.replaceFirstChar { it.titlecaseChar() } + " " + model
            }
            return LanSdkDevice(
                Build.VERSION.SDK_INT.toString(),
                "ANDROID",
                "Android OS",
                deviceModel,
            )
        }

    override val lanSdkPublisher: LanSdkPublisher
        get() {
            return LanSdkPublisher(
                mobilePublisher,
            )
        }

    override val mobilePublisher: MobilePublisher
        get() {
            return MobilePublisher(
                clientVersion,
                lanSdkVersion.split("-")[0],
                clientAppId,
            )
        }
}

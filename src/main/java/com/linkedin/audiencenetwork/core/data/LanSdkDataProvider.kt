/*
 * Exposes the client description whole, as JSON text and by part; the JSON text feeds the bidder
 * token query.
 */
package com.linkedin.audiencenetwork.core.data

/**
 * Describes this SDK's client (session, device and publisher) to the API server.
 */
interface LanSdkDataProvider {
    val lanSdkClient: LanSdkClient
    val lanSdkClientInJSONFormat: String
    val lanSdkDevice: LanSdkDevice
    val lanSdkPublisher: LanSdkPublisher
    val mobilePublisher: MobilePublisher
}

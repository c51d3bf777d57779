/*
 * Models the client description as nested serializable DataModels. A session UUID sits beside the
 * device's OS and model and the publisher's client version, SDK version and app id.
 * CoreServiceImpl sends its JSON form with each bidder token request.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

@Serializable
data class LanSdkClient(
    val clientSessionUUID: String,
    val lanSdkDevice: LanSdkDevice,
    val lanSdkPublisher: LanSdkPublisher
) : DataModel

@Serializable
data class LanSdkDevice(
    val osVersion: String,
    val platform: String,
    val osName: String,
    val deviceModel: String
) : DataModel

@Serializable
data class LanSdkPublisher(val mobilePublisher: MobilePublisher) : DataModel

@Serializable
data class MobilePublisher(
    val clientVersion: String,
    val lanSdkVersion: String,
    val clientAppId: String
) : DataModel

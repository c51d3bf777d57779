package com.linkedin.audiencenetwork.core.data

/**
 * Marks a model that the network service parses with Gson and the stores keep as JSON.
 */
interface DataModel

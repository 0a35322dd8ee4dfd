package com.obmeren.obd.data.model.network.response

/**
 * The backend's checkout reply: the tracking id the bePaid order carries.
 */
data class TrackingIdResponse(val trackingId: Long)

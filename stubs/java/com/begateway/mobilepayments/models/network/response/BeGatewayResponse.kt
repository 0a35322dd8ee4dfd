// Stand-in for the bePaid (BeGateway) mobile payments SDK 2.x: the payment response models.
package com.begateway.mobilepayments.models.network.response

enum class ResponseStatus { SUCCESS, TIME_OUT, INCOMPLETE, CANCELED, FAILED, ERROR }

class BeGatewayResponse(val status: ResponseStatus, val message: String? = null)

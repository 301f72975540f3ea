package com.evrelor.extrafm.services.network.model

import com.google.gson.annotations.SerializedName

/**
 * Payment form url api response data transfer object
 */
data class PaymentFormUrlDTO(@SerializedName("form_url") val formUrl: String)

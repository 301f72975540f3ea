package com.evrelor.extrafm.services.contract

/**
 * A single unit of work started through run.
 */
interface ExtraRequest {

    /**
     * Execute the request
     */
    fun run()
}

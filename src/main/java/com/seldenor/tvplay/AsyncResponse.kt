/*
 * Declares a callback that receives a nullable string result when an operation finishes.
 */
package com.seldenor.tvplay

interface AsyncResponse {
    fun processFinish(output:String?)
}

/*
 * Enumerates call states, each carrying a string value equal to its constant name.
 */
package com.selteno.elder

enum class VOIPStatus(val strVal: String) {
    Calling("Calling"),
    Talking("Talking"),
    Closing("Closing"),
    Failing("Failing")
}

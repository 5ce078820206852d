/*
 * Lists three languages, each with a fixed integer code in intVal.
 */
package com.selteno.elder

enum class LangType(val intVal: Int) {
    ENG(1),
    CHT(2),
    CHS(3)
}

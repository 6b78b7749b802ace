/*
 * Holds one mutable playbtn flag, which starts out false.
 */
package com.raltafen.fiveminsofme

class Model_condition {
    var playbtn:Boolean = false
}

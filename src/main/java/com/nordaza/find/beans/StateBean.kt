/*
 * Holds a mutable state code and a name fixed at construction.
 */
package com.nordaza.find.beans

class StateBean {
    var state = 6
    var name = "未知"
        private set

    constructor() {}
    constructor(name: String) {
        this.name = name
    }
}

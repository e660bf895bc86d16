/*
 * Holds an experiment condition group and its result group, both empty by default, and toString
 * prints both.
 */
package com.wellevex.ad.bean

class InitResult {
    var conditionGroup = ""      // 实验组
    var resultGroup = ""         // 实验组结果

    constructor()

    constructor(conditionGroup: String, resultGroup: String) {
        this.conditionGroup = conditionGroup
        this.resultGroup = resultGroup
    }

    override fun toString(): String {
        return "conditionGroup='$conditionGroup', resultGroup='$resultGroup'"
    }
}

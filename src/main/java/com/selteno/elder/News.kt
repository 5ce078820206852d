/*
 * Realm-persisted news record keyed by an integer id, with every other field, including
 * timestamps, stored as a string defaulting to empty.
 */
package com.selteno.elder

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class News : RealmModel {
    @PrimaryKey
    var id: Int = 0
    var title = ""
    var picture = ""
    var intro = ""
    var content = ""
    var createtime = ""
    var updatetime = ""
}

package com.selteno.elder

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * Realm model keyed by id, filled from the FAQ list like News.
 */
@RealmClass
open class FAQ : RealmModel {
    @PrimaryKey
    var id: Int = 0
    var title = ""
    var picture = ""
    var intro = ""
    var content = ""
}

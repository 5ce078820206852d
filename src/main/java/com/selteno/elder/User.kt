/*
 * Realm-persisted user record keyed by an integer id; every other field, including the times and
 * the deletion flag, is a string defaulting to empty.
 */
package com.selteno.elder

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class User : RealmModel {
    @PrimaryKey
    var id: Int = 0
    var nickname = ""
    var uno = ""
    var addtime = ""
    var lastlogin = ""
    var isdel = ""
    var phone = ""
}

/*
 * Realm model of a member record keyed by id; JPushReceiver uses the first member's phone as the
 * push alias.
 */
package com.selteno.elder

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Member : RealmModel {
    @PrimaryKey
    var id: Int = 0

    var uno = ""
    var uname = ""
    var phone = ""
    var online = ""
    var lastlogin = ""
    var pwdmd5 = ""
}

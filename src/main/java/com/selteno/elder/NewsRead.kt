/*
 * Realm record that stores only an integer id, which its primary key keeps unique.
 */
package com.selteno.elder

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class NewsRead : RealmModel {
    @PrimaryKey
    var id: Int = 0
}

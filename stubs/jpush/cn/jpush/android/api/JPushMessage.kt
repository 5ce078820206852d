// Stand-in for the push service's Android client: the result of a tag or alias operation.
package cn.jpush.android.api

import java.io.Serializable

data class JPushMessage(val sequence: Int, val tags: Set<String>?, val alias: String?) : Serializable

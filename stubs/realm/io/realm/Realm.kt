// Stand-in for the Realm Android library (its native library needs Android's own libc): an
// object store in memory with the members this app calls. Objects are kept per class and keyed
// by their @PrimaryKey field; queries read fields by name.
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field

interface RealmModel

enum class Sort { ASCENDING, DESCENDING }

class Realm private constructor() {
    fun interface Transaction {
        fun execute(realm: Realm)
    }

    private val tables = HashMap<Class<*>, LinkedHashMap<Any?, RealmModel>>()

    internal fun table(clazz: Class<*>) = tables.getOrPut(clazz) { LinkedHashMap() }

    fun <E : RealmModel> where(clazz: Class<E>) = RealmQuery(this, clazz)

    /**
     * Unlike Realm, which cancels the write when the transaction throws, this stub only holds a
     * lock, so changes made before an exception stay.
     */
    fun executeTransaction(transaction: Transaction) = synchronized(this) { transaction.execute(this) }

    fun deleteAll() = tables.clear()

    fun <E : RealmModel> copyToRealmOrUpdate(objects: Iterable<E>): List<E> {
        objects.forEach { insertOrUpdate(it) }
        return objects.toList()
    }

    fun insertOrUpdate(model: RealmModel) {
        val key = model.javaClass.declaredFields.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
        table(model.javaClass)[key?.let { read(it, model) } ?: Any()] = model
    }

    companion object {
        private val defaultInstance = Realm()

        /**
         * Does nothing here, while Realm's init loads and sets up the library.
         */
        @JvmStatic
        fun init(context: Context) {}

        @JvmStatic
        fun getDefaultInstance() = defaultInstance

        internal fun read(field: Field, model: Any): Any? {
            field.isAccessible = true
            return field.get(model)
        }
    }
}

class RealmQuery<E : RealmModel>(private val realm: Realm, private val clazz: Class<E>) {
    private val filters = ArrayList<(E) -> Boolean>()
    private var order: Comparator<E>? = null
    private var limit = Long.MAX_VALUE

    private fun value(model: E, fieldName: String) = Realm.read(clazz.getDeclaredField(fieldName), model)

    fun equalTo(fieldName: String, value: Int?): RealmQuery<E> {
        filters.add { value(it, fieldName) == value }
        return this
    }

    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<E> {
        @Suppress("UNCHECKED_CAST")
        val ascending = compareBy<E> { value(it, fieldName) as Comparable<Any>? }
        order = if (sortOrder == Sort.ASCENDING) ascending else ascending.reversed()
        return this
    }

    fun limit(limit: Long): RealmQuery<E> {
        this.limit = limit
        return this
    }

    /**
     * Returns a fixed snapshot, unlike Realm, whose results update live as the store changes.
     */
    fun findAll(): RealmResults<E> {
        @Suppress("UNCHECKED_CAST")
        var found = (realm.table(clazz).values.toList() as List<E>).filter { model -> filters.all { it(model) } }
        order?.let { found = found.sortedWith(it) }
        return RealmResults(realm, clazz, found.take(minOf(limit, Int.MAX_VALUE.toLong()).toInt()))
    }

    fun findFirst(): E? = findAll().firstOrNull()

    fun count(): Long = findAll().size.toLong()
}

class RealmResults<E : RealmModel> internal constructor(
    private val realm: Realm,
    private val clazz: Class<E>,
    private val items: List<E>
) : AbstractList<E>() {
    override val size get() = items.size

    override fun get(index: Int) = items[index]

    fun deleteAllFromRealm(): Boolean {
        val table = realm.table(clazz)
        return table.values.removeAll { model -> items.any { it === model } }
    }
}

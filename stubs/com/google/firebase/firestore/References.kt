// Stand-in for Cloud Firestore references, queries and snapshots (not served by any registry
// here): they read and write the in-memory database held by FirebaseFirestore.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    val path: String,
    internal val filters: List<Filter> = emptyList(),
    internal val orders: List<Order> = emptyList(),
    internal val limit: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    internal class Order(val field: String, val direction: Direction)

    internal class Filter(private val field: String, private val test: (Any?) -> Boolean) {
        fun matches(data: Map<String, Any?>): Boolean = Paths.has(data, field) && test(Paths.get(data, field))
    }

    private fun refine(filter: Filter? = null, order: Order? = null, limit: Long? = this.limit) =
        Query(firestore, path, filters + listOfNotNull(filter), orders + listOfNotNull(order), limit)

    fun whereEqualTo(field: String, value: Any?): Query {
        val expected = Values.plain(value)
        return refine(filter = Filter(field) { Values.same(it, expected) })
    }

    fun whereArrayContains(field: String, value: Any): Query {
        val expected = Values.plain(value)
        return refine(filter = Filter(field) { list -> list is List<*> && list.any { Values.same(it, expected) } })
    }

    /**
     * An empty or arbitrarily long list is accepted here, unlike Firestore, which throws
     * IllegalArgumentException for an empty list or one over its size limit.
     */
    fun whereIn(field: String, values: List<Any?>): Query {
        val expected = values.map { Values.plain(it) }
        return refine(filter = Filter(field) { actual -> expected.any { Values.same(actual, it) } })
    }

    fun orderBy(field: String, direction: Direction): Query = refine(order = Order(field, direction))

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return refine(limit = limit)
    }

    /**
     * The returned task is already complete and holds a snapshot taken at call time, unlike
     * Firestore's get(), whose task completes later on its own threads.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(firestore.snapshot(this))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.watch({ firestore.snapshot(this) }, { snap -> snap.documents.map { it.id to it.data } }, listener)
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {

    /** A reference to a new document with a generated 20-character id. */
    fun document(): DocumentReference = document(autoId())

    fun document(documentPath: String): DocumentReference {
        val sub = Paths.clean(documentPath)
        require(sub.isNotEmpty() && Paths.segments(sub) % 2 == 1) { "Invalid document path: $documentPath" }
        return DocumentReference(firestore, "$path/$sub")
    }

    /**
     * The returned task is already complete and carries the write's outcome, unlike Firestore's
     * add(), whose task completes only when the server acknowledges the write.
     */
    fun add(data: Any): Task<DocumentReference> {
        val ref = document()
        val write = ref.set(data)
        return if (write.isSuccessful) Tasks.forResult(ref) else Tasks.forException(write.exception!!)
    }

    private fun autoId(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return String(CharArray(20) { chars[random.nextInt(chars.length)] })
    }

    private companion object {
        val random = SecureRandom()
    }
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {

    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference {
        val sub = Paths.clean(collectionPath)
        require(sub.isNotEmpty() && Paths.segments(sub) % 2 == 1) { "Invalid collection path: $collectionPath" }
        return CollectionReference(firestore, "$path/$sub")
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.snapshot(this))

    fun set(data: Any): Task<Void?> = firestore.commitTask(Write.Put(path, Values.document(data), merge = false))

    fun set(data: Any, options: SetOptions): Task<Void?> =
        firestore.commitTask(Write.Put(path, Values.document(data), options.merge))

    fun update(data: Map<String, Any?>): Task<Void?> =
        firestore.commitTask(Write.Patch(path, data.entries.map { it.key to it.value }))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void?> =
        firestore.commitTask(Write.Patch(path, Write.pairs(field, value, moreFieldsAndValues)))

    fun delete(): Task<Void?> = firestore.commitTask(Write.Remove(path))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.watch({ firestore.snapshot(this) }, { snap -> snap.data }, listener)

    override fun equals(other: Any?): Boolean =
        other is DocumentReference && other.firestore === firestore && other.path == path

    override fun hashCode(): Int = path.hashCode()
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {

    val id: String get() = reference.id

    fun exists(): Boolean = fields != null

    /** A copy of the document's fields, or null when the document does not exist. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields?.let { Values.copyMap(it) as Map<String, Any> }

    /** The value at a field path such as "status" or "mv.anchorLat". */
    fun get(field: String): Any? = fields?.let { Values.plain(Paths.get(it, field)) }

    /**
     * A field holding another type gives null here, and so does getBoolean below, unlike
     * Firestore, which throws RuntimeException.
     */
    fun getString(field: String): String? = get(field) as? String

    fun getBoolean(field: String): Boolean? = get(field) as? Boolean

    fun <T : Any> toObject(valueType: Class<T>): T? = fields?.let { Values.toObject(it, valueType) }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {

    fun size(): Int = documents.size

    fun <T : Any> toObjects(clazz: Class<T>): List<T> = documents.mapNotNull { it.toObject(clazz) }
}

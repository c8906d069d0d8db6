// Stand-in for Cloud Firestore (not served by any registry here): an in-memory document database
// for local runs and tests. Writes apply at once, every Task comes back already completed, and
// snapshot listeners are called synchronously on the thread that made the change.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.TreeMap

class FirebaseFirestore private constructor() {

    // Document path ("users/u1", "users/u1/contacts/c1") -> field data (plain maps, lists, values).
    private val docs = TreeMap<String, Map<String, Any?>>()
    private val watches = ArrayList<Watch<*>>()

    // Guards the documents and the listener list; the functions stand-in holds it while it computes.
    internal val lock = Any()

    fun collection(collectionPath: String): CollectionReference {
        // Empty segments from repeated, leading or trailing slashes are dropped here, so a path
        // containing "//" is accepted; Cloud Firestore rejects such a path with an
        // IllegalArgumentException.
        val path = Paths.clean(collectionPath)
        require(path.isNotEmpty() && Paths.segments(path) % 2 == 1) { "Invalid collection path: $collectionPath" }
        return CollectionReference(this, path)
    }

    /** Runs [function] atomically: no other change happens between its reads and its writes. */
    fun <TResult> runTransaction(function: Transaction.Function<TResult>): Task<TResult> =
        synchronized(lock) {
            try {
                val transaction = Transaction(this)
                // The function runs exactly once, on the calling thread, while the lock is held.
                // Cloud Firestore runs it off the calling thread and may run it again if a
                // document it read changes before the commit.
                val result = function.apply(transaction)
                commit(transaction.writes)
                Tasks.forResult(result)
            } catch (e: Exception) {
                Tasks.forException(e)
            }
        }

    /** Test hook: removes every document and every snapshot listener. */
    fun clearAll() {
        synchronized(lock) {
            docs.clear()
            watches.forEach { it.active = false }
            watches.clear()
        }
    }

    // ---- internals used by the references, snapshots and transactions ----

    internal fun snapshot(ref: DocumentReference): DocumentSnapshot = synchronized(lock) {
        DocumentSnapshot(ref, docs[ref.path]?.let { Values.copyMap(it) })
    }

    internal fun snapshot(query: Query): QuerySnapshot = synchronized(lock) {
        val prefix = query.path + "/"
        var found = docs.subMap(prefix, prefix + '\uffff').entries
            .filter { (path, _) -> '/' !in path.substring(prefix.length) }
            .filter { (_, data) -> query.filters.all { it.matches(data) } }
        for (order in query.orders.asReversed()) {
            found = found.filter { (_, data) -> Paths.has(data, order.field) }
                .sortedWith { a, b ->
                    val c = Values.compare(Paths.get(a.value, order.field), Paths.get(b.value, order.field))
                    if (order.direction == Query.Direction.DESCENDING) -c else c
                }
        }
        if (query.limit != null) found = found.take(query.limit.toInt())
        QuerySnapshot(found.map { (path, data) -> DocumentSnapshot(DocumentReference(this, path), Values.copyMap(data)) })
    }

    internal fun commit(writes: List<Write>) {
        synchronized(lock) {
            val staged = LinkedHashMap<String, Map<String, Any?>?>()
            for (write in writes) {
                val current = if (write.path in staged) staged[write.path] else docs[write.path]
                staged[write.path] = write.applyTo(current)
            }
            for ((path, data) in staged) {
                if (data == null) docs.remove(path) else docs[path] = data
            }
            for (watch in watches.toList()) watch.refresh()
        }
    }

    internal fun commitTask(vararg writes: Write): Task<Void?> =
        try {
            commit(writes.toList())
            Tasks.forResult(null)
        } catch (e: FirebaseFirestoreException) {
            Tasks.forException(e)
        }

    internal fun <S> watch(read: () -> S, state: (S) -> Any?, listener: EventListener<S>): ListenerRegistration {
        val watch = Watch(read, state, listener)
        synchronized(lock) {
            watches += watch
            watch.refresh()
        }
        return ListenerRegistration {
            synchronized(lock) {
                watch.active = false
                watches -= watch
            }
        }
    }

    // One snapshot listener: it is told about the first state and then about every state that
    // differs from the last one it saw.
    private class Watch<S>(
        private val read: () -> S,
        private val state: (S) -> Any?,
        private val listener: EventListener<S>,
    ) {
        var active = true
        private var delivered = false
        private var last: Any? = null

        fun refresh() {
            if (!active) return
            val snapshot = read()
            val now = state(snapshot)
            if (delivered && now == last) return
            delivered = true
            last = now
            listener.onEvent(snapshot, null)
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

/** Listener for document and query snapshots: exactly one of the two arguments is non-null. */
fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    /**
     * Only these two codes exist in this stub. The public class has many more, such as ABORTED and
     * UNAVAILABLE.
     */
    enum class Code { NOT_FOUND, PERMISSION_DENIED }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

/** Marks a property (or its getter) that toObject() and set(object) leave out. */
@Target(
    AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY,
    AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER,
)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude

/** Special values resolved against the stored value when a write is applied. */
sealed class FieldValue {
    internal class Increment(val by: Long) : FieldValue()
    internal class ArrayUnion(val items: List<Any?>) : FieldValue()

    /**
     * This stub offers only a whole-number increment and arrayUnion. The public class also has
     * delete, serverTimestamp, arrayRemove and a floating-point increment.
     */
    companion object {
        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)

        @JvmStatic
        fun arrayUnion(vararg elements: Any?): FieldValue = ArrayUnion(elements.map { Values.plain(it) })
    }
}

class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = ArrayList<Write>()

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    fun get(documentRef: DocumentReference): DocumentSnapshot = firestore.snapshot(documentRef)

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions): Transaction =
        apply { writes += Write.Put(documentRef.path, Values.document(data), options.merge) }

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): Transaction =
        apply { writes += Write.Patch(documentRef.path, Write.pairs(field, value, moreFieldsAndValues)) }
}

// One pending change to one document; applyTo() returns the document's new data (null = deleted).
internal sealed class Write(val path: String) {

    abstract fun applyTo(current: Map<String, Any?>?): Map<String, Any?>?

    class Put(path: String, private val data: Map<String, Any?>, private val merge: Boolean) : Write(path) {
        override fun applyTo(current: Map<String, Any?>?): Map<String, Any?> =
            if (merge && current != null) Values.merge(Values.copyMap(current), data)
            else Values.merge(LinkedHashMap(), data)
    }

    class Patch(path: String, private val fields: List<Pair<String, Any?>>) : Write(path) {
        override fun applyTo(current: Map<String, Any?>?): Map<String, Any?> {
            current ?: throw FirebaseFirestoreException(
                "NOT_FOUND: No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND,
            )
            val result = Values.copyMap(current)
            for ((field, value) in fields) {
                Paths.put(result, field, Values.resolve(Values.plain(value), Paths.get(result, field)))
            }
            return result
        }
    }

    class Remove(path: String) : Write(path) {
        override fun applyTo(current: Map<String, Any?>?): Map<String, Any?>? = null
    }

    companion object {
        fun pairs(field: String, value: Any?, more: Array<out Any?>): List<Pair<String, Any?>> {
            require(more.size % 2 == 0) { "update() needs field and value pairs" }
            return listOf(field to value) + more.toList().chunked(2).map { (k, v) -> k.toString() to v }
        }
    }
}

// Slash-separated document paths and dot-separated field paths.
internal object Paths {
    fun clean(path: String): String = path.split('/').filter { it.isNotEmpty() }.joinToString("/")

    fun segments(path: String): Int = path.split('/').size

    fun get(data: Map<String, Any?>, field: String): Any? {
        var node: Any? = data
        for (key in field.split('.')) node = (node as? Map<*, *>)?.get(key) ?: return null
        return node
    }

    fun has(data: Map<String, Any?>, field: String): Boolean {
        val keys = field.split('.')
        val parent = if (keys.size == 1) data else get(data, keys.dropLast(1).joinToString("."))
        return parent is Map<*, *> && parent.containsKey(keys.last())
    }

    @Suppress("UNCHECKED_CAST")
    fun put(data: MutableMap<String, Any?>, field: String, value: Any?) {
        val keys = field.split('.')
        var node = data
        for (key in keys.dropLast(1)) {
            val child = node[key] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>()
            node[key] = child
            node = child
        }
        node[keys.last()] = value
    }
}

// Stand-in for Cloud Firestore's value handling (not served by any registry here): turns what the
// app writes into plain stored values and fills the app's model classes back from them.
package com.google.firebase.firestore

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.util.concurrent.ConcurrentHashMap

internal object Values {

    /**
     * A deep copy made only of maps, lists, strings, Long/Double numbers and booleans. Other objects
     * become maps of their fields (minus @Exclude ones). FieldValue markers are kept for the write.
     */
    fun plain(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Long, is Double, is FieldValue, is DocumentReference -> value
        is Int -> value.toLong()
        is Short -> value.toLong()
        is Byte -> value.toLong()
        is Float -> value.toDouble()
        is Number -> value.toDouble()
        is Char -> value.toString()
        is Enum<*> -> value.name
        is java.util.Date -> java.util.Date(value.time)
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k.toString() to plain(v) }
        is Collection<*> -> value.mapTo(ArrayList()) { plain(it) }
        is Array<*> -> value.mapTo(ArrayList()) { plain(it) }
        else -> fromObject(value)
    }

    @Suppress("UNCHECKED_CAST")
    fun copyMap(data: Map<String, Any?>): MutableMap<String, Any?> = plain(data) as MutableMap<String, Any?>

    /** The fields of a document write: a map, or an object whose properties are written. */
    @Suppress("UNCHECKED_CAST")
    fun document(data: Any): Map<String, Any?> =
        plain(data) as? Map<String, Any?> ?: throw IllegalArgumentException("Invalid document data: $data")

    /** Writes [incoming] over [base] (modified and returned): nested maps are merged key by key. */
    @Suppress("UNCHECKED_CAST")
    fun merge(base: MutableMap<String, Any?>, incoming: Map<String, Any?>): MutableMap<String, Any?> {
        for ((key, value) in incoming) {
            val old = base[key]
            base[key] = if (value is Map<*, *>) {
                merge(old as? MutableMap<String, Any?> ?: LinkedHashMap(), value as Map<String, Any?>)
            } else {
                resolve(value, old)
            }
        }
        return base
    }

    /** The value to store for [value] when the field currently holds [old]. */
    fun resolve(value: Any?, old: Any?): Any? = when (value) {
        is FieldValue.Increment -> when {
            old is Long -> old + value.by
            old is Number -> old.toDouble() + value.by
            else -> value.by
        }
        is FieldValue.ArrayUnion -> {
            val list = ArrayList((old as? List<*>).orEmpty())
            value.items.forEach { item -> if (list.none { same(it, item) }) list += plain(item) }
            list
        }
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k.toString() to resolve(v, null) }
        else -> value
    }

    /** Equality as Firestore compares values: 1 (integer) equals 1.0 (double). */
    fun same(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    /** Ordering across types: null, booleans, numbers, dates, strings, references, lists, maps. */
    fun compare(a: Any?, b: Any?): Int {
        val byType = rank(a).compareTo(rank(b))
        if (byType != 0) return byType
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Number -> a.toDouble().compareTo((b as Number).toDouble())
            is java.util.Date -> a.compareTo(b as java.util.Date)
            is String -> a.compareTo(b as String)
            is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
            is List<*> -> {
                val other = b as List<*>
                a.zip(other).map { (x, y) -> compare(x, y) }.firstOrNull { it != 0 } ?: a.size.compareTo(other.size)
            }
            else -> a.toString().compareTo(b.toString())
        }
    }

    private fun rank(v: Any?): Int = when (v) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is java.util.Date -> 3
        is String -> 4
        is DocumentReference -> 5
        is List<*> -> 6
        else -> 7
    }

    // ---- objects <-> maps ----

    private val fieldCache = ConcurrentHashMap<Class<*>, List<Field>>()

    /** The instance fields that are stored: no static, transient, synthetic or @Exclude ones. */
    private fun storedFields(cls: Class<*>): List<Field> = fieldCache.getOrPut(cls) {
        generateSequence(cls) { it.superclass }.takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { f ->
                !Modifier.isStatic(f.modifiers) && !Modifier.isTransient(f.modifiers) && !f.isSynthetic && !excluded(f)
            }
            .onEach { it.isAccessible = true }
            .toList()
    }

    // @Exclude may sit on the field, its getter/setter, or (Kotlin property target) on the
    // synthetic "<getter>$annotations" method.
    private fun excluded(f: Field): Boolean {
        if (f.isAnnotationPresent(Exclude::class.java)) return true
        val cap = f.name.replaceFirstChar { it.uppercaseChar() }
        val getter = if (f.name.startsWith("is") && f.name.length > 2 && f.name[2].isUpperCase()) f.name else "get$cap"
        val names = setOf(getter, "set$cap", "$getter\$annotations")
        return f.declaringClass.declaredMethods.any { it.name in names && it.isAnnotationPresent(Exclude::class.java) }
    }

    private fun fromObject(obj: Any): Map<String, Any?> =
        storedFields(obj.javaClass).associateTo(LinkedHashMap()) { it.name to plain(it.get(obj)) }

    /**
     * Builds a [cls] with its no-argument constructor (every model class has defaults for all its
     * properties) and sets each field present in [data]; absent fields keep their defaults.
     */
    fun <T : Any> toObject(data: Map<String, Any?>, cls: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        if (Map::class.java.isAssignableFrom(cls)) return copyMap(data) as T
        val ctor = try {
            cls.getDeclaredConstructor().apply { isAccessible = true }
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Could not deserialize object. Class ${cls.name} does not define a no-argument constructor.")
        }
        val obj = ctor.newInstance()
        for (field in storedFields(cls)) {
            if (!data.containsKey(field.name)) continue
            val value = convert(data[field.name], field.genericType, "${cls.simpleName}.${field.name}")
            if (value == null && field.type.isPrimitive) continue
            field.set(obj, value)
        }
        return obj
    }

    private fun convert(value: Any?, type: Type, where: String): Any? {
        if (value == null) return null
        val cls = rawClass(type)
        fun fail(): Nothing = throw RuntimeException(
            "Failed to convert value of type ${value.javaClass.name} to ${cls.name} (found in field '$where')",
        )
        fun number(): Number = value as? Number ?: fail()
        return when (cls) {
            Any::class.java -> plain(value)
            String::class.java -> value as? String ?: fail()
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> value as? Boolean ?: fail()
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> number().toInt()
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> number().toLong()
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> number().toDouble()
            Float::class.javaPrimitiveType, Float::class.javaObjectType -> number().toFloat()
            Short::class.javaPrimitiveType, Short::class.javaObjectType -> number().toShort()
            Byte::class.javaPrimitiveType, Byte::class.javaObjectType -> number().toByte()
            else -> when {
                cls.isEnum -> cls.enumConstants.firstOrNull { (it as Enum<*>).name == value } ?: fail()
                Collection::class.java.isAssignableFrom(cls) -> {
                    val items = (value as? List<*> ?: fail()).map { convert(it, typeArgument(type, 0), where) }
                    if (Set::class.java.isAssignableFrom(cls)) LinkedHashSet(items) else ArrayList(items)
                }
                Map::class.java.isAssignableFrom(cls) -> (value as? Map<*, *> ?: fail()).entries
                    .associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k.toString() to convert(v, typeArgument(type, 1), where) }
                value is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    toObject(value as Map<String, Any?>, cls as Class<Any>)
                }
                cls.isInstance(value) -> value
                else -> fail()
            }
        }
    }

    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> rawClass(type.rawType)
        is WildcardType -> rawClass(type.upperBounds.firstOrNull() ?: Any::class.java)
        is TypeVariable<*> -> rawClass(type.bounds.firstOrNull() ?: Any::class.java)
        else -> Any::class.java
    }

    private fun typeArgument(type: Type, index: Int): Type =
        (type as? ParameterizedType)?.actualTypeArguments?.getOrNull(index) ?: Any::class.java
}

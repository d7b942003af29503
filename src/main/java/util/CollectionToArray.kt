/*
 * Copies a collection into an array through its iterator, tolerating a size that changes mid-copy:
 * arrays are sized from size, grown by about half when more elements arrive, and trimmed or
 * null-terminated when fewer do.
 */
package util

/**
 * Shared by every empty toObjectArray result.
 */
private val EMPTY_ARRAY = arrayOfNulls<Any>(0)

fun Collection<Any?>.toObjectArray(): Array<Any?> {
    val size = this.size
    if (size == 0) return EMPTY_ARRAY
    val iterator = this.iterator()
    if (!iterator.hasNext()) return EMPTY_ARRAY

    var index = 0
    var result: Array<Any?> = arrayOfNulls<Any?>(size)
    while (true) {
        result[index++] = iterator.next()
        if (index >= result.size) {
            if (!iterator.hasNext()) return result

            // The collection grew while iterating: enlarge by about half
            var newSize = (index * 3 + 1).ushr(1)
            // From index 10, growth gives 15; when index*3+1 overflows, newSize is capped, and
            // OutOfMemoryError is thrown once the cap is reached.
            if (newSize <= index) {
                newSize = 2147483645
                if (index >= 2147483645) throw OutOfMemoryError()
            }
            result = result.copyOf(newSize)
        } else {
            if (!iterator.hasNext()) return result.copyOf(index)
        }
    }
}

fun <T> Collection<T>.toTypedArray(array: Array<T?>): Array<T?> {
    val size = this.size
    if (size == 0) {
        if (array.size > 0) array[0] = null
        return array
    }
    val iterator = this.iterator()
    if (!iterator.hasNext()) {
        if (array.size > 0) array[0] = null
        return array
    }

    @Suppress("UNCHECKED_CAST")
    var resArray = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.getComponentType(), size) as Array<T?>

    var i = 0
    while (true) {
        resArray[i++] = iterator.next()
        if (i >= resArray.size) {
            if (!iterator.hasNext()) return resArray

            // The collection grew while iterating: enlarge by about half
            var newSize = (i * 3 + 1).ushr(1)
            if (newSize <= i) {
                newSize = 2147483645
                if (i >= 2147483645) throw OutOfMemoryError()
            }
            resArray = resArray.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            if (resArray === array) {
                // Mark the end of the elements in the caller's array
                array[i] = null
                return array
            }
            // A fresh or grown array is trimmed, so 3 elements from a sized-5 allocation yield
            // length 3.
            return resArray.copyOf(i)
        }
    }
}

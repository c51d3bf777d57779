/*
 * Exercises SharedPreferencesStorage through the KeyValueStore interface and through its own set,
 * remove and putValue methods. Each supported value type must read back as that type, and an
 * unsupported type must be refused without touching the stored value. Sets, removal and clearing
 * are checked at their edges. The storage uses the "Core" name, logging turned off and a graceful
 * exception handler, so failures show up as false or null.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesStorageTest {
    private val logger = LogcatLogger(LogcatLoggingLevel.DISABLED, "")
    private val storage = SharedPreferencesStorage(
        RuntimeEnvironment.getApplication(), "Core", logger, Dispatchers.IO, LiUncaughtExceptionHandler(logger, true), Gson()
    )
    private val store: KeyValueStore = storage

    @Test
    fun eachSupportedTypeReadsBackAsItsType() = runBlocking {
        assertTrue(store.put("s", "text"))
        assertTrue(store.put("b", true))
        assertTrue(store.put("i", 42))
        // 1L shl 40 is beyond Int range, so a Long narrowed to Int on the way would fail this
        // read.
        assertTrue(store.put("l", 1L shl 40))
        assertTrue(store.put("f", 1.5f))
        assertTrue(store.put("j", JSONObject("""{"k":[1,"v"]}""")))
        assertTrue(store.put("bytes", byteArrayOf(0, -1, 10)))
        // One byte is read first, so the stream no longer sits at its start. For a
        // ByteArrayInputStream the mark is the start, so rewinding to it must give back the whole
        // "streamed".
        val stream = "streamed".byteInputStream().apply { read() }
        assertTrue("the stream is rewound to its mark", store.put("in", stream))
        assertEquals("text", store.get("s", String::class))
        assertEquals(true, store.get("b", Boolean::class))
        assertEquals(42, store.get("i", Int::class))
        assertEquals(1L shl 40, store.get("l", Long::class))
        assertEquals(1.5f, store.get("f", Float::class))
        assertEquals("""{"k":[1,"v"]}""", store.get("j", JSONObject::class).toString())
        assertArrayEquals(byteArrayOf(0, -1, 10), store.get("bytes", ByteArray::class))
        assertEquals("streamed", store.get("in", InputStream::class)!!.reader().readText())
        val readers = mutableListOf<Thread>()
        // Records the thread of every bulk read, so the check below can show that putValue
        // consumes the stream on another thread rather than the test's.
        val read = object : ByteArrayInputStream("read".toByteArray()) {
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, len).also { readers += Thread.currentThread() }
        }
        assertTrue(storage.putValue("read", read))
        assertEquals("read", store.get("read", String::class))
        assertFalse("read off the caller's thread", Thread.currentThread() in readers)
    }

    @Test
    fun anUnsupportedTypeIsRejectedAndKeepsTheStoredValue() = runBlocking {
        store.put("k", "kept")
        // Double is not a supported type, so put returns false and "kept" survives.
        assertFalse(store.put("k", 2.5))
        assertEquals("kept", store.get("k", String::class))
    }

    @Test
    fun removeOfAMissingKeySucceedsAndClearAllEmptiesTheStore() = runBlocking {
        assertTrue(storage.remove("missing"))
        store.put("a", "1")
        storage.putSet("set", setOf("x"), String::class)
        assertTrue(store.clearAll())
        assertNull(store.get("a", String::class))
        // The set is gone as well, so clearAll covers values written by putSet as well as those
        // written by put.
        assertNull(storage.getSet("set", String::class))
    }

    @Test
    fun aStringSetRoundTripsThroughPutSetAndGetSet() = runBlocking {
        // A member containing a space shows that set members are stored whole and not split.
        assertTrue(storage.putSet("set", setOf("a", "b c"), String::class))
        assertEquals(setOf("a", "b c"), storage.getSet("set", String::class))
    }
}

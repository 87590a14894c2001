package uniffi.zkas_walletd_mobile

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A byte buffer owned by the native side. The field order must match the native struct layout.
 */
@Structure.FieldOrder("capacity", "len", "data")
internal open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    /** The buffer's bytes, big-endian as the native side writes them, or null when it has none. */
    fun asByteBuffer(): ByteBuffer? = data?.getByteBuffer(0, len)?.order(ByteOrder.BIG_ENDIAN)

    companion object {
        internal fun alloc(size: Long = 0): RustBufferByValue = uniffiRustCall { status ->
            UniffiLib.INSTANCE.ffi_zkas_walletd_mobile_rustbuffer_alloc(size, status)
        }.also {
            if (it.data == null) throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)")
        }

        internal fun free(buf: RustBufferByValue) = uniffiRustCall { status ->
            UniffiLib.INSTANCE.ffi_zkas_walletd_mobile_rustbuffer_free(buf, status)
        }
    }
}

internal typealias RustBufferByValue = RustBuffer.ByValue

/**
 * Bytes lent to the native side for the length of one call. The field order must match the native struct
 * layout.
 */
@Structure.FieldOrder("len", "data")
internal open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}

internal typealias ForeignBytesByValue = ForeignBytes.ByValue

/** A panic or an unexpected error on the native side. */
class InternalException(message: String) : kotlin.Exception(message)

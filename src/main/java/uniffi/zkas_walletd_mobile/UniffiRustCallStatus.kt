/*
 * Mirrors the native call-status struct, so JNA can pass it to native calls and read back the
 * outcome code and error buffer.
 */
package uniffi.zkas_walletd_mobile

import com.sun.jna.Structure

/**
 * The field order must match the native layout: code first, then error_buf.
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBufferByValue = RustBufferByValue()

    /**
     * Codes 0, 1 and 2 mean success, error and panic; any other byte makes all three checks false.
     */
    fun isSuccess(): Boolean {
        return code == 0.toByte()
    }

    fun isError(): Boolean {
        return code == 1.toByte()
    }

    fun isPanic(): Boolean {
        return code == 2.toByte()
    }

    companion object {
        fun create(code: Byte, errorBuf: RustBufferByValue): UniffiRustCallStatus.ByValue {
            return UniffiRustCallStatus.ByValue().apply {
                this.code = code
                this.error_buf = errorBuf
            }
        }
    }

    /**
     * This variant lets the struct be passed by value instead of by pointer.
     */
    class ByValue: UniffiRustCallStatus(), Structure.ByValue
}

/*
 * Binds a native library to Kotlin through JNA, with one Kotlin method per exported native symbol,
 * so each call goes straight to native code. Most calls take a UniffiRustCallStatus that native
 * code fills in, and the caller must check it after the call before trusting the return value.
 * Besides the daemon controls, the interface declares buffer handling calls, a group of four
 * future calls for each result type, and checksum and contract-version queries. The library is
 * loaded and checked once, on first use.
 */
package uniffi.zkas_walletd_mobile

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * Method names must match the native symbol names exactly, because JNA finds each native function
 * by the name of the method; renaming a method breaks that call.
 */
internal interface UniffiLib : Library {
    companion object {
        /**
         * Loading happens on first access. Kotlin's default lazy is synchronized, so threads that
         * race on the first access still load the library only once. If loading or either check
         * throws, nothing is cached and the next access tries again.
         */
        internal val INSTANCE: UniffiLib by lazy {
            Native.load(findLibraryName("zkas_walletd_mobile"), UniffiLib::class.java)
            .also { lib: UniffiLib ->
                uniffiCheckContractApiVersion(lib)
                // Both checks run on the loaded library before INSTANCE is returned, so callers
                // never get an instance that has skipped them.
                uniffiCheckApiChecksums(lib)
            }
        }
    }

    /**
     * The result comes back as a RustBufferByValue, not a JVM object. JNA passes uniffi_out_err, a
     * plain Structure, by reference, so native code writes code and error_buf straight into the
     * caller's object.
     */
    fun uniffi_zkas_walletd_mobile_fn_func_logs(
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBufferByValue
    /**
     * A Short holds at most 32767, so a larger 16-bit value reads as negative here; for example
     * 40000 arrives as -25536, and masking with 0xFFFF gives 40000 back.
     */
    fun uniffi_zkas_walletd_mobile_fn_func_port(
        uniffi_out_err: UniffiRustCallStatus,
    ): Short
    /**
     * The result is a 64-bit signed Long.
     */
    fun uniffi_zkas_walletd_mobile_fn_func_release_memory(
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    /**
     * The url crosses as a RustBufferByValue, like every other text-like argument here.
     */
    fun uniffi_zkas_walletd_mobile_fn_func_set_chain_files_url(
        `url`: RustBufferByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * The flag crosses as a single Byte, so the Kotlin side chooses which byte value it sends.
     */
    fun uniffi_zkas_walletd_mobile_fn_func_set_debug_logs(
        `on`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Same Byte-flag shape as set_debug_logs.
     */
    fun uniffi_zkas_walletd_mobile_fn_func_set_fast_sync(
        `on`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * mb is a signed 32-bit Int, and this declaration passes negative values through without
     * checking them.
     */
    fun uniffi_zkas_walletd_mobile_fn_func_set_memory_budget_mb(
        `mb`: Int,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * JNA passes arguments by position, so the order nodeAddr, walletDir, secret, socks must match
     * the native parameter order. The Short result has the same sign caveat as port.
     */
    fun uniffi_zkas_walletd_mobile_fn_func_start(
        `nodeAddr`: RustBufferByValue,
        `walletDir`: RustBufferByValue,
        `secret`: RustBufferByValue,
        `socks`: RustBufferByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short
    fun uniffi_zkas_walletd_mobile_fn_func_stop(
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * The size is a 64-bit Long.
     */
    fun ffi_zkas_walletd_mobile_rustbuffer_alloc(
        `size`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBufferByValue
    fun ffi_zkas_walletd_mobile_rustbuffer_from_bytes(
        `bytes`: ForeignBytesByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBufferByValue
    fun ffi_zkas_walletd_mobile_rustbuffer_free(
        `buf`: RustBufferByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * reserve returns a new RustBufferByValue, so callers should keep using the returned value
     * rather than the buf they passed in.
     */
    fun ffi_zkas_walletd_mobile_rustbuffer_reserve(
        `buf`: RustBufferByValue,
        `additional`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBufferByValue
    /**
     * Each result type gets the same four calls on a Long handle. Poll takes a callback and a
     * callbackData value, which matches the callback's data argument. Only complete takes a status
     * and returns the typed value. Cancel and free take just the handle.
     */
    fun ffi_zkas_walletd_mobile_rust_future_poll_u8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_cancel_u8(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_free_u8(
        `handle`: Long,
    ): Unit
    /**
     * A u8 result is carried in a signed Byte, so 200 reads as -56; toUByte() gets 200 back.
     */
    fun ffi_zkas_walletd_mobile_rust_future_complete_u8(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun ffi_zkas_walletd_mobile_rust_future_poll_i8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_cancel_i8(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_free_i8(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_complete_i8(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun ffi_zkas_walletd_mobile_rust_future_poll_u16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_cancel_u16(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_free_u16(
        `handle`: Long,
    ): Unit
    /**
     * A u16 result is carried in a Short, so values above 32767 read as negative.
     */
    fun ffi_zkas_walletd_mobile_rust_future_complete_u16(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short
    fun ffi_zkas_walletd_mobile_rust_future_poll_i16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_cancel_i16(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_free_i16(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_complete_i16(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short
    fun ffi_zkas_walletd_mobile_rust_future_poll_u32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_cancel_u32(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_free_u32(
        `handle`: Long,
    ): Unit
    /**
     * A u32 result is carried in an Int, so 3000000000 reads as -1294967296; toUInt() gets it
     * back.
     */
    fun ffi_zkas_walletd_mobile_rust_future_complete_u32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int
    fun ffi_zkas_walletd_mobile_rust_future_poll_i32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_cancel_i32(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_free_i32(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_complete_i32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int
    fun ffi_zkas_walletd_mobile_rust_future_poll_u64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_cancel_u64(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_free_u64(
        `handle`: Long,
    ): Unit
    /**
     * A u64 result is carried in a signed Long, so values above Long.MAX_VALUE read as negative.
     */
    fun ffi_zkas_walletd_mobile_rust_future_complete_u64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun ffi_zkas_walletd_mobile_rust_future_poll_i64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_cancel_i64(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_free_i64(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_complete_i64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun ffi_zkas_walletd_mobile_rust_future_poll_f32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_cancel_f32(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_free_f32(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_complete_f32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Float
    fun ffi_zkas_walletd_mobile_rust_future_poll_f64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_cancel_f64(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_free_f64(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_complete_f64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Double
    fun ffi_zkas_walletd_mobile_rust_future_poll_pointer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_cancel_pointer(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_free_pointer(
        `handle`: Long,
    ): Unit
    /**
     * The result is a raw native Pointer, with no status beyond uniffi_out_err.
     */
    fun ffi_zkas_walletd_mobile_rust_future_complete_pointer(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun ffi_zkas_walletd_mobile_rust_future_poll_rust_buffer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_cancel_rust_buffer(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_free_rust_buffer(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_complete_rust_buffer(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBufferByValue
    fun ffi_zkas_walletd_mobile_rust_future_poll_void(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_cancel_void(
        `handle`: Long,
    ): Unit
    fun ffi_zkas_walletd_mobile_rust_future_free_void(
        `handle`: Long,
    ): Unit
    /**
     * This returns Unit, yet the status still has to be checked to tell whether the call failed.
     */
    fun ffi_zkas_walletd_mobile_rust_future_complete_void(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * The checksum calls take no status argument, so the Short they return is all they report.
     */
    fun uniffi_zkas_walletd_mobile_checksum_func_logs(
    ): Short
    fun uniffi_zkas_walletd_mobile_checksum_func_port(
    ): Short
    fun uniffi_zkas_walletd_mobile_checksum_func_release_memory(
    ): Short
    fun uniffi_zkas_walletd_mobile_checksum_func_set_chain_files_url(
    ): Short
    fun uniffi_zkas_walletd_mobile_checksum_func_set_debug_logs(
    ): Short
    fun uniffi_zkas_walletd_mobile_checksum_func_set_fast_sync(
    ): Short
    fun uniffi_zkas_walletd_mobile_checksum_func_set_memory_budget_mb(
    ): Short
    fun uniffi_zkas_walletd_mobile_checksum_func_start(
    ): Short
    fun uniffi_zkas_walletd_mobile_checksum_func_stop(
    ): Short
    /**
     * The contract version comes back as an Int and takes no status argument.
     */
    fun ffi_zkas_walletd_mobile_uniffi_contract_version(
    ): Int
    
}

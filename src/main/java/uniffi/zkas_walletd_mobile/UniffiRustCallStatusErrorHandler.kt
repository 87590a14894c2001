/*
 * Converts a native error buffer into a typed error E for the caller.
 */
package uniffi.zkas_walletd_mobile

internal interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBufferByValue): E
}

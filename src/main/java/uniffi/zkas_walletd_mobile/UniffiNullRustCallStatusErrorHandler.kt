/*
 * Turns any call-error buffer into a fixed InternalException, freeing the buffer first because its
 * contents are never read.
 */
package uniffi.zkas_walletd_mobile

internal object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBufferByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}

/*
 * A JNA callback that receives the caller's data value and a poll result byte.
 */
package uniffi.zkas_walletd_mobile

internal interface UniffiRustFutureContinuationCallback: com.sun.jna.Callback {
    fun callback(data: Long,pollResult: Byte,)
}

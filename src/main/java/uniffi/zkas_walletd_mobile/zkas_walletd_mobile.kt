package uniffi.zkas_walletd_mobile

/**
 * Loading, checks, call-status handling and the public functions of the zkas_walletd_mobile bindings.
 * Each public function crosses to the native function of the same name in [UniffiLib].
 */

/** The library name, unless the system property `uniffi.component.<name>.libraryOverride` names another. */
internal fun findLibraryName(componentName: String): String =
    System.getProperty("uniffi.component.$componentName.libraryOverride") ?: "zkas_walletd_mobile"

/** The bindings and the library must speak the same contract version. */
internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    val bindingsContractVersion = 29
    if (lib.ffi_zkas_walletd_mobile_uniffi_contract_version() != bindingsContractVersion) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/** Each function's checksum must match, or the library was built from another interface. */
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    val expected = listOf(
        lib.uniffi_zkas_walletd_mobile_checksum_func_logs() to 41373,
        lib.uniffi_zkas_walletd_mobile_checksum_func_port() to 6650,
        lib.uniffi_zkas_walletd_mobile_checksum_func_release_memory() to 52811,
        lib.uniffi_zkas_walletd_mobile_checksum_func_set_chain_files_url() to 18290,
        lib.uniffi_zkas_walletd_mobile_checksum_func_set_debug_logs() to 30157,
        lib.uniffi_zkas_walletd_mobile_checksum_func_set_fast_sync() to 9422,
        lib.uniffi_zkas_walletd_mobile_checksum_func_set_memory_budget_mb() to 61544,
        lib.uniffi_zkas_walletd_mobile_checksum_func_start() to 27906,
        lib.uniffi_zkas_walletd_mobile_checksum_func_stop() to 47015,
    )
    if (expected.any { (got, want) -> got != want.toShort() }) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/** Success returns; an error lifts through [errorHandler]; a panic throws with the native message. */
internal fun <E : Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // The error buffer may hold the panic message.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

internal inline fun <U, E : Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    val status = UniffiRustCallStatus()
    val ret = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return ret
}

internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)

/** A String crosses as its UTF-8 bytes in a buffer of its own. */
internal object FfiConverterString {
    fun lift(value: RustBufferByValue): String = try {
        val bytes = ByteArray(value.len.toInt())
        value.asByteBuffer()?.get(bytes)
        bytes.toString(Charsets.UTF_8)
    } finally {
        RustBuffer.free(value)
    }

    fun lower(value: String): RustBufferByValue {
        val bytes = value.toByteArray(Charsets.UTF_8)
        return RustBuffer.alloc(bytes.size.toLong()).also {
            it.len = bytes.size.toLong()
            it.asByteBuffer()!!.put(bytes)
        }
    }
}

/** An optional String crosses as a 0 byte for null, or a 1 byte, an i32 length and the UTF-8 bytes. */
internal object FfiConverterOptionalString {
    fun lower(value: String?): RustBufferByValue {
        val bytes = value?.toByteArray(Charsets.UTF_8)
        val size = if (bytes == null) 1L else 5L + bytes.size
        return RustBuffer.alloc(size).also {
            it.len = size
            val buf = it.asByteBuffer()!!
            if (bytes == null) {
                buf.put(0.toByte())
            } else {
                buf.put(1.toByte())
                buf.putInt(bytes.size)
                buf.put(bytes)
            }
        }
    }
}

/** Booleans cross as a Byte, with 1 for true and 0 for false. */
internal object FfiConverterBoolean {
    fun lower(value: Boolean): Byte = if (value) 1.toByte() else 0.toByte()
}

fun `port`(): UShort =
    uniffiRustCall { status -> UniffiLib.INSTANCE.uniffi_zkas_walletd_mobile_fn_func_port(status) }.toUShort()

fun `releaseMemory`(): Long =
    uniffiRustCall { status -> UniffiLib.INSTANCE.uniffi_zkas_walletd_mobile_fn_func_release_memory(status) }

fun `setChainFilesUrl`(`url`: String) =
    uniffiRustCall { status ->
        UniffiLib.INSTANCE.uniffi_zkas_walletd_mobile_fn_func_set_chain_files_url(FfiConverterString.lower(`url`), status)
    }

fun `setFastSync`(`on`: Boolean) =
    uniffiRustCall { status ->
        UniffiLib.INSTANCE.uniffi_zkas_walletd_mobile_fn_func_set_fast_sync(FfiConverterBoolean.lower(`on`), status)
    }

fun `setMemoryBudgetMb`(`mb`: UInt) =
    uniffiRustCall { status -> UniffiLib.INSTANCE.uniffi_zkas_walletd_mobile_fn_func_set_memory_budget_mb(`mb`.toInt(), status) }

/** Starts the engine and returns its port. The four buffers go in this order. */
fun `start`(`nodeAddr`: String, `walletDir`: String, `secret`: String?, `socks`: String?): UShort =
    uniffiRustCall { status ->
        UniffiLib.INSTANCE.uniffi_zkas_walletd_mobile_fn_func_start(
            FfiConverterString.lower(`nodeAddr`),
            FfiConverterString.lower(`walletDir`),
            FfiConverterOptionalString.lower(`secret`),
            FfiConverterOptionalString.lower(`socks`),
            status,
        )
    }.toUShort()

fun `stop`() =
    uniffiRustCall { status -> UniffiLib.INSTANCE.uniffi_zkas_walletd_mobile_fn_func_stop(status) }

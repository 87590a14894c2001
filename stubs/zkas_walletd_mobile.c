/*
 * Stand-in for the native wallet engine zkas_walletd_mobile, which can't be had here. It is not the engine:
 * it exports the uniffi symbols that the project's bindings (src/main/java/uniffi/zkas_walletd_mobile) call,
 * with the structs laid out as they declare them, and does plainly what each function names: start opens a
 * TCP listener on 127.0.0.1 at a port the system picks, stop closes it, and the settings it receives are kept
 * and noted in a log that logs returns and release_memory frees.
 */
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

typedef struct { uint64_t capacity; uint64_t len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static int listener = -1;
static uint16_t listen_port;
static int fast_sync = 1;
static char *chain_files_url;
static uint32_t memory_budget_mb;
static char *log_text;
static size_t log_len;

/* Appends one line to the log; called with mu held. */
static void note(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *grown = realloc(log_text, log_len + n + 2);
    if (!grown) return;
    log_text = grown;
    va_start(ap, fmt);
    vsnprintf(log_text + log_len, n + 1, fmt, ap);
    va_end(ap);
    log_len += n;
    log_text[log_len++] = '\n';
    log_text[log_len] = 0;
}

static RustBuffer buffer_of(const char *bytes, size_t n) {
    RustBuffer b = { n, n, malloc(n ? n : 1) };
    if (b.data) memcpy(b.data, bytes, n);
    else b.capacity = b.len = 0;
    return b;
}

static void fail(RustCallStatus *status, const char *msg) {
    status->code = 1;
    status->error_buf = buffer_of(msg, strlen(msg));
}

/* A String argument arrives as its UTF-8 bytes; the buffer is ours to free. */
static char *take_string(RustBuffer b) {
    char *s = malloc(b.len + 1);
    if (s) { memcpy(s, b.data, b.len); s[b.len] = 0; }
    free(b.data);
    return s;
}

/* An optional String: 0 for none, else 1, a big-endian i32 length and the bytes. */
static char *take_optional_string(RustBuffer b) {
    char *s = NULL;
    if (b.len >= 5 && b.data[0] == 1) {
        uint32_t n = (uint32_t)b.data[1] << 24 | b.data[2] << 16 | b.data[3] << 8 | b.data[4];
        if (n <= b.len - 5 && (s = malloc(n + 1))) { memcpy(s, b.data + 5, n); s[n] = 0; }
    }
    free(b.data);
    return s;
}

RustBuffer ffi_zkas_walletd_mobile_rustbuffer_alloc(uint64_t size, RustCallStatus *status) {
    RustBuffer b = { size, 0, malloc(size ? size : 1) };
    if (!b.data) { b.capacity = 0; status->code = 2; }
    return b;
}

void ffi_zkas_walletd_mobile_rustbuffer_free(RustBuffer buf, RustCallStatus *status) {
    (void)status;
    free(buf.data);
}

uint16_t uniffi_zkas_walletd_mobile_fn_func_start(RustBuffer node_addr, RustBuffer wallet_dir, RustBuffer secret,
                                                  RustBuffer socks, RustCallStatus *status) {
    char *node = take_string(node_addr), *dir = take_string(wallet_dir);
    char *key = take_optional_string(secret), *proxy = take_optional_string(socks);
    struct stat st;
    struct sockaddr_in addr = { .sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
    socklen_t len = sizeof addr;
    uint16_t port = 0;
    pthread_mutex_lock(&mu);
    if (!node || !dir || !*node) {
        fail(status, "start: the node address is empty");
    } else if (stat(dir, &st) != 0 || !S_ISDIR(st.st_mode)) {
        fail(status, "start: the wallet folder does not exist");
    } else if (listener >= 0) {
        port = listen_port;
    } else {
        int fd = socket(AF_INET, SOCK_STREAM, 0);
        if (fd < 0 || bind(fd, (struct sockaddr *)&addr, sizeof addr) != 0 || listen(fd, 16) != 0 ||
            getsockname(fd, (struct sockaddr *)&addr, &len) != 0) {
            if (fd >= 0) close(fd);
            fail(status, "start: could not listen on 127.0.0.1");
        } else {
            listener = fd;
            port = listen_port = ntohs(addr.sin_port);
            note("start node=%s wallet_dir=%s socks=%s port=%u", node, dir, proxy ? proxy : "none", port);
        }
    }
    pthread_mutex_unlock(&mu);
    free(node); free(dir); free(key); free(proxy);
    return port;
}

uint16_t uniffi_zkas_walletd_mobile_fn_func_port(RustCallStatus *status) {
    (void)status;
    pthread_mutex_lock(&mu);
    uint16_t port = listener >= 0 ? listen_port : 0;
    pthread_mutex_unlock(&mu);
    return port;
}

void uniffi_zkas_walletd_mobile_fn_func_stop(RustCallStatus *status) {
    (void)status;
    pthread_mutex_lock(&mu);
    if (listener >= 0) {
        close(listener);
        listener = -1;
        note("stop port=%u", listen_port);
    }
    pthread_mutex_unlock(&mu);
}

void uniffi_zkas_walletd_mobile_fn_func_set_fast_sync(int8_t on, RustCallStatus *status) {
    (void)status;
    pthread_mutex_lock(&mu);
    fast_sync = on != 0;
    note("fast_sync=%s", fast_sync ? "on" : "off");
    pthread_mutex_unlock(&mu);
}

void uniffi_zkas_walletd_mobile_fn_func_set_chain_files_url(RustBuffer url, RustCallStatus *status) {
    (void)status;
    char *s = take_string(url);
    pthread_mutex_lock(&mu);
    free(chain_files_url);
    chain_files_url = s;
    note("chain_files_url=%s", s ? s : "");
    pthread_mutex_unlock(&mu);
}

void uniffi_zkas_walletd_mobile_fn_func_set_memory_budget_mb(uint32_t mb, RustCallStatus *status) {
    (void)status;
    pthread_mutex_lock(&mu);
    memory_budget_mb = mb;
    note("memory_budget_mb=%u", memory_budget_mb);
    pthread_mutex_unlock(&mu);
}

RustBuffer uniffi_zkas_walletd_mobile_fn_func_logs(RustCallStatus *status) {
    (void)status;
    pthread_mutex_lock(&mu);
    RustBuffer b = buffer_of(log_text ? log_text : "", log_len);
    pthread_mutex_unlock(&mu);
    return b;
}

int64_t uniffi_zkas_walletd_mobile_fn_func_release_memory(RustCallStatus *status) {
    (void)status;
    pthread_mutex_lock(&mu);
    int64_t freed = log_len;
    free(log_text);
    log_text = NULL;
    log_len = 0;
    pthread_mutex_unlock(&mu);
    return freed;
}

/* The values that the bindings' uniffiCheckApiChecksums expects. */
uint16_t uniffi_zkas_walletd_mobile_checksum_func_logs(void) { return 41373; }
uint16_t uniffi_zkas_walletd_mobile_checksum_func_port(void) { return 6650; }
uint16_t uniffi_zkas_walletd_mobile_checksum_func_release_memory(void) { return 52811; }
uint16_t uniffi_zkas_walletd_mobile_checksum_func_set_chain_files_url(void) { return 18290; }
uint16_t uniffi_zkas_walletd_mobile_checksum_func_set_debug_logs(void) { return 30157; }
uint16_t uniffi_zkas_walletd_mobile_checksum_func_set_fast_sync(void) { return 9422; }
uint16_t uniffi_zkas_walletd_mobile_checksum_func_set_memory_budget_mb(void) { return 61544; }
uint16_t uniffi_zkas_walletd_mobile_checksum_func_start(void) { return 27906; }
uint16_t uniffi_zkas_walletd_mobile_checksum_func_stop(void) { return 47015; }
int32_t ffi_zkas_walletd_mobile_uniffi_contract_version(void) { return 29; }

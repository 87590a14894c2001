package com.fenrenor.wallet.example

import com.fenrenor.wallet.JsPage
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example: plays the app's web page. Reads JS calls to plugin Diagnostics from the JSONL file named by
 * -Dcalls (one `{"methodName": …, "options": {…}}` a line), posts each to the bridge, and prints every reply
 * that comes back to the page, one a line. When the share sheet was opened, it prints the shared file's text
 * as a receiving app reads it through the content URI.
 */
@RunWith(RobolectricTestRunner::class)
class WebPageExample {
    @Test
    fun run() {
        val page = JsPage()
        var printed = 0
        for (line in File(System.getProperty("calls", "examples/calls.jsonl")).readLines().filter(String::isNotBlank)) {
            val call = JSONObject(line)
            val method = call.getString("methodName")
            val id = page.post(method, call.optJSONObject("options") ?: JSONObject())
            // addListener keeps its call open: its replies are the events that follow.
            if (method == "addListener") page.pump() else page.await { it.optString("callbackId") == id }
            while (printed < page.replies.size) println(page.replies[printed++])
        }
        val (uri, text) = page.shared() ?: return
        println("shared $uri:")
        print(text)
    }
}

/*
 * Sends anonymous feedback to the feedback server and reads its answer back. Each call blocks on
 * OkHttp until a reply arrives or a timeout fires. Both requests parse the body leniently into
 * JSON. They turn a non-2xx code into a Fail through failFor and any thrown exception into a
 * network Fail. The lookup key returned by the submit is what the status read later sends as its
 * Bearer token.
 */
package com.raldavia.malyaar.net

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class FeedbackApi {

    companion object {
        /**
         * A getter, so the address is read from ServerConfig on every access and a change applies
         * to the next request.
         */
        val BASE_URL: String get() = ServerConfig.feedbackBase
    }

    /**
     * A connect over 20 s, a stalled read over 60 s or a write over 30 s throws, and the outer
     * catch reports it as network.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** POST /feedback — anonymous. Returns the ticket (id + status). */
    fun submitFeedback(shopId: String, type: String, text: String, contact: String?): ApiResult<FeedbackOut> {
        val body = JSONObject().apply {
            put("app", "malyaar")
            put("shop_id", shopId)
            put("type", type)
            put("text", text)
            // A null or blank contact leaves the key out entirely rather than sending an empty
            // value.
            if (!contact.isNullOrBlank()) put("contact", contact)
        }
        return try {
            val req = Request.Builder()
                .url("$BASE_URL/feedback")
                .post(body.toString().toRequestBody(JSON))
                .build()
            client.newCall(req).execute().use { resp ->
                val data = try {
                    JSONObject(resp.body?.string() ?: "{}")
                } catch (e: Exception) {
                    JSONObject()
                }
                // This return leaves submitFeedback from inside the inline use block, and use
                // still closes the response.
                if (!resp.isSuccessful) return failFor(resp.code)
                val id = data.optString("id")
                // A 2xx reply without an id fails as bad_response carrying the real code, such as
                // 200.
                if (id.isEmpty()) return ApiResult.Fail("bad_response", "جواب سرور درست نبود — دوباره بفرست.", resp.code)
                ApiResult.Ok(
                    FeedbackOut(
                        id = id,
                        type = type,
                        status = data.optString("status", ""),
                        answer = data.optString("answer", ""),
                        lookupKey = data.optString("lookup_key", ""),
                    ),
                )
            }
        } catch (e: Exception) {
            // Any exception, a malformed address included, lands here with httpCode left at 0.
            ApiResult.Fail("network", "انترنت نیست — وقتی وصل شد دوباره بفرست.")
        }
    }

    /** GET /feedback/<id> — read an answer, guarded by the lookup_key. */
    fun getFeedbackStatus(publicId: String, lookupKey: String): ApiResult<FeedbackOut> {
        return try {
            val req = Request.Builder()
                .url("$BASE_URL/feedback/$publicId")
                .addHeader("Authorization", "Bearer $lookupKey")
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                val data = try {
                    JSONObject(resp.body?.string() ?: "{}")
                } catch (e: Exception) {
                    JSONObject()
                }
                if (!resp.isSuccessful) return failFor(resp.code)
                ApiResult.Ok(
                    FeedbackOut(
                        id = data.optString("id", publicId),
                        type = data.optString("type", ""),
                        status = data.optString("status", ""),
                        answer = data.optString("answer", ""),
                        lookupKey = lookupKey,
                        createdAt = data.optString("created_at", ""),
                    ),
                )
            }
        } catch (e: Exception) {
            ApiResult.Fail("network", "انترنت نیست — وقتی وصل شد دوباره بگو.")
        }
    }

    /**
     * Maps a non-2xx code to a fixed Persian message: 429 gives too_many, while an unlisted 500
     * gives code "http_500" with the generic message.
     */
    private fun failFor(httpCode: Int): ApiResult<FeedbackOut> = when (httpCode) {
        400 -> ApiResult.Fail("bad_input", "پیام درست نیست — کوتاه‌ترش کن و دوباره بفرست.", httpCode)
        404 -> ApiResult.Fail("not_found", "این پیام پیدا نشد.", httpCode)
        429 -> ApiResult.Fail("too_many", "زیاد فرستادی — یک ساعت بعد دوباره بگو.", httpCode)
        else -> ApiResult.Fail("http_$httpCode", "خطا شد — دوباره بگو.", httpCode)
    }
}

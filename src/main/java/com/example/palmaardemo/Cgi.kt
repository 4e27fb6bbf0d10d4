/*
 * Sends palm-feature data as JSON to a base host over HTTP and hands the reply back as text. Each
 * public call builds a URL from the given host plus an endpoint path, wraps its values in a JSON
 * body and passes both to getJSON. getJSON issues the request on one shared client and parses the
 * reply. Calls are synchronous and block the calling thread until a reply arrives or a timeout
 * expires.
 */
package com.example.palmaardemo

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

object Cgi {

    const val TAG = "Cgi"

    /**
     * Connect, read and write each time out after one second, so an unreachable host fails fast
     * and getJSON then returns null.
     */
    private val client = OkHttpClient().newBuilder()
        .connectTimeout(1000, TimeUnit.MILLISECONDS)
        .readTimeout(1000, TimeUnit.MILLISECONDS)
        .writeTimeout(1000, TimeUnit.MILLISECONDS)
        .build()
    /**
     * 同步接口调用,有请求体时使用post
     *
     * @param url      接口url
     * @param postBody 请求体
     * @return 接口响应,出错时为null
     */
    private fun getJSON(url: HttpUrl, postBody: RequestBody?= null): JSONObject? {
        Log.d(TAG, "send request: $url")
        try {
            val req = Request.Builder().url(url)
            // Without a body the builder stays a GET; both public callers always pass one, so they
            // always POST.
            if (postBody!=null)
                req.post(postBody)
            val res = client.newCall(req.build()).execute()
            if (res.isSuccessful) {
                // A body that is not valid JSON throws JSONException, which the catch below turns
                // into a null result.
                val json = JSONObject(res.body!!.string())
                Log.d(TAG, "request success: $json")
                return json
            }
            // The body is not read on this path, so the response is closed here to release its
            // connection.
            res.close()
            // A non-2xx status still yields an object rather than null, with the HTTP status
            // appended to msg; for example, a 404 makes msg end in 404.
            return JSONObject().put("code","200").put("msg","接口异常:${res.code}")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e.message.toString())
        }
        return null
    }

    /** 识别特征值
     * @param ip 底座主机号,例如 http://192.168.1.58
     * @param palmFeature 手掌特征值
     */
    @Throws(JSONException::class)
    fun getIdentification(ip:String, palmFeature:String):String? {

        val builder = "$ip/getIdentification".toHttpUrl().newBuilder()

        val body = JSONObject().put("palmFeature",palmFeature)

        val url = builder.build()
        val jsonObject = getJSON(url, body.toString().toRequestBody("application/json".toMediaType()))
        return jsonObject?.toString()
    }

    /** 注册特征值
     * @param ip 底座主机号,例如 http://192.168.1.58
     * @param palmFeature 手掌特征值
     * @param palmId 手掌id
     */
    @Throws(JSONException::class)
    fun addFeature(ip:String, palmFeature:String, palmId:String):String {

        val builder = "$ip/addFeature".toHttpUrl().newBuilder()

        val body = JSONObject().put("palmId",palmId).put("palmFeature",palmFeature)

        val url = builder.build()
        val jsonObject = getJSON(url, body.toString().toRequestBody("application/json".toMediaType()))
        // A null from getJSON becomes the text null here, whereas getIdentification returns null
        // itself.
        return jsonObject.toString()
    }
}

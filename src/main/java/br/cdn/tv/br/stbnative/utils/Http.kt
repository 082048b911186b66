package br.cdn.tv.br.stbnative.utils

import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * POSTs [body] as JSON to [url], with [token] as a bearer token when given. A 2xx answer is read by [parse];
 * any other answer, or a connection that fails, is an error with its message.
 */
fun <T> postJson(url: String, body: Any, token: String? = null, parse: (String) -> T): Resource<T> {
    val connection = URL(url).openConnection() as HttpURLConnection
    return try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        // Gson writes the map as an object: mapOf("time" to 12) sends {"time":12}, UTF-8 encoded.
        connection.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }
        val code = connection.responseCode
        // Integer division keeps 200 to 299: 204 / 100 is 2, 401 / 100 is 4.
        if (code / 100 == 2) Resource.success(parse(connection.inputStream.bufferedReader().use { it.readText() }))
        else Resource.error("HTTP $code from $url")
    } catch (e: IOException) {
        // Only IOException is caught; an exception thrown by parse reaches the caller.
        Resource.error("$url: $e")
    } finally {
        // Runs on every path, success, error status or exception.
        connection.disconnect()
    }
}

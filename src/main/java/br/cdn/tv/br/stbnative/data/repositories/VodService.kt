package br.cdn.tv.br.stbnative.data.repositories

import android.content.Context
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.utils.Resource
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import br.cdn.tv.br.stbnative.utils.postJson

/** The backend's VOD calls, authorised with the token that the latest renewal stored. */
class VodService(private val context: Context) {
    /** Saves how far the VOD has been watched, in seconds; blocks, so call it off the main thread. */
    fun updateTime(vodName: String, time: Int): Resource<Unit> {
        // With no renewal stored yet this is null, and postJson then sends the request without an
        // Authorization header.
        val token = PreferenceManager.getDefaultSharedPreferences(context).getString("token", null)
        val baseUrl = Config(context).get(PropertiesEnum.BASE_URL)
        // The answer's body is ignored, so any 2xx, including 204 with no body, is a success.
        return postJson("$baseUrl/vod/$vodName/time", mapOf("time" to time), token) {}
    }
}

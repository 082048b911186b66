package br.cdn.tv.br.stbnative.auth

import android.content.Context
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.utils.Resource
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import br.cdn.tv.br.stbnative.utils.postJson
import com.google.gson.Gson

/** The backend's authentication. */
class AuthService(context: Context) {
    private val baseUrl = Config(context).get(PropertiesEnum.BASE_URL)

    /** Trades the refresh token for a new token and its lifetime; blocks, so call it off the main thread. */
    fun refreshToken(rToken: String): Resource<AuthRenewResponseDTO> =
        postJson("$baseUrl/auth/refresh", mapOf("rtoken" to rToken)) {
            // Gson ignores Kotlin nullability, so a reply without "token" leaves it null despite
            // its type, and a missing "lifetime" reads as 0.
            Gson().fromJson(it, AuthRenewResponseDTO::class.java)
        }
}

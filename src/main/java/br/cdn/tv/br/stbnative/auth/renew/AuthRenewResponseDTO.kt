package br.cdn.tv.br.stbnative.auth.renew

/** A renewed token and its lifetime in seconds. */
data class AuthRenewResponseDTO(val token: String, val lifetime: Long)

package br.cdn.tv.br.stbnative.auth

/** The login that the login screen stores as JSON under "userData". */
data class AuthResponseDTO(val token: String?)

package br.cdn.tv.br.stbnative.utils

enum class Status { SUCCESS, ERROR }

/** The outcome of a backend call: its data on success, its message on error. */
data class Resource<out T>(val status: Status, val data: T?, val message: String?) {
    companion object {
        /**
         * Success may carry null data when T is nullable; error always has null data.
         */
        fun <T> success(data: T): Resource<T> = Resource(Status.SUCCESS, data, null)
        fun <T> error(message: String): Resource<T> = Resource(Status.ERROR, null, message)
    }
}

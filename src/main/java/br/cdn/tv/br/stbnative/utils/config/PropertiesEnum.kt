package br.cdn.tv.br.stbnative.utils.config

/** Keys of the app's settings file, res/raw/config.properties. */
enum class PropertiesEnum {
    /**
     * The constant's name is the key looked up, so renaming it changes the key read from the file.
     */
    BASE_URL
}

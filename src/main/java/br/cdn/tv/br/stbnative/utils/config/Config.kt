/*
 * Reads the settings file once, when constructed, and answers by key name.
 */
package br.cdn.tv.br.stbnative.utils.config

import android.content.Context
import br.cdn.tv.br.stbnative.R
import java.util.Properties

/** The app's settings, read from res/raw/config.properties. */
class Config(context: Context) {
    private val properties = Properties().apply {
        context.resources.openRawResource(R.raw.config).use { load(it) }
    }

    /**
     * A key missing from the file makes this throw.
     */
    fun get(key: PropertiesEnum): String = properties.getProperty(key.name)
}

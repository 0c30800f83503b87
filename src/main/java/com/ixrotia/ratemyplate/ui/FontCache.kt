/*
 * Shares one process-wide map of Typefaces so that each font asset is read only once.
 */
package com.ixrotia.ratemyplate.ui

import android.content.Context
import android.graphics.Typeface

object FontCache {
    /**
     * Keyed by name plus .ttf; for example, the name x is stored under x.ttf and loaded from
     * fonts/x.ttf.
     */
    private val fontMap = HashMap<String, Typeface>()
    private const val FONTS = "fonts/"
    private const val EXTENSION_FILE = ".ttf"

    fun getTypeface(fontName: String, context: Context): Typeface? {
        val font = fontName + EXTENSION_FILE
        if (fontMap.containsKey(font)) {
            return fontMap[font]
        } else {
            // createFromAsset throws when no asset exists at that path, and nothing is stored in
            // the map in that case.
            val typeface = Typeface.createFromAsset(context.assets, FONTS + font)
            fontMap[font] = typeface

            return typeface

        }
    }
}

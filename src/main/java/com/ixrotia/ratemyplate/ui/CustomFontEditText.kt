/*
 * An edit text whose typeface is chosen from a font name given in its XML attributes and loaded
 * through FontCache. Each constructor runs applyCustomFont after super. That method reads the
 * name, matches it against five font-name string resources in selectTypeface, and applies the
 * resulting cached Typeface.
 */
package com.ixrotia.ratemyplate.ui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Typeface
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet

import com.ixrotia.ratemyplate.R

/**
 * There is no single-argument constructor, so every instance needs a non-null AttributeSet.
 */
class CustomFontEditText: AppCompatEditText {

    companion object {
        const val ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android"
    }

    constructor(context: Context,attrs: AttributeSet) : super(context, attrs) {
        applyCustomFont(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        applyCustomFont(context, attrs)
    }

    private fun applyCustomFont(context: Context, attrs: AttributeSet) {
        val textStyleArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFontEditText)
        // Reads the first attribute of the CustomFontEditText styleable. It is null when the
        // layout leaves it out, and the !! on the next call then throws, so each XML use must set
        // it.
        val customFontName = textStyleArray.getString(0)

        val textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL)

        val customFont = selectTypeface(context, customFontName!!, textStyle)
        setTypeface(customFont)

        // Recycle returns the array to the framework; it is done last so nothing reads the array
        // afterward.
        textStyleArray.recycle()
    }

    /**
     * Checks each resource name in turn and returns null when none matches.
     */
    private fun selectTypeface(context: Context, fontName: String, textStyle: Int): Typeface? {

        // The resource strings are the keys compared here and also become the asset file name
        // inside FontCache.
        val sfProBold = context.getString(R.string.sf_pro_bold)
        val sfProSemiBold = context.getString(R.string.sf_pro_semi_bold)
        val sfProMedium = context.getString(R.string.sf_pro_medium)
        val sfProLight = context.getString(R.string.sf_pro_light)
        val sfProRegular = context.getString(R.string.sf_pro_regular)

        // contentEquals requires the whole string to match exactly, including case.
        if (fontName.contentEquals(sfProBold)) {
            return FontCache.getTypeface(sfProBold, context)
        } else
            if (fontName.contentEquals(sfProMedium)) {
                return FontCache.getTypeface(sfProMedium, context)
            } else
                if (fontName.contentEquals(sfProLight)) {
                    return FontCache.getTypeface(sfProLight, context)
                } else
                    if (fontName.contentEquals(sfProRegular)) {
                        return FontCache.getTypeface(sfProRegular, context)
                    } else
                        if (fontName.contentEquals(sfProSemiBold)) {
                            return FontCache.getTypeface(sfProSemiBold, context)
                        }

        return null
    }
}

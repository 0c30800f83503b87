/*
 * A button whose typeface is chosen from a font name given in its XML attributes and loaded
 * through FontCache. Both constructors call applyCustomFont after super. That method reads the
 * name, matches it against five font-name string resources in selectTypeface, and applies the
 * cached Typeface.
 */
package com.ixrotia.ratemyplate.ui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Typeface
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

import com.ixrotia.ratemyplate.R

/**
 * Only the inflation constructors exist, so every instance needs a non-null AttributeSet.
 */
class CustomFontButton: AppCompatButton {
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
        val textStyleArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFontButton)
        // Index 0 is the first attribute in the CustomFontButton styleable. The result is null
        // when the layout omits it, and the !! below then throws, so every use in XML must set it.
        val customFontName = textStyleArray.getString(0)

        val textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL)

        val customFont = selectTypeface(context, customFontName!!, textStyle)

        setTypeface(customFont)

        // Recycled only after reading is done; the array must not be touched after this call.
        textStyleArray.recycle()
    }

    /**
     * Returns null for a name that matches none of the five resources.
     */
    private fun selectTypeface(context: Context, fontName: String, textStyle: Int): Typeface? {

        // Names come from string resources, so the same string is both compared here and turned
        // into the asset file name by FontCache.
        val sfProBold = context.getString(R.string.sf_pro_bold)
        val sfProSemiBold = context.getString(R.string.sf_pro_semi_bold)
        val sfProMedium = context.getString(R.string.sf_pro_medium)
        val sfProLight = context.getString(R.string.sf_pro_light)
        val sfProRegular = context.getString(R.string.sf_pro_regular)

        // contentEquals is an exact, case-sensitive match on the whole string.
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

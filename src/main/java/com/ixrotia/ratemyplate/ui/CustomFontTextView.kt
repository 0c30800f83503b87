/*
 * A text view whose typeface is chosen from a font name set in its XML attributes and loaded
 * through FontCache. Each constructor calls applyCustomFont after super. That method reads the
 * name, compares it with five font-name string resources in selectTypeface, and applies the
 * matching cached Typeface.
 */
package com.ixrotia.ratemyplate.ui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Typeface
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

import com.ixrotia.ratemyplate.R

/**
 * Only constructors taking an AttributeSet are declared, so the view is built from layout
 * attributes.
 */
class CustomFontTextView: AppCompatTextView {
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
        val textStyleArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView)
        // Reads index 0, the first attribute of the CustomFontTextView styleable. If the layout
        // omits it the value is null and the !! below throws, so every XML use needs this
        // attribute.
        val customFontName = textStyleArray.getString(0)

        val textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL)

        val customFont = selectTypeface(context, customFontName!!, textStyle)

        setTypeface(customFont)

        // Recycled at the end, after the last read from the array.
        textStyleArray.recycle()
    }

    /**
     * Yields null when fontName equals none of the five resource strings.
     */
    private fun selectTypeface(context: Context, fontName: String, textStyle: Int): Typeface? {

        // These resource values are compared against the attribute and are later used by FontCache
        // to form the asset path.
        val sfProBold = context.getString(R.string.sf_pro_bold)
        val sfProSemiBold = context.getString(R.string.sf_pro_semi_bold)
        val sfProMedium = context.getString(R.string.sf_pro_medium)
        val sfProLight = context.getString(R.string.sf_pro_light)
        val sfProRegular = context.getString(R.string.sf_pro_regular)

        // An exact, case-sensitive comparison of the whole name.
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

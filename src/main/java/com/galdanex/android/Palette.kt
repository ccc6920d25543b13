/*
 * Defines two fixed color sets, light and dark, as packed ARGB ints, so one Palette value supplies
 * every color role at once.
 */
package com.galdanex.android

import android.graphics.Color

internal data class Palette(
    val background: Int,
    val surface: Int,
    val cardStart: Int,
    val cardEnd: Int,
    val ink: Int,
    val secondary: Int,
    val accent: Int,
    val onAccent: Int,
    val softAccent: Int,
    val border: Int,
    val ripple: Int
) {
    companion object {
        /**
         * Hex literals starting with ff exceed Int.MAX_VALUE, so Kotlin types them as Long and
         * they need toInt(). The ripple literals start below 0x80, so they fit an Int directly and
         * give a translucent color, with alpha 0x25 here and 0x30 in dark.
         */
        val light = Palette(
            background = 0xfff7f7f7.toInt(), surface = Color.WHITE,
            cardStart = 0xff303030.toInt(), cardEnd = 0xff121212.toInt(),
            ink = 0xff171717.toInt(), secondary = 0xff535353.toInt(),
            accent = 0xff171717.toInt(), onAccent = Color.WHITE,
            softAccent = 0xffeaeaea.toInt(), border = 0xffdadada.toInt(),
            ripple = 0x25171717
        )
        val dark = Palette(
            background = 0xff131313.toInt(), surface = 0xff202020.toInt(),
            cardStart = 0xff343434.toInt(), cardEnd = 0xff1b1b1b.toInt(),
            ink = 0xfff0f0f0.toInt(), secondary = 0xffbbbbbb.toInt(),
            accent = 0xfff0f0f0.toInt(), onAccent = 0xff141414.toInt(),
            softAccent = 0xff333333.toInt(), border = 0xff464646.toInt(),
            ripple = 0x30ffffff
        )
    }
}

// Stand-in for crystalrangeseekbar (com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener): told the selected range.
package com.crystal.crystalrangeseekbar.interfaces

fun interface OnRangeSeekbarChangeListener {
    fun valueChanged(minValue: Number, maxValue: Number)
}

/*
 * Recolors UI that has already been inflated, to match the active reseller theme. Checks on the
 * reseller id from RemotePanelManager, and in one case on the app's package name, select one of
 * five palette mappers. Each mapper is a fixed table from known RGB values to theme RGB values.
 * mapColor converts a single color. The apply entry points resolve a mapper once, then walk a view
 * tree through applyToViewHierarchy and rewrite backgrounds, tints, card colors and text colors in
 * place. When no check matches, nothing is changed.
 */
package com.example.myapplication

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

object AppThemeColors {

    /**
     * Compares the reseller id ignoring case, so any capitalization of the expected id selects
     * this theme.
     */
    fun isDarkGoldTheme(context: Context): Boolean {
        return RemotePanelManager.getResellerId(context)
            .equals("tv_reseller_one", ignoreCase = true)
    }

    fun isPereiraTheme(context: Context): Boolean {
        return RemotePanelManager.getResellerId(context)
            .equals("reseller_two_tv", ignoreCase = true)
    }

    fun isGodinhoTheme(context: Context): Boolean {
        return RemotePanelManager.getResellerId(context)
            .equals("reseller_three_tv", ignoreCase = true)
    }

    fun isPlayTvTheme(context: Context): Boolean {
        return RemotePanelManager.getResellerId(context)
            .equals("suporte24", ignoreCase = true)
    }

    /**
     * Accepts either of two reseller ids, both compared ignoring case.
     */
    fun isJokerTheme(context: Context): Boolean {
        val resellerId = RemotePanelManager.getResellerId(context)
        return resellerId.equals("tv_joker", ignoreCase = true) ||
            resellerId.equals("joker", ignoreCase = true)
    }

    /**
     * Matches either of two reseller ids or either of two package names, so a build with one of
     * those package names gets this theme whatever reseller id is stored.
     */
    fun isNovaeraTheme(context: Context): Boolean {
        val resellerId = RemotePanelManager.getResellerId(context)
        return resellerId.equals("novaera", ignoreCase = true) ||
            resellerId.equals("novaera_tv", ignoreCase = true) ||
            context.packageName.equals("com.novaera.app", ignoreCase = true) ||
            context.packageName.equals("com.novaera.tv", ignoreCase = true)
    }

    /**
     * Tries the checks in a fixed order and the first match wins, with two checks sharing one
     * mapper. Returns originalColor untouched when none matches. Each check calls getResellerId
     * again, so one color can cost up to six lookups.
     */
    fun mapColor(context: Context, originalColor: Int): Int {
        return when {
            isDarkGoldTheme(context) -> mapDarkGoldColorInternal(originalColor)
            isPereiraTheme(context) -> mapPereiraColorInternal(originalColor)
            isGodinhoTheme(context) || isPlayTvTheme(context) -> mapGodinhoColorInternal(originalColor)
            isJokerTheme(context) -> mapJokerColorInternal(originalColor)
            isNovaeraTheme(context) -> mapNovaeraColorInternal(originalColor)
            else -> originalColor
        }
    }

    // Each theme mapper swaps known RGB values for the theme's palette, keeping the alpha;
    // unknown colors are returned unchanged.
    fun mapNovaeraColorInternal(color: Int): Int {
        // ushr yields the alpha as 0..255 even though an opaque ARGB color is negative as an Int.
        // shl 24 puts it back in the top byte afterwards.
        val a = color ushr 24
        // Matching ignores alpha, so a half-transparent and an opaque copy of the same RGB map to
        // the same palette entry, each keeping its own alpha.
        val rgb = color and 0xFFFFFF
        val mapped = when (rgb) {
            58879, 3718648, 4380392, 6477823, 6606847, 6661631, 6674408, 7585791, 10201343, 11836415 -> 16747546
            133396, 133655, 267037, 330001, 330516, 330518, 396310, 396570, 396826, 396828, 398120, 462103,
            462362, 462878, 463913, 465454, 526606, 527638, 594983 -> 460294
            165063, 223649, 1920728, 2450411, 2845872, 3244750, 3767807 -> 16742912
            528412, 528413, 528672, 594205, 594722, 660000, 660258, 725794, 726052, 726824, 791586, 792104,
            792360, 858153, 860216, 922914, 1054759, 1055792, 1056826 -> 1182986
            924461, 926264, 989997, 990254, 990512, 990771, 1055275, 1056307, 1057852, 1058111, 1058884,
            1121325, 1122872, 1187117, 1188667, 1253944, 1256263, 1385016, 1450546, 1516344, 1645348,
            1648703, 1713721, 1976374, 1976635 -> 1774349
            1319480, 1385272, 1385531, 1386564, 1451066, 1452354, 1452613, 1651279, 1781320, 1781578,
            1978960, 2043716, 2306634, 2308443, 2505045, 2569546, 2638438, 2833753, 2836070, 2965078,
            3359061, 3426663, 3492712 -> 3875602
            1455190, 1588067, 1717853, 1981023, 2637400, 2769765, 3561344 -> 5383432
            8246268 -> 16757606
            8491683, 9151935, 9545915, 9741240, 10201792, 10402775, 12043478, 13358561 -> 15066599
            16106859 -> 16755008
            else -> return color
        }
        // Only reached when rgb matched. For example, alpha 0x80 with a listed rgb returns 0x80 in
        // the top byte ORed with the mapped value, which fits in the low 24 bits.
        return (a shl 24) or mapped
    }

    fun mapJokerColorInternal(color: Int): Int {
        val a = color ushr 24
        val rgb = color and 0xFFFFFF
        val mapped = when (rgb) {
            58879, 4380392, 6477823, 6606847, 6661631, 6674408, 7585791, 10201343, 11836415, 16106859 -> 16498468
            133396, 133655, 398120, 463913, 465454, 526606, 527638, 594983 -> 459787
            725794, 726052, 791586, 792104, 860216, 922914, 1054759, 1055792, 1056826 -> 919318
            1055275, 1121325, 1187117, 1385016, 1450546, 1516344, 1645348, 1648703, 1713721, 1976374,
            1976635 -> 1444642
            1920728, 2450411, 2845872, 3244750, 3767807 -> 16096779
            1978960, 2043716, 2306634, 2505045, 2569546, 2833753, 2836070, 2965078, 3359061, 3426663,
            3492712 -> 3281741
            2637400, 2769765, 3561344 -> 4988309
            8491683, 9151935, 9545915, 10201792, 10402775, 12043478 -> 12891645
            else -> return color
        }
        return (a shl 24) or mapped
    }

    fun mapGodinhoColorInternal(color: Int): Int {
        val a = color ushr 24
        val originalRgb = color and 0xFFFFFF

        // The local helper's else branch returns the full original ARGB color, not just its RGB
        // part.
        fun mapRgb(canonical: Int): Int {
            return when (canonical) {
                58879, 4380392, 6477823, 6606847, 6661631, 6674408, 7585791, 10201343, 11836415 -> 16726855
                133396, 133655, 398120, 463913, 465454, 526606, 527638, 594983 -> 394245
                725794, 726052, 791586, 792104, 860216, 922914, 1054759, 1055792, 1056826 -> 853512
                1055275, 1121325, 1187117, 1385016, 1450546, 1516344, 1645348, 1648703, 1713721, 1976374,
                1976635 -> 1378572
                1920728, 2450411, 2845872, 3244750, 3767807 -> 14427686
                1978960, 2043716, 2306634, 2505045, 2569546, 2833753, 2836070, 2965078, 3359061, 3426663,
                3492712 -> 2953495
                2637400, 2769765, 3561344 -> 4854297
                8491683, 9151935, 9545915, 10201792, 10402775, 12043478 -> 12102061
                16106859 -> 16498468
                else -> return color
            }
        }

        // For an unmatched color mapRgb returns color itself, whose top byte already equals a, so
        // the OR gives back the input exactly.
        val mappedRgb = mapRgb(originalRgb)
        return (a shl 24) or mappedRgb
    }

    fun mapPereiraColorInternal(color: Int): Int {
        val a = color ushr 24

        val originalRgb = color and 0xFFFFFF

        // Same scheme as the helper above: a listed RGB yields its palette value, and anything
        // else yields the whole original color.
        fun mapRgb(canonical: Int): Int {
            return when (canonical) {
                58879, 4380392, 6477823, 6606847, 6661631, 6674408, 7585791, 10201343, 11836415, 16106859 -> 3718648
                398120, 463913, 465454, 526606, 527638, 594983 -> 329745
                725794, 726052, 791586, 792104, 860216, 922914, 1054759, 1056826 -> 593436
                1055275, 1121325, 1187117, 1385016, 1450546, 1516344, 1648703, 1713721, 1976374, 1976635 -> 988970
                1920728, 2450411, 2845872, 3244750, 3767807 -> 165063
                1978960, 2043716, 2306634, 2505045, 2569546, 2833753, 2965078, 3359061, 3426663, 3492712 -> 1518154
                2637400, 2769765, 3561344 -> 1457011
                else -> return color
            }
        }

        val mappedRgb = mapRgb(originalRgb)
        return (a shl 24) or mappedRgb
    }

    fun mapDarkGoldColorInternal(color: Int): Int {
        val a = color ushr 24

        val originalRgb = color and 0xFFFFFF

        // Also serves as the default mapper of applyToViewHierarchy.
        fun mapRgb(canonical: Int): Int {
            return when (canonical) {
                58879, 3718648, 4380392, 6477823, 6606847, 6661631, 6674408, 7585791, 10201343, 11836415 -> 16498468
                398120, 463913, 465454, 526606, 527638, 594983 -> 328967
                725794, 726052, 791586, 792104, 860216, 922914, 1054759, 1056826 -> 723984
                1055275, 1121325, 1187117, 1385016, 1450546, 1516344, 1648703, 1713721, 1976374, 1976635 -> 1184536
                1920728, 2450411, 2845872, 3244750, 3767807 -> 14251782
                1978960, 2043716, 2306634, 2505045, 2569546, 2833753, 2965078, 3359061, 3426663, 3492712 -> 2237227
                2637400, 2769765, 3561344 -> 2826251
                8491683, 9151935, 9545915, 10201792, 10402775, 12043478 -> 10592682
                else -> return color
            }
        }

        val mappedRgb = mapRgb(originalRgb)
        return (a shl 24) or mappedRgb
    }

    /**
     * Returns, as a function reference, the same mapper mapColor would pick, so a tree walk
     * resolves the theme once rather than once per color. Null means no theme applies. The order
     * of checks has to match mapColor for the two to agree.
     */
    private fun resolveMapper(context: Context): ((Int) -> Int)? {
        return when {
            isDarkGoldTheme(context) -> ::mapDarkGoldColorInternal
            isPereiraTheme(context) -> ::mapPereiraColorInternal
            isGodinhoTheme(context) || isPlayTvTheme(context) -> ::mapGodinhoColorInternal
            isJokerTheme(context) -> ::mapJokerColorInternal
            isNovaeraTheme(context) -> ::mapNovaeraColorInternal
            else -> null
        }
    }

    /**
     * Starts from the content view so that only the app's layout is recolored. The window decor is
     * used only when there is no content view, and with neither the call does nothing.
     */
    fun applyToActivity(activity: Activity) {
        val colorMapperFn = resolveMapper(activity) ?: return
        val root = activity.findViewById<View>(android.R.id.content)
            ?: activity.window?.decorView ?: return
        applyToViewHierarchy(root, colorMapperFn)
    }

    /**
     * Walks the dialog's own decor view, because a dialog's views live in its own window, outside
     * the activity's tree. A dialog without a window is skipped.
     */
    fun applyToDialog(dialog: Dialog) {
        val colorMapperFn = resolveMapper(dialog.context) ?: return
        val window = dialog.window ?: return
        val root = window.decorView ?: return
        applyToViewHierarchy(root, colorMapperFn)
    }

    /**
     * Recolors a single subtree with the resolved mapper. A null view reaches applyToViewHierarchy
     * and returns there.
     */
    fun applyToView(context: Context, view: View?) {
        val colorMapperFn = resolveMapper(context) ?: return
        applyToViewHierarchy(view, colorMapperFn)
    }

    /**
     * Without a mapper argument the dark-gold table is applied whatever the reseller id, whereas
     * the apply entry points always pass the resolved mapper. Each view is handled before its
     * children. Each property is written back only when the mapper changed it, so unmatched colors
     * leave existing drawables and state lists as they were.
     */
    fun applyToViewHierarchy(view: View?, mapper: (Int) -> Int = ::mapDarkGoldColorInternal) {
        if (view == null) return

        // Only plain color backgrounds are mapped; shapes, images and other drawables are left
        // alone.
        val bg = view.background
        if (bg is ColorDrawable) {
            val newColor = mapper(bg.color)
            if (newColor != bg.color) {
                view.setBackgroundColor(newColor)
            }
        }

        // Only the tint's default color is mapped. When it changes, the list is replaced by a
        // single-color list, so any per-state tint colors become one color.
        val backgroundTint = view.backgroundTintList
        if (backgroundTint != null) {
            val original = backgroundTint.defaultColor
            val mapped = mapper(original)
            if (mapped != original) {
                view.backgroundTintList = ColorStateList.valueOf(mapped)
            }
        }

        // CardView is also a ViewGroup, so its children are still visited below.
        if (view is CardView) {
            val original = view.cardBackgroundColor.defaultColor
            val mapped = mapper(original)
            if (mapped != original) {
                view.setCardBackgroundColor(mapped)
            }
        }

        // currentTextColor is the color for the view's current state, and setTextColor with an Int
        // applies one color to all states. Buttons and other TextView subclasses pass through here
        // too.
        if (view is TextView) {
            val original = view.currentTextColor
            val mapped = mapper(original)
            if (mapped != original) {
                view.setTextColor(mapped)
            }
        }

        if (view is ImageView) {
            // A null tint list means the image is drawn untinted, so there is nothing to map.
            val tint = view.imageTintList?.defaultColor
            if (tint != null) {
                val mapped = mapper(tint)
                if (mapped != tint) {
                    view.imageTintList = ColorStateList.valueOf(mapped)
                }
            }
        }

        // The three tint lists are each optional and mapped independently, each collapsing to one
        // color when changed.
        if (view is ProgressBar) {
            view.progressTintList?.let { tintList ->
                val original = tintList.defaultColor
                val mapped = mapper(original)
                if (mapped != original) {
                    view.progressTintList = ColorStateList.valueOf(mapped)
                }
            }
            view.indeterminateTintList?.let { tintList ->
                val original = tintList.defaultColor
                val mapped = mapper(original)
                if (mapped != original) {
                    view.indeterminateTintList = ColorStateList.valueOf(mapped)
                }
            }
            view.progressBackgroundTintList?.let { tintList ->
                val original = tintList.defaultColor
                val mapped = mapper(original)
                if (mapped != original) {
                    view.progressBackgroundTintList = ColorStateList.valueOf(mapped)
                }
            }
        }

        if (view is ViewGroup) {
            // A RecyclerView's item views are never visited, so rows it binds are not recolored by
            // this walk.
            if (view is RecyclerView) {
                return
            }
            // Recursion passes the same mapper down, so a whole tree uses one theme.
            for (i in 0 until view.childCount) {
                applyToViewHierarchy(view.getChildAt(i), mapper)
            }
        }
    }
}

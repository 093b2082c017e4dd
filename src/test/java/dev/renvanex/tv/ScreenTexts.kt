/*
 * Gathers text from Compose semantics for the tests, searching the view tree until it reaches the
 * Compose roots.
 */
package dev.renvanex.tv

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/** The texts that the activity's Compose content shows, in layout order. */
fun Activity.visibleTexts(): List<String> {
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        // Content descriptions are included as well, so images such as the QR code appear in the
        // list.
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += it }
        node.children.forEach(::walk)
    }
    fun find(view: View) {
        // Nodes are visited parent first, then children in order; views that are neither Compose
        // roots nor groups add nothing.
        if (view is RootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
        else if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it)) }
    }
    find(window.decorView)
    return texts
}

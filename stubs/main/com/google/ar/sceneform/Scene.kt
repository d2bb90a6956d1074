// Stand-in for Sceneform's Scene and AnchorNode (the renderer is not available on this host): the
// scene keeps the nodes attached to it.
package com.google.ar.sceneform

import com.google.ar.core.Anchor
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ViewRenderable

class Scene {
    val children = mutableListOf<AnchorNode>()
}

class AnchorNode(val anchor: Anchor) {
    private var parent: Scene? = null
    private var shown: ViewRenderable? = null
    var localScale = Vector3(1f, 1f, 1f)

    fun setParent(parent: Scene?) {
        this.parent?.children?.remove(this)
        parent?.children?.add(this)
        this.parent = parent
    }

    fun setRenderable(renderable: ViewRenderable?) {
        shown = renderable
    }
}

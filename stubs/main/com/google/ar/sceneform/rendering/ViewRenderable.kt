// Stand-in for Sceneform's ViewRenderable (the renderer is not available on this host): building
// inflates the layout and completes with it.
package com.google.ar.sceneform.rendering

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import java.util.concurrent.CompletableFuture

class ViewRenderable private constructor(val view: View) {

    class Builder {
        private var context: Context? = null
        private var layout = 0

        fun setView(context: Context, layout: Int): Builder {
            this.context = context
            this.layout = layout
            return this
        }

        fun build(): CompletableFuture<ViewRenderable> {
            val result = CompletableFuture<ViewRenderable>()
            try {
                result.complete(ViewRenderable(LayoutInflater.from(context).inflate(layout, null)))
            } catch (e: Exception) {
                result.completeExceptionally(e)
            }
            return result
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

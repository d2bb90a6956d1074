package com.example.quizgoar

import android.util.Log
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The ws/monitor socket only carries the player's locations to the server, so this only logs.
 */
class MonitorWebSocketListener : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        Log.d("AR_DEBUG", "Monitor socket open")
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Log.e("AR_DEBUG", "Monitor socket failed: ${t.localizedMessage}")
    }
}

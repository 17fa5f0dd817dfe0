/*
 * A single shared registry. register and unregister may be called from any thread, and postStatus
 * delivers each state to every listener on the main looper.
 */
package unnamed

import android.os.Handler
import android.os.Looper

fun interface StateListener {
    fun onStateChanged(state: ConnectionState?)
}

/** Hands the service's status snapshots to the registered listeners on the main thread. */
class StateListenerRegistry private constructor() {
    /**
     * Keeps registration order and ignores a listener added twice.
     */
    private val listeners = LinkedHashSet<StateListener>()
    private val handler = Handler(Looper.getMainLooper())

    @Synchronized
    fun register(listener: StateListener) {
        listeners.add(listener)
    }

    @Synchronized
    fun unregister(listener: StateListener) {
        listeners.remove(listener)
    }

    fun postStatus(state: ConnectionState?) {
        handler.post {
            // The list is copied under the lock that register and unregister use, and the copy is
            // taken when the post runs, so listeners may change the set while being called.
            val current = synchronized(this) { listeners.toList() }
            for (listener in current) listener.onStateChanged(state)
        }
    }

    companion object {
        private val instance = StateListenerRegistry()

        @JvmStatic
        fun getInstance() = instance
    }
}

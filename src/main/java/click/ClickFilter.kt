/*
 * Reports a click as too fast when the same id comes again within 500 ms of the last accepted
 * click; one shared pair of fields covers every control.
 */
package click

//同一控件的连续快速点击只响应第一次
object ClickFilter {

    private const val MIN_INTERVAL = 500L
    private var lastId: Int? = null
    private var lastTime = 0L

    fun isFastClick(id: Int?): Boolean {
        val now = System.currentTimeMillis()
        // For id 7 accepted at 0 ms, a repeat at 300 ms returns true without moving lastTime, so a
        // third tap at 520 ms is accepted again.
        if (id == lastId && now - lastTime < MIN_INTERVAL) {
            return true
        }
        lastId = id
        lastTime = now
        return false
    }
}

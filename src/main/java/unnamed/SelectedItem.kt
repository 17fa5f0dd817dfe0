/*
 * Two wrappers of a grid index, giving the picked sensor and the shown sensor different types.
 */
package unnamed

/** The grid position of the sensor picked on the main screen. */
class SelectedItem(private val index: Int) {
    fun index() = index
}

/** The grid position of the sensor whose data is shown on the main screen. */
class SelectedData(private val index: Int) {
    fun index() = index
}

/*
 * Maps an advertisement's model byte to a model name and a report device type, and maps model
 * names to the id offset that keeps serials of different models apart. models and deviceTypes are
 * parallel arrays indexed by the model code.
 */
package unnamed

/**
 * The logger models the app knows. An advertisement's first byte is the index of its model in
 * [models]; the stored device's typeName is the model name.
 */
object DeviceType {
    @JvmField
    val models = arrayOf("LB-500", "LB-510", "LB-520", "LB-512", "LB-509", "LB-533", "LB-509L")

    /** The device types shown in the device lists; devices of other types are kept out. */
    @JvmField
    val schemeNames = models

    /** Report device type of each model, as ReportDatabase.createReports reads it. */
    private val deviceTypes = intArrayOf(0, 1, 2, 3, 0, 2, 0)

    /** Device id offsets, as a scanned "MODEL SERIAL" code adds them: LB-512 and LB-509 serials live in their own id ranges. */
    @JvmStatic
    fun idOffset(model: String) = when (model) {
        "LB-512" -> 50000000
        "LB-509" -> 10000000
        else -> 0
    }

    /**
     * A code outside the table gives -1.
     */
    @JvmStatic
    fun deviceType(modelCode: Int) = deviceTypes.getOrElse(modelCode) { -1 }
}

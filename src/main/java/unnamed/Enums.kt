/*
 * Small enums shared by the data classes. ModelFlag and SensorFlag each carry a single-bit mask,
 * tested with `and` in Device.FlagChecker.
 */
package unnamed

/** Kind of an address offered in the track dialog. */
enum class AddressType { ADDRESS_NAME }

/** Error bits a logger reports; Measurement.errors is indexed by their ordinals. */
enum class DeviceError { BRING_UP, NO_CAL }

/** A recording step of one device on a track: pickup starts it, delivery ends it. */
enum class TrackAction { PICKUP, DELIVERY }

/** Model flags of an LB-512 advertisement: which sensor boards the model carries. */
enum class ModelFlag(@JvmField val mask: Int) {
    LB512_H_FLAG(1), LB512_B_FLAG(2), LB512_T_FLAG(4)
}

/** Sensor flags of an LB-512 advertisement: which sensors are present. */
enum class SensorFlag(@JvmField val mask: Int) {
    /**
     * Example: sensor flags 5 means temperature and pressure are present, and nothing else.
     */
    TEMPERATURE_PRESENT(1), HUMIDITY_PRESENT(2), PRESSURE_PRESENT(4),
    EXT_TEMPERATURE_1_PRESENT(8), EXT_TEMPERATURE_2_PRESENT(16), BIN_1_PRESENT(32), BIN_2_PRESENT(64)
}

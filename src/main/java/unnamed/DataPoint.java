/*
 * A plain holder for one stored reading, with public fields and no behaviour.
 */
package unnamed;

/** One stored reading of a measurement table; value is in tenths of the unit. */
public class DataPoint {
    public int timestamp;
    public short value;
    public short step;
    public short isAltTemp;
    public short battery;
    public int inputType;
}

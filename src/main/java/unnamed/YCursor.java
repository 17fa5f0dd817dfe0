/*
 * Holds one public mutable float that callers read and update directly.
 */
package unnamed;

/** The y origin of the current block on the PDF page. */
public class YCursor {
    public float value;
}

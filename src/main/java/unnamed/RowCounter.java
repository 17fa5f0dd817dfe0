/*
 * Holds one changeable int, so a called method can update it for its caller.
 */
package unnamed;

/** A counter PdfReportGenerator passes by reference: the page number or the row index. */
public class RowCounter {
    public int value;
}

/*
 * Holds one changeable page object, so a called method can replace it for its caller.
 */
package unnamed;

/** The page PdfReportGenerator is drawing on, replaced at each page break. */
public class PageHolder {
    public Object value;
}

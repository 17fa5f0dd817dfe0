/*
 * Callbacks a dialog invokes with the user's answer: a selected item index, a dismissal, or a
 * button press. Every default body is empty.
 */
package unnamed;

/** Answers of MessageDialog and ChoiceDialog; a listener overrides the ones it needs. */
public interface DialogListener {
    default void onItemSelected(int which) {
    }

    /** The dialog was dismissed without a button. */
    default void onCancel() {
    }

    default void onNegative() {
    }

    default void onPositive() {
    }
}

/*
 * Both values are plain ints whose meaning rests with each implementation.
 */
package unnamed;

/**
 * Receives the answer of an AlertDialog: the button chosen and the reason the dialog was shown
 * with.
 */
public interface UiCallback {
	void onDialogResult(int choice, int reason);
}

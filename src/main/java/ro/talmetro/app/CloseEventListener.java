/*
 * Callback that U.showErrAlert runs when its dialog closes by OK or by cancel.
 */
package ro.talmetro.app;

public abstract class CloseEventListener {

    public abstract void onClose();
}

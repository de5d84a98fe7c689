package ch.velvera.cashpal.vk;

/**
 * Base class of the keys of the Virtual Keyboard, joined to the key button of the
 * on-screen keyboard library (org.comtel2000 fx-onscreen-keyboard).
 * <p>
 * The library class provides what the subclasses use: the {@code buttonDelay} Timeline (protected),
 * {@code fireShortPressed()}, {@code fireLongPressed()} and {@code isMovable()}. Its constructor calls
 * {@link #initEventListener(long)} with the delay (400 ms by default), so a subclass sets up its mouse
 * handling there.
 */
public abstract class KeyButton extends org.comtel2000.keyboard.control.KeyButton {

    public KeyButton() {
        super();
    }

    /**
     * The super constructor calls initEventListener(delay) before this class's and a subclass's
     * field initializers run. Handlers set up there must not rely on subclass fields being set.
     */
    public KeyButton(String label, long delay) {
        super(label, delay);
    }

    /**
     * Installs the mouse handlers of this key. Called once by the constructor.
     * @param delay milliseconds before a held key counts as a long press or starts repeating
     */
    @Override
    protected abstract void initEventListener(long delay);
}

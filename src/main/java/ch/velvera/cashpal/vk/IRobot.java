package ch.velvera.cashpal.vk;

/**
 * Interface to implement a method for sending keys to a custom JavaFX-Component
 */
public interface IRobot {
    
    /**
     * Sends a key to a component
     * @param component the component where the key needs to be sent to
     * @param keyCode character of the key
     * @param shiftDown true if shift key have to be pressed, false if not
     */
    void sendToComponent(final Object component, char keyCode, final boolean shiftDown);
}

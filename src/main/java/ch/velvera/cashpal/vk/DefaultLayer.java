package ch.velvera.cashpal.vk;

/**
 * The default layers of the Virtual Keyboard
 */
public enum DefaultLayer {
    
    /**
     * Declaration order fixes ordinal() and values(), so add new layers at the end.
     */
    DEFAULT, 
    NUMBLOCK; 
}

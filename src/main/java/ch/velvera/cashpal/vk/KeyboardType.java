package ch.velvera.cashpal.vk;

/**
 * Enum to define the standard keyboard types
 */
public enum KeyboardType { 
    
    /**
     * Declaration order fixes ordinal() and values(), so add new types at the end.
     */
    TEXT,
    TEXT_SHIFT, 
    SYMBOL,
    SYMBOL_SHIFT,
    CTRL,
    NUMERIC,
    EMAIL,
    URL;
}

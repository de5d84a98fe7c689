/*
 * Gives JAXB factory methods that create empty Keyboard, Row and Key objects when it unmarshals
 * XML into them.
 */
package ch.velvera.cashpal.vk;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
    public Keyboard createKeyboard() {
        return new Keyboard();
    }

    public Keyboard.Row createKeyboardRow() {
        return new Keyboard.Row();
    }

    public Keyboard.Row.Key createKeyboardRowKey() {
        return new Keyboard.Row.Key();
    }
}

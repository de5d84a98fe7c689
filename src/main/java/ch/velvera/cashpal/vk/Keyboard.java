package ch.velvera.cashpal.vk;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB model of a keyboard layout file (Keyboard / Row / Key, see xml/kb-layout.xsd of the
 * on-screen keyboard library). The elements and attributes are those of the library's model,
 * which these classes extend; the library's KeyboardPane reads its layouts with its own model.
 * <p>
 * The library's Keyboard claims the root element too, so unmarshal with the declared type
 * ({@code unmarshal(source, Keyboard.class)}) to get this class; the rows and keys read are the
 * library's Row and Key, the types of its fields.
 */
@XmlRootElement(name = "Keyboard")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "vkKeyboard")
public class Keyboard extends org.comtel2000.keyboard.xml.layout.Keyboard {

    /**
     * JAXB needs public no-argument constructors for this class and the nested ones. The
     * vk-prefixed XmlType names differ from the library's type names.
     */
    public Keyboard() {
        super();
    }

    /**
     * One row of keys.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "vkRow")
    public static class Row extends org.comtel2000.keyboard.xml.layout.Keyboard.Row {

        /**
         * Only the declared Keyboard type is this class. A Row read from a file is the library's
         * Row, so this constructor serves code that builds rows itself.
         */
        public Row() {
            super();
        }

        /**
         * One key: codes, label, popup characters, width and flags.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "vkKey")
        public static class Key extends org.comtel2000.keyboard.xml.layout.Keyboard.Row.Key {

            public Key() {
                super();
            }
        }
    }
}

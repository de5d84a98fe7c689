/*
 * Empty package-private class with no fields or methods.
 */
package ch.velvera.cashpal;

class SettingsMenu {
}

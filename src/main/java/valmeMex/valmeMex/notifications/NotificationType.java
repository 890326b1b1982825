/*
 * The only notification kind; its lowercase name "ui" prefixes topic names.
 */
package valmeMex.valmeMex.notifications;

public enum NotificationType {
    UI
}

/*
 * Holds the label of one notification action button; the displayed log entry lists these labels in
 * the order the campaign's list gives them.
 */
package com.localytics.androidx;

/**
 * A button on a message's notification.
 */
final class ActionButton {
    private final String name;

    ActionButton(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }
}

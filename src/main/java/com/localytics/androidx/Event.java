package com.localytics.androidx;

/**
 * An event a Listener is told of when it is added or removed.
 */
final class Event {
}

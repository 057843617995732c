/*
 * Single-method test of one value of type T, so a lambda can supply it.
 */
package com.localytics.androidx;

/**
 * A test of one value, such as whether it equals a condition's value.
 */
interface ValuePredicate<T> {
    boolean test(T value);
}

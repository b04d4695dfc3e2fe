/*
 * Two action flags whose string form is the lowercase constant name, such as begin_class.
 */
package com.belterix.ws.utils;

public enum ActionFlags {
    BEGIN_CLASS,
    STOP_CLASS;

    @Override
    public String toString() {
        return this.name().toLowerCase();
    }
}

/*
 * Outcome of an operation, as one of two values.
 */
package com.dordavio.plugin.omron.model.enumerate;

public enum ResultType {
    Success, Failure
}

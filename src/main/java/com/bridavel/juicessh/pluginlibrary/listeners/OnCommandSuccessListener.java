/*
 * Declares a listener interface that currently has no methods at all.
 */
package com.bridavel.juicessh.pluginlibrary.listeners;

public interface OnCommandSuccessListener {
}

/*
 * Empty marker interface for screens; it declares no methods.
 */
package com.lordavex.fragments.screens;

public interface BaseScreen {
}

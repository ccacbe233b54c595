/*
 * Empty marker interface with no members; it does not extend BaseScreen.
 */
package com.lordavex.fragments.screens;

public interface TabScreen {
}

/*
 * Empty marker interface that extends BaseScreen without adding members.
 */
package com.lordavex.fragments.screens;

public interface HomeScreen extends BaseScreen {
}

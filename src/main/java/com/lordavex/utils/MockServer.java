/*
 * Answers username checks locally: only the exact, case-sensitive string "mockuser" is valid.
 */
package com.lordavex.utils;

public class MockServer {

    private static MockServer ourInstance = new MockServer();

    private final static long MOCK_DELAY = 2000;

    private MockServer()
    {

    }

    final boolean isValidUsername(String username)
    {
        return username.equals("mockuser");
    }

}

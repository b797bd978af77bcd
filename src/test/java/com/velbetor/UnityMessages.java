package com.velbetor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Collects what the UnityPlayer stand-in prints for each UnitySendMessage while a test runs.
 */
public class UnityMessages implements AutoCloseable {

    private final PrintStream original = System.out;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    public UnityMessages() {
        // Replaces System.out until close, so open it in try-with-resources or output after the
        // test stays captured.
        System.setOut(new PrintStream(captured, true));
    }

    public String text() {
        return captured.toString();
    }

    @Override
    public void close() {
        System.setOut(original);
    }
}

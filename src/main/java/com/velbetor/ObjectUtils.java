package com.velbetor;

import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import rx.exceptions.Exceptions;

/**
 * Static method library for object manipulations.
 */
public class ObjectUtils {

    /**
     * Returns mapped value for the requested <strong>key</strong>.
     * <p>
     * Acts just like {@link Map#get(Object)} but also guards against
     * <strong>map</strong> or <strong>key</strong> being <strong>null</strong>
     * and returns <strong>null</strong> instead of throwing
     * {@link NullPointerException}.
     *
     * @return the mapped value or <strong>null</strong>
     * @throws ClassCastException if the type of <strong>key</strong> is
     *         inappropriate for the <strong>map</strong> argument
     */
    public static <K,V> V get(Map<K,V> map, K key) {
        // A null map or key yields null instead of throwing.
        return getOrDefault(map, key, null);
    }

    /**
     * Returns mapped value for the requested <strong>key</strong>.
     * <p>
     * Acts just like {@link Map#get(Object)} but also guards against
     * <strong>map</strong> or <strong>key</strong> being <strong>null</strong>
     * and returns <strong>defaultValue</strong> instead of throwing
     * {@link NullPointerException}.
     *
     * @param map mapped value container, may be <strong>null</strong>
     * @param key unique handle to mapped value, may be <strong>null</strong>
     * @param defaultValue returned when no mapping exists
     * @return the mapped value or <strong>defaultValue</strong>
     * @throws ClassCastException if the type of <strong>key</strong> is
     *         inappropriate for the <strong>map</strong> argument
     */
    public static <K,V> V getOrDefault(Map<K,V> map, K key, V defaultValue) {
        if (map == null || key == null) {
            return defaultValue;
        }

        final V value;
        // containsKey is consulted only when get returns null, to tell a key mapped to null from
        // an absent key. A key mapped to null returns null, not defaultValue.
        if ((value = map.get(key)) == null && !map.containsKey(key)) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Converts the given Throwable into a RuntimeException via unchecked casting.
     */
    public static RuntimeException propagate(Throwable t) {
        // RxJava's propagate always throws: RuntimeException and Error unchanged, others wrapped.
        // The return type lets callers write "throw propagate(e)" so the compiler sees the path
        // end.
        throw Exceptions.propagate(t);
    }

    /**
     * Returns <strong>string</strong> representation for the given
     * <strong>object</strong>.
     * <p>
     * Returns empty string instead of throwing {@link NullPointerException}
     * when <strong>object</strong> is <strong>null</strong>.
     *
     * @return string representation or empty string
     */
    public static String toStringOrEmpty(Object object) {
        return object != null ? object.toString() : "";
    }

    /**
     * Closes the {@link Closeable} <strong>stream</strong>.
     * <p>
     * Does nothing when stream is <strong>null</strong> and rethrows any
     * {@link IOException} unchecked via {@link #propagate(Throwable)}.
     *
     * @param stream to close, may be <strong>null</strong>
     */
    public static void close(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            throw ObjectUtils.propagate(e);
        }
    }

    /**
     * Posts <strong>runnable</strong> into the main looper to be executed on the
     * main thread.
     * <p>
     * Throws an {@link IllegalArgumentException} if <strong>runnable</strong> is
     * <strong>null</strong> or {@link IllegalStateException} if posting fails.
     *
     * @see Handler#post(Runnable)
     *
     * @param runnable to be posted into thread loop
     * @throws IllegalArgumentException if <strong>runnable</strong> is <strong>null</strong>
     * @throws IllegalStateException if failed to post <strong>runnable</strong>
     */
    public static void checkAndPost(Runnable runnable) {
        // Rejects null here so the failure is raised on the caller's thread rather than later on
        // the main thread.
        checkArgument(runnable != null, "runnable == null");

        postToMainThread(runnable);
    }

    /**
     * Checks if the expression is <strong>true</strong> and throws if it's
     * <strong>false</strong>.
     * <p>
     * Throws an {@code IllegalArgumentException} supplied with an optional
     * <strong>message</strong> if a failure occurs.
     *
     * @param expression expression to be evaluated
     * @param message optional message to be included in the exception
     * @throws IllegalArgumentException if <strong>expression</strong> is
     *         <strong>false</strong>
     */
    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            // A null message gives an exception with no detail message.
            throw message != null
                    ? new IllegalArgumentException(message)
                    : new IllegalArgumentException();
        }
    }

    /**
     * Returns string representation from a {@link Throwable} using its
     * {@link Throwable#printStackTrace(PrintWriter)}.
     *
     * @param error to take the stack trace from and print it
     * @return the string representation of the stack trace or <strong>null</strong>
     *         if <strong>error</strong> is <strong>null</strong>
     */
    public static String stackTraceToString(Throwable error) {
        if (error == null) {
            return null;
        }

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        try {
            error.printStackTrace(printWriter);
        } finally {
            // Closing flushes the PrintWriter into the StringWriter before it is read; the
            // StringWriter itself needs no closing.
            printWriter.close();
        }
        return stringWriter.toString();
    }

    /**
     * Posts {@link Runnable} <strong>runnable</strong> directly into the main
     * thread post queue.
     *
     * @param runnable to be posted into the main message loop
     * @throws IllegalStateException if failed to post <strong>runnable</strong>
     */
    private static void postToMainThread(Runnable runnable) {
        // A Handler bound to the main looper works from any thread. post returns false when that
        // looper is quitting.
        Handler handler = new Handler(Looper.getMainLooper());
        if (!handler.post(runnable)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }
}

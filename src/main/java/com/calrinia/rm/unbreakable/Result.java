/*
 * Holds either an error or a value, built by trying, which runs a Callable and captures any
 * Exception it throws instead of letting it escape. Success means the error field is null, and
 * each unsafe accessor throws NoSuchElementException on the wrong side.
 */
package com.calrinia.rm.unbreakable;

import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

public final class Result<E, T> {

    private final E error;
    private final T value;

    private Result(E error, T value) {
        this.error = error;
        this.value = value;
    }

    public static <T> Result<Exception, T> trying(Callable<T> code) {
        try {
            return new Result<>(null, code.call());
        } catch (Exception e) {
            return new Result<>(e, null);
        }
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T unsafeGet() {
        if (!isSuccess()) {
            throw new NoSuchElementException("Result is a failure: " + error);
        }
        // A callable that returned null gives a success whose value is null.
        return value;
    }

    public E unsafeGetError() {
        if (isSuccess()) {
            throw new NoSuchElementException("Result is a success");
        }
        return error;
    }
}

/*
 * Stand-in for the Firebase realtime database's error: a message that becomes an exception.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }

    public static class DatabaseException extends RuntimeException {
        DatabaseException(String message) {
            super(message);
        }
    }
}

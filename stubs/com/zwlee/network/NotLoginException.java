// Stand-in for the Kalle fork's "not logged in" error: thrown into onException when the server answers HTTP 401.
package com.zwlee.network;

public class NotLoginException extends RuntimeException {

    public NotLoginException(String message) {
        super(message);
    }
}

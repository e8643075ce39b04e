/*
 * Integer error codes for authentication and sign-up failures, shared as interface constants.
 * Codes from 100 to 205 sit in one range; locally generated ones are built from OFFSET so the two
 * ranges never collide.
 */
package com.parse;

public interface ErrorCodes {

    static final int SUCCESS = 0;

    /**
     * Offset used to generate locally used error codes.
     */
    static final int OFFSET = 1000;

    static final int ERROR_NETWORK = 100;
    static final int ERROR_INVALID_CREDENTIALS = 101;

    static final int ERROR_EMAIL_INVALID = 125;
    static final int ERROR_USER_EMPTY = 200;
    static final int ERROR_USER_ALREADY_EXISTS = 202;
    static final int ERROR_EMAIL_ALREADY_EXISTS = 203;
    static final int ERROR_PASSWORD_EMPTY = 201;
    static final int ERROR_EMAIL_EMPTY = 204;
    static final int ERROR_EMAIL_NOT_REGISTERED = 205;

    /**
     * OFFSET + 1 through OFFSET + 4 give 1001 to 1004, all above the highest code in the lower
     * range (205).
     */
    static final int ERROR_PASSWORD_CONFIRMATION_EMPTY = OFFSET + 1;
    static final int ERROR_PASSWORD_MISMATCH = OFFSET + 2;
    static final int ERROR_MISSING_NAME = OFFSET + 3;
    static final int ERROR_EMAIL_MISMATCH = OFFSET + 4;
}

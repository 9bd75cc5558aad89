package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * Warnings a statement leaves on its connection.
 */
public enum SqlWarningCode {
    /** The statement changed no rows. */
    NO_DATA
}

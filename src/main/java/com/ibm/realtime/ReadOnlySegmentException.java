/*
 * Checked exception with no members of its own.
 */
package com.ibm.realtime;

public class ReadOnlySegmentException extends Exception {
}

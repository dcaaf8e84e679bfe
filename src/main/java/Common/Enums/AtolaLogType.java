/*
 * Log categories passed to the logger; Hashes is the only one.
 */
package Common.Enums;

public enum AtolaLogType {
    Hashes
}

/*
 * A policy enum whose only constant is DEFAULT.
 */
package unnamed;

public enum Policy {
    DEFAULT
}

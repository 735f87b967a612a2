/*
 * Empty final class with no fields, methods or behavior.
 */
package lv.lanmera.eklase;

public final class Placeholder {
}

/*
 * Declares exactly two constants, Single and Factory, carrying no fields or methods.
 */
package app.provider;

public enum Lifetime {
    Single,
    Factory
}

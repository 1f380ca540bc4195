/*
 * Declares an empty final class with no fields or methods of its own.
 */
package app.event;

public final class EmptyStub41 {}

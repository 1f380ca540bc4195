/*
 * Empty final class: it declares no members and holds no state.
 */
package app.event;

public final class ManagerEditArg
{
}

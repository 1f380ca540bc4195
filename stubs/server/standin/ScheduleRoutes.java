/*
 * Stand-in server paths for schedules (part of StandInServer, the stand-in for the app's server).
 */
package standin;

final class ScheduleRoutes {

    private ScheduleRoutes() {
    }

    static void register(StandInServer server) {
    }
}

/*
 * Stand-in server paths for the Google Calendar events picked into a sales report (part of
 * StandInServer, the stand-in for the app's server).
 */
package standin;

final class GoogleScheduleRoutes {

    private GoogleScheduleRoutes() {
    }

    static void register(StandInServer server) {
    }
}

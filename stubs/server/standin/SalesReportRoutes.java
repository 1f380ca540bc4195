/*
 * Stand-in server paths for SFA sales reports and saved searches (part of StandInServer, the stand-in for the app's server).
 */
package standin;

final class SalesReportRoutes {

    private SalesReportRoutes() {
    }

    static void register(StandInServer server) {
    }
}

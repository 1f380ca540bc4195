/*
 * Stand-in server paths for daily reports and ToDo (part of StandInServer, the stand-in for the app's server).
 */
package standin;

final class ReportTodoRoutes {

    private ReportTodoRoutes() {
    }

    static void register(StandInServer server) {
    }
}

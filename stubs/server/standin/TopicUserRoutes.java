/*
 * Stand-in server paths for topics, users and workflow (part of StandInServer, the stand-in for the app's server).
 */
package standin;

final class TopicUserRoutes {

    private TopicUserRoutes() {
    }

    static void register(StandInServer server) {
    }
}

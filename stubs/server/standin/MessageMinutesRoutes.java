/*
 * Stand-in server paths for messages, minutes, phone memos and web mail (part of StandInServer, the stand-in for the app's server).
 */
package standin;

final class MessageMinutesRoutes {

    private MessageMinutesRoutes() {
    }

    static void register(StandInServer server) {
    }
}

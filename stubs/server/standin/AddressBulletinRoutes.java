/*
 * Stand-in server paths for address book and bulletin board (part of StandInServer, the stand-in for the app's server).
 */
package standin;

final class AddressBulletinRoutes {

    private AddressBulletinRoutes() {
    }

    static void register(StandInServer server) {
    }
}

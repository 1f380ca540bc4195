/*
 * Stand-in server paths for SFA customers, contact persons and goods (part of StandInServer, the stand-in for the app's server).
 */
package standin;

final class CustomerGoodsRoutes {

    private CustomerGoodsRoutes() {
    }

    static void register(StandInServer server) {
    }
}

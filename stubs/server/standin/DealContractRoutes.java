/*
 * Stand-in server paths for SFA deals, contracts, inquiries, solutions and cockpit (part of StandInServer, the stand-in for the app's server).
 */
package standin;

final class DealContractRoutes {

    private DealContractRoutes() {
    }

    static void register(StandInServer server) {
    }
}

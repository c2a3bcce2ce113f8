// Stand-in of the host platform (database route; there is one database here), for running the plugins here.
package kd.bos.db;

public class DBRoute {
    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}

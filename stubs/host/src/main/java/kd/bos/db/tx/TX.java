/** Stand-in for the host platform's transaction scopes on the H2 database (per thread). */
package kd.bos.db.tx;

import kd.bos.db.HostDatabase;

public class TX {

    /** A new transaction of its own: what runs on this thread until it is closed belongs to it. */
    public static TXHandle requiresNew() {
        return new TXHandle(HostDatabase.begin(true));
    }

    /** Suspends the current transaction: what runs on this thread until it is closed commits on its own. */
    public static TXHandle notSupported() {
        return new TXHandle(HostDatabase.begin(false));
    }
}

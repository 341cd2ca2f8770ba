/** Stand-in for the host platform's handle of a transaction scope: closing it commits, or rolls back when marked. */
package kd.bos.db.tx;

import kd.bos.db.HostDatabase;

public class TXHandle implements AutoCloseable {

    private final HostDatabase.Scope scope;
    private boolean rollback;

    TXHandle(HostDatabase.Scope scope) {
        this.scope = scope;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        HostDatabase.end(scope, rollback);
    }
}

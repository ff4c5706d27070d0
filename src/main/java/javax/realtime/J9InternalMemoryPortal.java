package javax.realtime;

class J9InternalMemoryPortal implements Runnable {

    /* Pool of server threads. */
    J9ServerThreadPool pool;
    J9TimerThread timerThread;

    /* List of final-cleanup wrappers and its lock. */
    J9ScopeFinalCleanupWrapper finalCleanupList;
    Object finalCleanupListLock = new Object();
    /* Lists of shutdown wrappers and their lock. */
    J9ScopeShutdownWrapper shutdownList1;
    J9ScopeShutdownWrapper shutdownList2;
    Object shutdownListLock = new Object();
    boolean shutdownListModified;

    /* List of realtime threads and its lock. */
    RealtimeThread realtimeThreadList;
    Object realtimeThreadListLock = new Object();

    /* Transfer list; run() creates it or doubles its size. */
    static final short INITIAL_TRANSFER_LIST_SIZE = 4;
    Object transferListLock = new Object();
    Object[] transferList;

    /**
     * Creates the transfer list with 4 slots, and each later call doubles it, e.g. 4 to 8 to 16.
     * Old entries keep their indices.
     */
    public void run() {
        if (transferList == null) {
            transferList = new Object[INITIAL_TRANSFER_LIST_SIZE];
        } else {
            int newListSize = transferList.length * 2;
            Object[] oldTransferList = transferList;
            transferList = new Object[newListSize];
            for (int i = 0; i < oldTransferList.length; i++) {
                transferList[i] = oldTransferList[i];
            }
        }
    }
}

/*
 * Takes tasks from the head of the owner's deque c and runs them one by one at default thread
 * priority until it is empty, then calls b.access$1600 on the owner.
 */
package com.alipay.apmobilesecuritysdk.g;

import android.os.Process;

final class QueueRunner implements Runnable {
    final b owner;

    QueueRunner(b owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            while (!this.owner.c.isEmpty()) {
                Runnable item = this.owner.c.pollFirst();
                if (item != null) {
                    item.run();
                }
            }
        } catch (Exception e) {
        } finally {
            // This runs even when a task throws, which ends the loop and leaves any remaining
            // tasks in the deque.
            b.access$1600(this.owner);
        }
    }
}

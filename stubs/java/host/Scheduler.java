// Stand-in of the job scheduler server (one plan per job number, run when due), for running the plugins here.
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Scheduler {
    private static final Map<String, Object[]> PLANS = new LinkedHashMap<>(); // number → {Date runAt, Runnable task}

    static {
        Store.onReset(Scheduler::reset);
    }

    private Scheduler() {
    }

    /** Creates (or replaces) the job and its plan to run once at runAt. */
    public static synchronized void createJobAndPlan(String number, Date runAt, Runnable task) {
        PLANS.put(number, new Object[]{runAt, task});
    }

    public static synchronized boolean deleteJobAndPlan(String number) {
        return PLANS.remove(number) != null;
    }

    public static synchronized boolean exists(String number) {
        return PLANS.containsKey(number);
    }

    /** Runs, earliest first, every plan due at now (runAt null or not after now); a run plan is removed first. */
    public static void runDue(Date now) {
        List<Object[]> due = new ArrayList<>();
        synchronized (Scheduler.class) {
            PLANS.entrySet().removeIf(e -> {
                Date at = (Date) e.getValue()[0];
                if (at == null || !at.after(now)) {
                    due.add(e.getValue());
                    return true;
                }
                return false;
            });
        }
        due.sort(Comparator.comparing(p -> p[0] == null ? 0L : ((Date) p[0]).getTime()));
        for (Object[] plan : due) {
            ((Runnable) plan[1]).run();
        }
    }

    private static synchronized void reset() {
        PLANS.clear();
    }
}

/*
 * Round-robin workload manager. The constructor reads the target list once, and getNextTarget
 * cycles through that list for each new call. handleRemoteException steps to the following target
 * after a failure, and postInvoke records and prints the target that answered.
 */
import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.WLMPlugin;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.SystemException;

/**
 * Example workload-management plug-in: it spreads calls over the targets that the system
 * property wlm.targets names (IOR strings separated by commas) and, when one fails, goes on to the
 * next. With no targets it declines to manage references.
 */
public class RoundRobinPlugin implements WLMPlugin {
    private final List<IOR> targets = new ArrayList<>();
    private int next;
    /** The target that answered the last completed call. */
    public volatile IOR answered;

    public RoundRobinPlugin() {
        // Blank entries are skipped; an unset property splits into one empty string, which leaves
        // the list empty.
        for (String ior : System.getProperty("wlm.targets", "").split(","))
            if (!ior.isEmpty())
                targets.add(new IOR(ior));
    }

    public boolean initialize(ClientSubcontract delegate, IOR ior) {
        return !targets.isEmpty();
    }

    public synchronized IOR getNextTarget(ClientSubcontract delegate, IOR current) {
        // Ignores current; with three targets, successive calls give indexes 0, 1, 2, 0 and so on.
        return targets.get(next++ % targets.size());
    }

    /** The target after the one that failed; none after the last. */
    public IOR handleRemoteException(ClientSubcontract delegate, IOR target, SystemException e) {
        // Stops before the last index, so a failure on the last target, or on one not in the list,
        // yields null: with A, B, C, a failure on B gives C and a failure on C gives null.
        for (int i = 0; i < targets.size() - 1; i++)
            if (targets.get(i).isEquivalent(target))
                return targets.get(i + 1);
        return null;
    }

    public void postInvoke(ClientSubcontract delegate, IOR target) {
        answered = target;
        System.out.println("answered by " + target.getHost() + ":" + target.getPort());
    }
}

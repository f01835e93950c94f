/*
 * Records the time passed to postRequestMarshalling for each request in marshalTimes and prints
 * it.
 */
import com.ibm.CORBA.iiop.PMIPlugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Example performance-monitoring plug-in: it keeps the marshal time of each call. */
public class TimingPlugin implements PMIPlugin {
    /**
     * Copy-on-write, so other threads can read it while calls add to it.
     */
    public final List<Long> marshalTimes = new CopyOnWriteArrayList<>();

    public void postRequestMarshalling(long marshalTime) {
        marshalTimes.add(marshalTime);
        System.out.println("marshal time " + marshalTime + " ms");
    }
}

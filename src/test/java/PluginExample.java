import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.PluginHost;

/**
 * The README's example: runs one plugin action as the host would and prints every result.
 * mvn -q test -Dtest=PluginExample -Daction=getAppVersion -Dargs='[{}]'
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    @Test
    public void run() throws Exception {
        String action = System.getProperty("action", "getAppVersion");
        String args = System.getProperty("args", "[{}]");
        PluginHost host = new PluginHost();
        System.out.println("action " + action + " " + args);
        boolean known;
        try {
            known = host.exec(action, args);
        } catch (Exception e) {
            System.out.println("exception " + e);
            return;
        }
        if (!known) {
            System.out.println("unknown action");
            return;
        }
        host.settle(Long.getLong("wait", 10) * 1000);
        for (String result : host.web.results) {
            System.out.println("result " + result);
        }
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;

import app.ui.action.ActionHandler;
import app.ui.action.ActionHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClickDispatcherTest {

    @Test
    public void runsTheChosenHandlerWithItsHost() {
        List<String> ran = new ArrayList<>();
        List<ActionHost> hosts = new ArrayList<>();
        ActionHost host = new ActionHost(RuntimeEnvironment.getApplication(), 1, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null);
        host.firstAction = h -> { ran.add("first"); hosts.add(h); };
        host.secondAction = h -> { ran.add("second"); hosts.add(h); };
        host.thirdAction = h -> { ran.add("third"); hosts.add(h); };
        for (int kind = 2; kind >= 0; kind--) {
            new ClickDispatcher(kind, host).onClick(null);
        }
        assertEquals(List.of("third", "second", "first"), ran);
        assertEquals(List.of(host, host, host), hosts);

        host.firstAction = host.secondAction = host.thirdAction = null;
        for (int kind = 0; kind < 3; kind++) {
            new ClickDispatcher(kind, host).onClick(null);
        }
        assertEquals(3, ran.size());
    }
}

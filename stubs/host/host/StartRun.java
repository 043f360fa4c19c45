// The start run, with Robolectric playing the TV: launches the app as the TV's launcher does
// (its leanback launch intent) with the TV's device stand-ins in place, and prints what its first
// screen shows. Not a test (surefire does not pick it up by name); run it as the README says,
// with the stand-ins of stubs/ started.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartRun {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        KeyStoreStandIn.install();
        TvHost.install();
        Application tv = RuntimeEnvironment.getApplication();
        Intent launch = tv.getPackageManager().getLeanbackLaunchIntentForPackage(tv.getPackageName());
        Activity app = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()),
                launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StringBuilder screen = new StringBuilder("---- " + app.getClass().getSimpleName() + " ----\n");
        print(app.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    private static void print(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) out.append(v instanceof Button ? "[ " : "").append(((TextView) v).getText())
                .append(v instanceof Button ? " ]" : "").append(v.isFocused() ? "   <- focus" : "").append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), out);
    }
}

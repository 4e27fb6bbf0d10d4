package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.example.palmaardemo.MainActivity;
import com.example.palmaardemo.SplashActivity;
import com.lorbelor.Standalone.JXPalmStandaloneTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PalmScanner;

/**
 * The README's start command for the SDK demo: runs its start (SplashActivity) under Robolectric
 * with the scanner stand-in plugged in, then the MainActivity it opens, and says what runs.
 * Run on its own: mvn -B test -Dtest=StartPalmDemo
 */
@RunWith(RobolectricTestRunner.class)
public class StartPalmDemo {
    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PalmScanner.plugIn(app, true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        System.out.println("started: " + SplashActivity.class.getName());
        Intent next = null;
        for (int i = 0; i < 1000 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            next = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("the start opened: " + (next != null ? next.getComponent().getClassName() : "nothing"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("identify screen up, buttons: " + main.binding.btEntry.getText() + ", "
                + main.binding.btClear.getText());
        main.binding.btEntry.performClick();
        System.out.println("Entry opens: " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        JXPalmStandaloneTool.getPalmInstance().unInitializeDevice();
    }
}

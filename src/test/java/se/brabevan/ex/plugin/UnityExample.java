/*
 * Runs Unity's side of the plug-in against the real bridge and PDF classes inside one Robolectric
 * test, so that Android's Bluetooth adapter, broadcasts and looper are simulated. Each input line
 * is split into words, dispatched by its first word, and followed by settle, so that background
 * tasks and main-thread callbacks finish before the next line. Bridge and pdf lines are turned
 * into reflective calls whose return values are printed. Adapter, device and drop lines change the
 * simulated Bluetooth state instead. The bonded set and the PdfGenerator instance persist for the
 * whole run, so later lines see earlier devices and the same document.
 */
package se.brabevan.ex.plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;
import se.brabevan.ex.plugin.pdf.PdfGenerator;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does Unity's part on the real classes under Robolectric, the Android host here. Reads
 * one call a line from standard input and prints what each returns; what the plug-in sends Unity
 * shows through the UnityPlayer stand-in. Lines: "bridge METHOD ARGS" (UnityBluetoothBridge, as
 * AndroidJavaClass.CallStatic), "pdf METHOD ARGS" (one PdfGenerator, as AndroidJavaObject.Call),
 * "adapter on|off", "device ADDRESS NAME" (a bonded unit), "drop ADDRESS" (ACL_DISCONNECTED).
 * An argument with spaces goes in double quotes.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Matches either a double-quoted run, kept without its quotes in group 1, or a run of
     * non-space characters in group 2; "AddText \"Grand total\" 40" gives AddText, Grand total,
     * 40.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /**
     * A LinkedHashSet keeps bonded devices in the order their device lines arrived, and the whole
     * set is handed to the adapter again on each device line.
     */
    private final Set<BluetoothDevice> bonded = new LinkedHashSet<>();
    private final PdfGenerator pdf = new PdfGenerator();

    /**
     * Running the class through JUnitCore lets the Robolectric runner build the Android
     * environment; the exit status is 0 only when the run succeeded.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(UnityExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Lets the background tasks finish, then runs the main looper. */
    public static void settle() throws InterruptedException {
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this latch counts down only
        // after every task queued before it has finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The result of await is ignored, so after ten seconds the method goes on even if a task
        // is still running.
        done.await(10, TimeUnit.SECONDS);
        // Idling the main looper delivers what the tasks and broadcasts posted to the main thread,
        // such as callbacks to Unity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // The bridge registers its broadcast receiver on UnityPlayer.currentActivity, so an
        // activity must exist before any bridge line runs.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            List<String> words = new ArrayList<>();
            Matcher matcher = WORD.matcher(line);
            while (matcher.find()) {
                words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            }
            // Blank lines and lines whose first word starts with # are skipped.
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            try {
                call(words);
            } catch (InvocationTargetException e) {
                // Errors are printed and not rethrown, so one bad line does not stop the run; for
                // a reflective call, the method's own exception is shown instead of its wrapper.
                System.out.println("error: " + e.getCause());
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            settle();
        }
    }

    private void call(List<String> words) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        switch (words.get(0)) {
            case "adapter":
                shadowOf(adapter).setEnabled(words.get(1).equals("on"));
                break;
            case "device":
                // getRemoteDevice only builds a device for the address; the shadow calls give it a
                // name and make a bond attempt succeed.
                BluetoothDevice device = adapter.getRemoteDevice(words.get(1));
                shadowOf(device).setName(words.get(2));
                shadowOf(device).setCreatedBond(true);
                bonded.add(device);
                shadowOf(adapter).setBondedDevices(bonded);
                break;
            case "drop":
                // The broadcast is only queued here; settle after the line delivers it to the
                // registered receiver.
                UnityPlayer.currentActivity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(words.get(1))));
                break;
            case "bridge":
                Object sent = invoke(UnityBluetoothBridge.class, null, words);
                // Only a send that returned true gets its bytes checked; settle lets the send task
                // write first, and words.get(3) is the socket id in "bridge sendCommand MSG ID".
                if (words.get(1).equals("sendCommand") && Boolean.TRUE.equals(sent)) {
                    settle();
                    System.out.println("unit received: " + received(Integer.parseInt(words.get(3))));
                }
                break;
            case "pdf":
                invoke(PdfGenerator.class, pdf, words);
                break;
            default:
                System.out.println("error: unknown line: " + String.join(" ", words));
        }
    }

    /** Calls method words[1] with words[2...] converted to its parameter types. */
    private static Object invoke(Class<?> type, Object target, List<String> words) throws Exception {
        // Everything after the command word and the method name is an argument.
        List<String> args = words.subList(2, words.size());
        for (Method method : type.getMethods()) {
            // The first public method with the same name and argument count is used, so overloads
            // of equal arity are not told apart.
            if (!method.getName().equals(words.get(1)) || method.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                Class<?> parameter = method.getParameterTypes()[i];
                String arg = args.get(i);
                // Ints go through Long.decode and a cast, so hex colours above the int range still
                // work: 0xFF336699 decodes to 4281558681 and casts to -13408615.
                values[i] = parameter == int.class ? (Object) (int) (long) Long.decode(arg)
                        : parameter == float.class ? (Object) Float.parseFloat(arg)
                        : parameter == boolean.class ? (Object) Boolean.parseBoolean(arg) : arg;
            }
            Object result = method.invoke(target, values);
            // Void methods print nothing; a null result from a non-void method prints as null.
            if (method.getReturnType() != void.class) {
                System.out.println(result);
            }
            return result;
        }
        throw new NoSuchMethodException(words.get(1) + " with " + args.size() + " arguments");
    }

    /** What the remote unit on that socket has received. */
    public static String received(int socketId) throws Exception {
        Object service = ReflectionHelpers.getStaticField(UnityBluetoothBridge.class, "bluetoothService");
        // Reads the service's private field named sockets, keyed by the socket id given to
        // connectDevice.
        SparseArray<BluetoothSocket> sockets = ReflectionHelpers.getField(service, "sockets");
        InputStream sink = shadowOf(sockets.get(socketId)).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        // Reading consumes the sink, so a later call shows only bytes written since; read returns
        // -1 when nothing is there, which max turns into an empty string.
        int read = sink.read(bytes);
        return new String(bytes, 0, Math.max(read, 0));
    }
}

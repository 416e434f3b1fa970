package fr.galsavio.fr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the device's part for the app under Robolectric: starts the launcher activity, types into and
 * clicks views of the topmost window (activity or dialog), presses back, runs the main looper while the
 * app waits for the bank server, starts and finishes activities as the system would, hands the app the pushes
 * the bank sends to the phone, and reports each screen as its visible texts and a PNG.
 */
public class ScreenDriver {

    /** Longest wait for the server's answers after an ordinary step, and for a "wait" step. */
    static final long STEP_SETTLE_MS = 3000, WAIT_MS = 20000, QUIET_MS = 400, QUIET_REAL_MS = 120, TICK_MS = 50;

    /** The driver that launched the app last: its activities are closed when another launch starts the app anew. */
    private static ScreenDriver running;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final File shots;
    private int count;
    private CharSequence lastToast;
    /** What the app started outside itself for a result (a file picker), and the activity awaiting it. */
    private Intent picker;
    private Activity pickerCaller;

    /** PNGs go to {@code shots} (made if missing); null saves none. */
    public ScreenDriver(File shots) {
        this.shots = shots;
        if (shots != null) {
            shots.mkdirs();
        }
    }

    /**
     * Starts the app's launcher activity, as the home screen does, after closing the activities an earlier launch
     * left open and dropping the requests it left in flight.
     */
    public Activity launch(Context context) {
        // As on Android, BouncyCastle serves the KeyStore types (the app's "BKS" and "PKCS12") ahead of the JDK's SUN; Robolectric adds it last.
        java.security.Provider bc = java.security.Security.getProvider("BC");
        java.security.Security.removeProvider("BC");
        java.security.Security.insertProviderAt(bc, java.util.Arrays.asList(java.security.Security.getProviders()).indexOf(java.security.Security.getProvider("SUN")) + 1);
        if (running != null && running != this) {
            running.close();
        }
        running = this;
        forgetRequests();
        server.Phone.takePushes();
        device(context);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        start(intent, -1);
        settle(STEP_SETTLE_MS);
        return top();
    }

    /**
     * Closes the app's activities, topmost first, as the system does when the app's task is removed. Robolectric
     * forgets receivers between tests: an activity's own receivers are registered again so that it can unregister them.
     */
    public void close() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> controller = pop();
            try {
                for (Class<?> c = controller.get().getClass(); c != Activity.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (android.content.BroadcastReceiver.class.isAssignableFrom(f.getType()) && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                            f.setAccessible(true);
                            Object receiver = f.get(controller.get());
                            if (receiver != null) {
                                controller.get().registerReceiver((android.content.BroadcastReceiver) receiver, new android.content.IntentFilter());
                            }
                        }
                    }
                }
            } catch (RuntimeException | ReflectiveOperationException e) {
                System.out.println("  (closing the app: " + e + ")");
            }
            for (Runnable step : new Runnable[]{controller::pause, controller::stop, controller::destroy}) {
                try {
                    step.run();
                } catch (RuntimeException e) {
                    System.out.println("  (closing the app: " + e + ")");
                }
            }
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * One step: {@code type ID TEXT}, {@code type ID in ROW-TEXT = TEXT}, {@code click ID-or-TEXT}, {@code click ID in ROW-TEXT},
     * {@code scroll [TEXT]}, {@code back}, {@code wait [SECONDS]}, {@code swipe ID left|right}, {@code date YYYY-MM-DD|+DAYS|-DAYS},
     * {@code ok ID}, {@code press ID-or-TEXT}, {@code web FIELD=VALUE ...}, {@code allow}, {@code pick FILE}, {@code launch}, {@code notification [TEXT]},
     * {@code reader}, {@code fingerprint [wrong|cancel]},
     * {@code link URL|@sms} (the link the bank last texted to the customer's phone).
     * An ID may be {@code CONTAINER/ID}: the view with that id inside the container with the first. TEXT {@code @sms} is the
     * one-time code the bank last texted to the customer's phone.
     * Ordinary steps then let the app settle briefly; wait runs the looper until the server's answers are in.
     */
    public void step(String line) {
        String[] words = line.trim().split("\\s+", 3);
        Matcher in = Pattern.compile("(?:type|click) (\\w+) in (.+?)(?: = (.*))?").matcher(line.trim());
        switch (words[0]) {
            case "type":
                if (in.matches() && in.group(3) != null) {
                    type(beside(in.group(1), in.group(2)), in.group(3));
                } else {
                    type(words[1], words.length > 2 ? words[2] : "");
                }
                settle(STEP_SETTLE_MS);
                break;
            case "click":
                if (in.matches() && in.group(3) == null) {
                    View target = beside(in.group(1), in.group(2));
                    target.setPressed(true);
                    target.performClick();
                    target.setPressed(false);
                } else {
                    click(line.trim().substring(5).trim());
                }
                settle(STEP_SETTLE_MS);
                break;
            case "scroll":
                scroll(words.length > 1 ? line.trim().substring(6).trim() : null);
                settle(STEP_SETTLE_MS);
                break;
            case "back":
                back();
                settle(STEP_SETTLE_MS);
                break;
            case "wait":
                settle(words.length > 1 ? (long) (Double.parseDouble(words[1]) * 1000) : WAIT_MS);
                break;
            case "swipe":
                // A finger moving left brings the next page.
                ViewPager pager = (ViewPager) byId(words[1]);
                pager.setCurrentItem(pager.getCurrentItem() + ("left".equals(words[2]) ? 1 : -1), false);
                settle(STEP_SETTLE_MS);
                break;
            case "date":
                LocalDate day = words[1].matches("[+-]\\d+") ? LocalDate.now().plusDays(Integer.parseInt(words[1])) : LocalDate.parse(words[1]);
                ((DatePicker) on(v -> v instanceof DatePicker, "date picker"))
                        .updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
                settle(STEP_SETTLE_MS);
                break;
            case "ok":
                ok(words[1]);
                settle(STEP_SETTLE_MS);
                break;
            case "press":
                press(line.trim().substring(5).trim());
                settle(STEP_SETTLE_MS);
                break;
            case "web":
                web(line.trim().substring(3).trim().split("\\s+"));
                settle(WAIT_MS);
                break;
            case "allow":
                ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
                if (asked == null) {
                    throw new IllegalArgumentException("no permission asked for");
                }
                shadowOf(top().getApplication()).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                settle(STEP_SETTLE_MS);
                break;
            case "pick":
                if (picker == null) {
                    throw new IllegalArgumentException("no picker open");
                }
                File file = new File(line.trim().substring(4).trim()).getAbsoluteFile();
                shadowOf(pickerCaller).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                picker = null;
                settle(WAIT_MS);
                break;
            case "launch":
                close();
                launch(RuntimeEnvironment.getApplication());
                break;
            case "notification":
                Notification tapped = null;
                String wanted = line.trim().substring(12).trim().toLowerCase();
                for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    String shown = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
                    tapped = n.contentIntent != null && shown.toLowerCase().contains(wanted) ? n : tapped;
                }
                if (tapped == null) {
                    throw new IllegalArgumentException("no notification to tap: " + line);
                }
                start(shadowOf(tapped.contentIntent).getSavedIntent(), -1);
                settle(STEP_SETTLE_MS);
                break;
            case "reader":
                reader();
                break;
            case "fingerprint":
                fingerprint(words.length > 1 ? words[1] : "");
                settle(WAIT_MS);
                break;
            case "link":
                link("@sms".equals(words[1]) ? server.Phone.lastLink() : words[1]);
                settle(STEP_SETTLE_MS);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line + " (type ID TEXT, click ID-or-TEXT, scroll [TEXT], back, wait [SECONDS],"
                        + " swipe ID left|right, date YYYY-MM-DD, ok ID, press ID-or-TEXT, web FIELD=VALUE..., allow, pick FILE, launch, notification [TEXT], link URL|@sms,"
                        + " reader, fingerprint [wrong|cancel])");
        }
    }

    /** Opens the link as the phone's camera or browser does: a view of it, to the app's activity whose filter takes it. */
    public void link(String address) {
        if (address == null) {
            throw new IllegalArgumentException("no link in the bank's last text");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address)).addCategory(Intent.CATEGORY_BROWSABLE);
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            throw new IllegalArgumentException("no activity of the app takes the link " + address);
        }
        start(intent, -1);
    }

    private void type(View view, String text) {
        if (!(view instanceof TextView)) {
            throw new IllegalArgumentException("not a text field: " + view);
        }
        view.requestFocus();
        ((TextView) view).setText("@sms".equals(text) ? server.Phone.lastCode() : text);
    }

    public void type(String idName, String text) {
        View view = byId(idName);
        if (!(view instanceof TextView)) {
            throw new IllegalArgumentException("no text field #" + idName + " on the screen");
        }
        type(view, text);
    }

    /**
     * The view with this id name in the row showing {@code text}: in the nearest view around a view showing the text that
     * holds one (of several such texts, the one with the nearest), in the topmost window where there is one.
     */
    private View beside(String idName, String text) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<View> shown = new ArrayList<>();
            find(roots.get(i), v -> shows(v, text) && !shown.add(v), true);
            View best = null;
            int nearest = Integer.MAX_VALUE;
            for (View row : shown) {
                int id = row.getResources().getIdentifier(idName, "id", row.getContext().getPackageName());
                int up = 0;
                while (row != null && id != 0 && row.findViewById(id) == null) {
                    row = row.getParent() instanceof View ? (View) row.getParent() : null;
                    up++;
                }
                if (row != null && id != 0 && up < nearest) {
                    best = row.findViewById(id);
                    nearest = up;
                }
            }
            if (best != null) {
                return best;
            }
        }
        throw new IllegalArgumentException("no #" + idName + " beside \"" + text + "\" on the screen");
    }

    /** The view with this id name, else the one showing this text. */
    private View shown(String target) {
        View view = target.matches("[A-Za-z_]\\w*(/[A-Za-z_]\\w*)?") ? byId(target) : null;
        return view != null ? view : byText(target);
    }

    /** The topmost view on screen passing the test. */
    private View on(Test test, String what) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), test);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no " + what + " on the screen");
    }

    /**
     * The keyboard's action key on this field: its IME action, or as the keyboard chooses when the field names none,
     * next when a field follows, else done.
     */
    public void ok(String idName) {
        View view = byId(idName);
        if (!(view instanceof TextView)) {
            throw new IllegalArgumentException("no text field #" + idName + " on the screen");
        }
        TextView field = (TextView) view;
        int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        if (action == EditorInfo.IME_ACTION_UNSPECIFIED) {
            action = field.focusSearch(View.FOCUS_DOWN) != null ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE;
        }
        field.requestFocus();
        field.onEditorAction(action);
    }

    /** A long press on the view with this id name or text: its list row's long click, else its nearest long-clickable view's. */
    public void press(String target) {
        View view = shown(target);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView && ((AdapterView<?>) v.getParent()).getOnItemLongClickListener() != null) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isLongClickable()) {
                v.performLongClick();
                return;
            }
        }
        throw new IllegalArgumentException("nothing to press named or showing \"" + target + "\" on the screen");
    }

    /**
     * Fills in the form of the page the web view on screen loaded (the web view shows no page here) with these fields,
     * posts it as the page would, and hands the address the answer's refresh leads to to the web view's client, as the
     * browser does (then loads it unless the client takes it); an answer without one is printed.
     */
    public void web(String... fields) {
        WebView view = (WebView) on(v -> v instanceof WebView, "web view");
        String address = shadowOf(view).getLastLoadedUrl();
        try {
            String page = read(new URL(address).openConnection());
            Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"(.*?)</form>", Pattern.DOTALL).matcher(page);
            if (!form.find()) {
                throw new IllegalArgumentException("no form on " + address);
            }
            Map<String, String> values = new LinkedHashMap<>();
            Matcher input = Pattern.compile("<input[^>]*name=\"([^\"]*)\"(?:[^>]*value=\"([^\"]*)\")?").matcher(form.group(2));
            while (input.find()) {
                values.put(input.group(1), input.group(2) == null ? "" : unescape(input.group(2)));
            }
            for (String field : fields) {
                values.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
            }
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : values.entrySet()) {
                body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            HttpURLConnection post = (HttpURLConnection) new URL(new URL(address), unescape(form.group(1))).openConnection();
            post.setDoOutput(true);
            post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            post.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            String answer = read(post);
            Matcher refresh = Pattern.compile("http-equiv=\"refresh\" content=\"\\d+;\\s*url=([^\"]+)\"").matcher(answer);
            if (!refresh.find()) {
                // No redirect (a refusal): the page shows the answer, printed here.
                System.out.println("  (the page answered: " + unescape(answer.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()) + ")");
                return;
            }
            String next = unescape(refresh.group(1));
            if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next)) {
                view.loadUrl(next);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String read(URLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String unescape(String html) {
        return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** Clicks the view with this id name, else the one showing this text (its clickable parent, or its list row), else a drawn keyboard's key with this label. */
    public void click(String target) {
        View view = shown(target);
        if (view == null && tapKey(target)) {
            return;
        }
        if (view == null) {
            throw new IllegalArgumentException("nothing to click named or showing \"" + target + "\" on the screen");
        }
        View v = view;
        while (v != null) {
            // A row's own click listener takes the touch before its list does.
            if (v.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        view.performClick();
    }

    /** Taps the key with this label on a drawn keyboard (KeyboardView) on screen, at the key's centre. */
    private boolean tapKey(String label) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), v -> v instanceof android.inputmethodservice.KeyboardView, true);
            if (found == null || ((android.inputmethodservice.KeyboardView) found).getKeyboard() == null) {
                continue;
            }
            for (android.inputmethodservice.Keyboard.Key key : ((android.inputmethodservice.KeyboardView) found).getKeyboard().getKeys()) {
                if (key.label != null && key.label.toString().trim().equalsIgnoreCase(label)) {
                    float x = found.getPaddingLeft() + key.x + key.width / 2f, y = found.getPaddingTop() + key.y + key.height / 2f;
                    long now = SystemClock.uptimeMillis();
                    android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
                    android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
                    found.dispatchTouchEvent(down);
                    found.dispatchTouchEvent(up);
                    down.recycle();
                    up.recycle();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scrolls the topmost list that can go further down by most of its height, or, given a text, down and then up
     * until a view showing it is on screen, with its whole row.
     */
    public void scroll(String text) {
        int direction = 1;
        List<View> stuck = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            List<View> roots = roots();
            if (text != null) {
                for (View root : roots) {
                    View shown = find(root, v -> shows(v, text), true);
                    if (shown != null) {
                        reveal(shown);
                        return;
                    }
                }
            }
            View list = null;
            for (int r = roots.size() - 1; r >= 0 && list == null; r--) {
                int d = direction;
                list = find(roots.get(r), v -> v instanceof ViewGroup && !stuck.contains(v) && v.canScrollVertically(d), true);
            }
            if (list == null) {
                if (text != null && direction == 1) {
                    direction = -1;
                    stuck.clear();
                    continue;
                }
                if (text != null) {
                    throw new IllegalArgumentException("nothing showing \"" + text + "\" in the lists on the screen");
                }
                return;
            }
            String before = position(list);
            int by = direction * Math.max(1, list.getHeight() * 2 / 3);
            if (list instanceof android.widget.AbsListView) {
                ((android.widget.AbsListView) list).scrollListBy(by);
            } else {
                list.scrollBy(0, by);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (position(list).equals(before)) {
                // Says it can scroll but did not move (a view that scrolls otherwise): try the next one.
                stuck.add(list);
                i--;
                continue;
            }
            if (text == null) {
                return;
            }
        }
        if (text != null) {
            throw new IllegalArgumentException("nothing showing \"" + text + "\" after scrolling the lists on the screen");
        }
    }

    /** Where a scrolled view's content is: its scroll and its first child's place on screen. */
    private static String position(View list) {
        View first = list instanceof ViewGroup && ((ViewGroup) list).getChildCount() > 0 ? ((ViewGroup) list).getChildAt(0) : list;
        int[] at = new int[2];
        first.getLocationOnScreen(at);
        return list.getScrollY() + " " + System.identityHashCode(first) + " " + at[1];
    }

    /** Scrolls the list holding this view so that the view's whole row (the list's child holding it) shows. */
    private static void reveal(View view) {
        View row = view;
        while (row.getParent() instanceof View) {
            View list = (View) row.getParent();
            if (list.canScrollVertically(1) || list.canScrollVertically(-1)) {
                Rect visible = new Rect();
                row.getGlobalVisibleRect(visible);
                int[] at = new int[2];
                row.getLocationOnScreen(at);
                int by = at[1] < visible.top ? visible.top - at[1] : -(row.getHeight() - visible.height());
                if (by != 0) {
                    if (list instanceof android.widget.AbsListView) {
                        ((android.widget.AbsListView) list).scrollListBy(-by);
                    } else {
                        list.scrollBy(0, -by);
                    }
                    shadowOf(Looper.getMainLooper()).idle();
                }
                return;
            }
            row = list;
        }
    }

    /** The phone is turned: the system re-creates the top activity from the state it saved, as on any configuration change. */
    public void rotate() {
        stack.get(stack.size() - 1).recreate();
    }

    /** Back goes to the topmost window: a dialog gets the key, else the activity. */
    public void back() {
        List<View> roots = roots();
        View window = roots.get(roots.size() - 1);
        if (top() != null && window == top().getWindow().getDecorView()) {
            top().onBackPressed();
        } else {
            long now = SystemClock.uptimeMillis();
            window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        }
    }

    /**
     * Runs the main looper, moving its clock on by ticks, and plays started and finished activities, until no request
     * of the app's bank clients has been in flight for {@code QUIET_MS} of the app's time and {@code QUIET_REAL_MS}
     * of real time (work on other threads), or {@code maxMillis} pass.
     */
    public void settle(long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        long quietSince = System.currentTimeMillis();
        int quietTicks = 0;
        while (System.currentTimeMillis() < end) {
            // The system closes a finished activity (resuming the one below) as soon as the app's current work is
            // done, well before the server answers what the app sent on its way out; one run of the looper may
            // take those answers in already, so the finished activity is closed first.
            if (!stack.isEmpty() && top().isFinishing()) {
                follow();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
            deliverPushes();
            follow();
            if (stack.isEmpty()) {
                return;
            }
            long now = System.currentTimeMillis();
            boolean busy = !requestsInFlight().isEmpty();
            if (busy) {
                quietSince = now;
                quietTicks = 0;
            } else if (++quietTicks * TICK_MS >= QUIET_MS && now - quietSince >= QUIET_REAL_MS) {
                return;
            }
            try {
                Thread.sleep(busy ? 20 : 10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        List<Object> waiting = requestsInFlight();
        if (!waiting.isEmpty()) {
            System.out.println("  (still waiting after " + maxMillis + " ms for " + waiting + ")");
        }
    }

    /** The texts on screen, window by window from the bottom: labels, buttons, fields (#id) and clickable views with an id. */
    public List<String> texts() {
        List<String> lines = new ArrayList<>();
        for (View root : roots()) {
            collect(root, lines);
        }
        prompt(lines);
        if (ShadowToast.getLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(lastToast)) {
            lastToast = ShadowToast.getTextOfLatestToast();
            lines.add("toast: " + lastToast);
        }
        return lines;
    }

    /** Prints the screen's texts (also into screens.txt) and saves its PNG, under a title naming the step. */
    public void report(String title) {
        count++;
        StringBuilder out = new StringBuilder();
        out.append(String.format("%n--- %02d %s  [%s]%n", count, title, stack.isEmpty() ? "app closed" : top().getClass().getSimpleName()));
        if (!stack.isEmpty()) {
            for (String line : texts()) {
                out.append("  ").append(line).append('\n');
            }
            if (shots != null) {
                File png = new File(shots, String.format("%02d.png", count));
                try {
                    savePng(png);
                    out.append("  (").append(png.getPath()).append(")\n");
                } catch (IOException e) {
                    out.append("  (no PNG: ").append(e).append(")\n");
                }
            }
        }
        System.out.print(out);
        System.out.flush();
        if (shots != null) {
            try {
                Files.write(new File(shots, "screens.txt").toPath(), out.toString().getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, count == 1 ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.out.println("  (no screens.txt: " + e + ")");
            }
        }
    }

    /** Draws the activity's window, then each window above it centred over a dimmed screen. */
    public void savePng(File file) throws IOException {
        View base = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        base.draw(canvas);
        List<View> roots = roots();
        for (View root : roots.subList(1, roots.size())) {
            canvas.drawColor(0x99000000);
            int save = canvas.save();
            canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ------------------------------------------------------------------ the system's part

    /** The phone's id (ANDROID_ID), the same for each launch in this JVM. */
    private static final String DEVICE_ID = String.format("%016x", new java.security.SecureRandom().nextLong());
    /** The platform's permissions granted at install (protection "normal"). */
    private static final java.util.Set<String> NORMAL_PERMISSIONS = new java.util.HashSet<>();

    /**
     * What a phone has from the start and Robolectric leaves out: its keystore (the "AndroidKeyStore" stand-in, whose keys
     * outlive a launch as the phone's do), its id (ANDROID_ID) and the manifest's install-time permissions, granted.
     */
    private static void device(Context context) {
        if (!(java.security.Security.getProvider(keystore.AndroidKeyStoreProvider.NAME) instanceof keystore.AndroidKeyStoreProvider)) {
            java.security.Security.removeProvider(keystore.AndroidKeyStoreProvider.NAME);
            java.security.Security.addProvider(new keystore.AndroidKeyStoreProvider());
        }
        android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, DEVICE_ID);
        PackageManager pm = context.getPackageManager();
        if (NORMAL_PERMISSIONS.isEmpty()) {
            // The platform's permissions and their protection, from the framework's manifest (Robolectric knows the app's alone).
            for (android.content.pm.PermissionInfo info : pm.getPackageArchiveInfo(RuntimeEnvironment.getAndroidFrameworkJarPath().toString(), PackageManager.GET_PERMISSIONS).permissions) {
                if (info.getProtection() == android.content.pm.PermissionInfo.PROTECTION_NORMAL) {
                    NORMAL_PERMISSIONS.add(info.name);
                }
            }
        }
        try {
            for (String permission : pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (NORMAL_PERMISSIONS.contains(permission)) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives the phone a fingerprint reader with a finger enrolled (none under Robolectric, so other runs' offers stay). */
    private static void reader() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        org.robolectric.shadows.ShadowFingerprintManager reader = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
    }

    /**
     * A finger on the reader while the app's biometric prompt shows: the enrolled one ("": the prompt succeeds), a
     * {@code wrong} one (the prompt stays), or the prompt's {@code cancel} button (it closes and calls its listener).
     */
    private static void fingerprint(String finger) {
        android.hardware.biometrics.BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        if (prompt == null) {
            throw new IllegalArgumentException("no fingerprint prompt on the screen");
        }
        switch (finger) {
            case "":
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                break;
            case "wrong":
                ShadowBiometricPrompt.failCurrentSessionOnce();
                break;
            case "cancel":
                try {
                    Object button = field(prompt.getClass(), "mNegativeButtonInfo").get(prompt);
                    android.content.DialogInterface.OnClickListener listener = (android.content.DialogInterface.OnClickListener) field(button.getClass(), "listener").get(button);
                    ShadowBiometricPrompt.reset();
                    ((java.util.concurrent.Executor) field(button.getClass(), "executor").get(button)).execute(() -> listener.onClick(null, android.content.DialogInterface.BUTTON_NEGATIVE));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                break;
            default:
                throw new IllegalArgumentException("fingerprint [wrong|cancel], not: " + finger);
        }
    }

    /** The biometric prompt the app shows over its window, as one line: its texts and its cancel button. */
    private static void prompt(List<String> lines) {
        android.hardware.biometrics.BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        if (prompt != null) {
            List<String> texts = new ArrayList<>();
            for (CharSequence text : new CharSequence[]{prompt.getTitle(), prompt.getSubtitle(), prompt.getDescription()}) {
                if (text != null) {
                    texts.add(text.toString());
                }
            }
            lines.add("fingerprint prompt: " + String.join(" / ", texts) + "  [" + prompt.getNegativeButtonText() + "]");
        }
    }

    private void start(Intent intent, int requestCode) {
        Context context = stack.isEmpty() ? org.robolectric.RuntimeEnvironment.getApplication() : top();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !context.getPackageName().equals(info.activityInfo.packageName)) {
                System.out.println("  (the app opened something outside itself: " + intent + ")");
                if (requestCode >= 0) {
                    picker = intent;
                    pickerCaller = top();
                }
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the app started a missing activity: " + component.getClassName());
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == type) {
                    while (stack.size() > i + 1) {
                        pop().pause().stop().destroy();
                    }
                    stack.get(i).newIntent(intent).restart().resume();
                    return;
                }
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        requestCodes.add(requestCode);
        controller.setup();
        if (below != null) {
            below.stop();
        }
    }

    /** Hands each push the bank sent to the phone to the app's messaging service, as the phone's push service does. */
    private static void deliverPushes() {
        Context app = RuntimeEnvironment.getApplication();
        for (Map<String, String> push : server.Phone.takePushes()) {
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
            push.forEach(intent::putExtra);
            Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
            for (ResolveInfo info : app.getPackageManager().queryIntentServices(event, 0)) {
                try {
                    Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("the app names a missing service: " + info.serviceInfo.name, e);
                }
            }
        }
    }

    private ActivityController<? extends Activity> pop() {
        requestCodes.remove(requestCodes.size() - 1);
        return stack.remove(stack.size() - 1);
    }

    /** Starts what the top activity started, and closes finished activities, handing their result down. */
    private void follow() {
        while (!stack.isEmpty()) {
            Activity top = top();
            ShadowActivity shadow = shadowOf(top);
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started != null) {
                shadow.getNextStartedActivity();
                start(started.intent, started.requestCode);
            } else if (top.isFinishing()) {
                int requestCode = requestCodes.get(requestCodes.size() - 1);
                Intent startIntent = top.getIntent();
                pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                    below.restart();
                    if (requestCode >= 0) {
                        shadowOf(below.get()).receiveResult(startIntent, shadow.getResultCode(), shadow.getResultIntent());
                    }
                    below.resume();
                }
            } else {
                return;
            }
        }
    }

    /** Requests queued or running in the app's bank clients (BREDVolleyApiClient's and CRMVolleyApiClient's queues). */
    private static List<Object> requestsInFlight() {
        List<Object> requests = new ArrayList<>();
        for (Collection<?> current : queues()) {
            synchronized (current) {
                requests.addAll(current);
            }
        }
        return requests;
    }

    /**
     * Cancels and forgets the requests an earlier launch left in flight: their answers were for activities now
     * closed, or were lost with the looper's tasks when the earlier test ended (a failed test leaves such requests,
     * which would keep every later wait waiting).
     */
    private static void forgetRequests() {
        for (Collection<?> current : queues()) {
            synchronized (current) {
                for (Object request : current) {
                    ((com.android.volley.Request<?>) request).cancel();
                }
                current.clear();
            }
        }
    }

    /** The sets of current requests of the bank clients' queues made so far. */
    private static List<Collection<?>> queues() {
        List<Collection<?>> queues = new ArrayList<>();
        for (String name : new String[]{"BREDVolleyApiClient", "CRMVolleyApiClient"}) {
            try {
                Class<?> client = Class.forName("fr.galsavio.fr.core.network." + name);
                Object instance = field(client, "mInstance").get(null);
                Object queue = instance == null ? null : field(client, "mRequestQueue").get(instance);
                if (queue != null) {
                    queues.add((Collection<?>) field(queue.getClass(), "mCurrentRequests").get(queue));
                }
            } catch (ReflectiveOperationException e) {
                // a client the app has not made
            }
        }
        return queues;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The windows on screen, bottom to top: the top activity's, its dialogs shown before its own window was added (from
     * onCreate) and those opened after it.
     */
    private List<View> roots() {
        List<View> roots = allRoots();
        int base = top() == null ? -1 : roots.indexOf(top().getWindow().getDecorView());
        if (base < 0) {
            return roots;
        }
        List<View> shown = new ArrayList<>(roots.subList(base, roots.size()));
        int above = 1;
        for (View earlier : roots.subList(0, base)) {
            Context context = earlier.getContext();
            while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
                context = ((android.content.ContextWrapper) context).getBaseContext();
            }
            if (context == top()) {
                shown.add(above++, earlier);
            }
        }
        return shown;
    }

    @SuppressWarnings("unchecked")
    private static List<View> allRoots() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            List<View> roots = new ArrayList<>();
            for (View v : (List<View>) field(global, "mViews").get(instance)) {
                if (v.isShown()) {
                    roots.add(v);
                }
            }
            return roots;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The topmost view on screen with this id name; {@code CONTAINER/NAME}: the one inside the topmost view with the first. */
    private View byId(String name) {
        int slash = name.indexOf('/');
        View container = slash < 0 ? null : byId(name.substring(0, slash));
        if (slash >= 0 && container == null) {
            return null;
        }
        List<View> roots = container == null ? roots() : Collections.singletonList(container);
        name = name.substring(slash + 1);
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            Context context = root.getContext();
            for (String pkg : new String[]{context.getPackageName(), "android"}) {
                int id = context.getResources().getIdentifier(name, "id", pkg);
                View found = id == 0 ? null : find(root, v -> v.getId() == id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View byText(String text) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), v -> shows(v, text));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        return v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)
                || v.getContentDescription() != null && v.getContentDescription().toString().trim().equalsIgnoreCase(text);
    }

    private interface Test {
        boolean test(View v);
    }

    /** On screen: shown and not wholly clipped (a page beside the pager's, a row scrolled out). */
    private static boolean onScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** The topmost matching view (later children are drawn over earlier ones): on screen first, else shown. */
    private static View find(View root, Test test) {
        View found = find(root, test, true);
        return found != null ? found : find(root, test, false);
    }

    private static View find(View view, Test test, boolean onScreen) {
        if (onScreen ? !onScreen(view) : !view.isShown()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), test, onScreen);
                if (found != null) {
                    return found;
                }
            }
        }
        return test.test(view) ? view : null;
    }

    private static void collect(View view, List<String> lines) {
        // A web view draws no page here (it may have no height): the address it loaded stands for the page.
        if (view instanceof WebView && view.isShown() && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            lines.add("web: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (!onScreen(view)) {
            return;
        }
        String id = idName(view);
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            String text = t.getText().toString().trim().replaceAll("\\s*\n\\s*", " / ");
            int variation = t.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
            boolean secret = variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            if (secret) {
                text = text.replaceAll(".", "•");
            }
            if (view instanceof EditText) {
                CharSequence hint = t.getHint();
                lines.add("[#" + (id != null ? id : "field") + "] " + (text.isEmpty() && hint != null ? "(" + hint + ")" : text));
            } else if (!text.isEmpty()) {
                lines.add(id != null && view.isClickable() ? text + "  [#" + id + "]" : text);
            }
        } else if (view.isClickable() && id != null && !(view instanceof ViewGroup && hasText((ViewGroup) view))) {
            lines.add("[#" + id + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), lines);
            }
        }
    }

    private static boolean hasText(ViewGroup group) {
        return find(group, v -> v instanceof TextView && ((TextView) v).getText().length() > 0, false) != null;
    }

    /** The id's name when it is one of the app's ids, else null. */
    private static String idName(View view) {
        int id = view.getId();
        if (id == View.NO_ID || (id >>> 24) != 0x7f) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }
}

package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Android device that runs the app: Robolectric, with the stand-in servers
 * (Servers). It starts each activity the app asks for and goes back to the one below when the top
 * one finishes, as Android would, and runs the app's background tasks one at a time, as AsyncTask
 * does. The app starts from its launcher; after each step the device prints what the screen shows
 * (a dialog on top of it, the latest toast) and writes a picture of it to target/screens/.
 *
 * What the user does comes on standard input, a command a line:
 * tap TEXT, hold TEXT (a long tap; TEXT is what a view shows, or its id), type ID TEXT, back,
 * menu TITLE (an item of the options menu), rotate, quit.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

	private static final AtomicInteger pending = new AtomicInteger();
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "AsyncTask");
		thread.setDaemon(true);
		return thread;
	});
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private static int screens = 0;
	private static int toasts = 0;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Device.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		show("start");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("quit") && !stack.isEmpty(); line = in.readLine()) {
			try {
				user(line.trim());
			} catch (RuntimeException e) {
				System.out.println("! " + e.getMessage());
			}
			show(line.trim());
		}
	}

	/** Starts a new task with the activity intent names, and runs the app until it is idle. */
	public static Activity start(Intent intent) {
		ShadowPausedAsyncTask.overrideExecutor(Device::background);
		stack.clear();
		open(intent);
		settle();
		return top();
	}

	/** The activity on top, or null when the app has closed. */
	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	private static void background(Runnable task) {
		pending.incrementAndGet();
		worker.execute(() -> {
			try {
				task.run();
			} finally {
				pending.decrementAndGet();
			}
		});
	}

	/**
	 * Runs the main looper and the background tasks until both are idle, opening the activities
	 * the app started and closing those that finished on the way.
	 */
	public static void settle() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 6000; i++) {
			main.idleFor(Duration.ofMillis(20)); // the tasks due, and the next frame

			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				open(next);
			} else if (!closeFinished()) {
				if (pending.get() == 0 && main.isIdle())
					return;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Closes an activity that finished; when it was on top, the one below comes back. */
	private static boolean closeFinished() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> activity = stack.get(i);
			if (activity.get().isFinishing()) {
				stack.remove(i);
				if (i < stack.size()) {
					activity.destroy();
				} else {
					activity.pause().stop().destroy();
					if (!stack.isEmpty())
						stack.get(stack.size() - 1).restart().resume();
				}
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static void open(Intent intent) {
		Class<?> target = null;
		try {
			target = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
		}
		if (target == null || !Activity.class.isAssignableFrom(target)) {
			// An intent with no component, or naming a class that is no activity here, is only
			// printed. Android would resolve it or throw ActivityNotFoundException.
			System.out.println("(an app outside this one is asked to show " + intent.getData() + ")");
			return;
		}
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause().stop();
		stack.add(Robolectric.buildActivity((Class<Activity>) target, intent).setup());
	}

	/** Does what the user asks (a command as on standard input), then runs the app until it is idle. */
	public static void user(String command) {
		act(command);
		settle();
	}

	private static void act(String line) {
		String[] words = line.split(" ", 2);
		String argument = words.length > 1 ? words[1] : "";
		Dialog dialog = shownDialog();
		switch (words[0]) {
		case "tap":
		case "hold":
			View view = find(argument);
			boolean hold = words[0].equals("hold");
			View row = view;
			while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
				row = (View) row.getParent();
			}
			if (row.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				// as on Android, a long tap that the list's listener does not take ends as a tap
				if (!hold || !list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position)))
					list.performItemClick(row, position, list.getItemIdAtPosition(position));
			} else if (hold) {
				view.performLongClick();
			} else {
				view.performClick();
			}
			break;
		case "type":
			String[] idAndText = argument.split(" ", 2);
			((TextView) find(idAndText[0])).setText(idAndText.length > 1 ? idAndText[1] : "");
			break;
		case "back":
			if (dialog != null) {
				dialog.onBackPressed();
			} else {
				top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
			break;
		case "menu":
			Menu menu = menu();
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).getTitle().toString().equals(argument)) {
					top().onOptionsItemSelected(menu.getItem(i));
					return;
				}
			}
			throw new IllegalArgumentException("no menu item " + argument);
		case "rotate":
			rotate();
			break;
		default:
			throw new IllegalArgumentException("commands: tap, hold, type, back, menu, rotate, quit");
		}
	}

	/** Turns the device: the top activity is made again, from its saved state. */
	public static void rotate() {
		RuntimeEnvironment.setQualifiers(RuntimeEnvironment.getQualifiers().contains("land") ? "+port" : "+land");
		// Only the top activity is made again. On Android, those below are also recreated when
		// they come back after a turn, but here they keep their instances.
		stack.get(stack.size() - 1).recreate();
	}

	/**
	 * A slow network: the background tasks, which run one at a time, wait until the returned latch
	 * is counted down. Count it down before the device is settled.
	 */
	public static CountDownLatch holdBackground() {
		CountDownLatch latch = new CountDownLatch(1);
		background(() -> {
			try {
				latch.await();
			} catch (InterruptedException e) {
			}
		});
		return latch;
	}

	private static Menu menu() {
		Menu menu = new RoboMenu(top());
		// Each call builds a new menu with onCreateOptionsMenu only. Android also calls
		// onPrepareOptionsMenu before the menu shows, so what that does is not seen here.
		top().onCreateOptionsMenu(menu);
		return menu;
	}

	private static Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static View window() {
		Dialog dialog = shownDialog();
		return (dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView();
	}

	/** The first shown view of the top window with that text, hint, description or id. */
	private static View find(String label) {
		List<View> views = new ArrayList<>();
		collect(window(), views);
		for (View view : views) {
			boolean text = view instanceof TextView && (label.equals(((TextView) view).getText().toString())
					|| label.equals(String.valueOf(((TextView) view).getHint())));
			if (text || label.equals(String.valueOf(view.getContentDescription())) || label.equals(idName(view)))
				return view;
		}
		throw new IllegalArgumentException("nothing shows " + label);
	}

	private static void collect(View view, List<View> views) {
		if (!view.isShown() || view.getAlpha() == 0)
			return;
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), views);
			}
		}
	}

	private static String idName(View view) {
		try {
			// ids made in code have no name
			return view.getId() <= 0xffffff ? "" : view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** A line for what a view shows, or "" for nothing. */
	private static String describe(View view) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			int resource = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			return resource > 0 ? "(picture " + view.getResources().getResourceEntryName(resource) + ")" : "";
		}
		if ("marker".equals(String.valueOf(view.getContentDescription())))
			return "(marker)";
		if (!(view instanceof TextView))
			return "";
		String text = ((TextView) view).getText().toString();
		if (view instanceof CompoundButton)
			return (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
		if (view instanceof Button)
			return "[" + text + "]";
		if (view instanceof EditText) {
			String line = idName(view) + ": " + (text.isEmpty() ? "(" + ((EditText) view).getHint() + ")" : text);
			if (view instanceof AutoCompleteTextView && ((AutoCompleteTextView) view).getAdapter() != null) {
				List<Object> offers = new ArrayList<>();
				for (int i = 0; i < ((AutoCompleteTextView) view).getAdapter().getCount(); i++) {
					offers.add(((AutoCompleteTextView) view).getAdapter().getItem(i));
				}
				line += "  offers " + offers;
			}
			return line;
		}
		return text;
	}

	/** What the shown views under root show, a line each. */
	public static List<String> texts(View root) {
		List<View> views = new ArrayList<>();
		collect(root, views);
		List<String> lines = new ArrayList<>();
		for (View view : views) {
			String line = describe(view);
			if (!line.isEmpty())
				lines.add(line);
		}
		return lines;
	}

	private static void show(String step) throws IOException {
		screens++;
		if (top() == null) {
			System.out.println("== the app has closed");
			return;
		}
		Activity activity = top();
		System.out.println("== screen " + screens + ": " + activity.getClass().getSimpleName() + " (after " + step + ")");
		Dialog dialog = shownDialog();
		View root = activity.getWindow().getDecorView();
		List<String> lines = texts(root);
		if (dialog != null) {
			lines.add("-- dialog --");
			lines.addAll(texts(dialog.getWindow().getDecorView()));
		}
		for (String line : lines) {
			System.out.println("  " + line.replace("\n", "\n  "));
		}
		Menu menu = menu();
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("  (menu) " + menu.getItem(i).getTitle());
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  (toast) " + ShadowToast.getTextOfLatestToast());
		}

		root.jumpDrawablesToCurrentState();
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		root.draw(canvas);
		if (dialog != null) {
			View window = dialog.getWindow().getDecorView();
			canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		File file = new File(String.format("target/screens/%02d-%s.png", screens, activity.getClass().getSimpleName()));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  (picture " + file + ")");
	}
}

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;

// Drives MptTool's real window as a user would, against the device stand-in of stubs/ run as its own process;
// the tests extend it, and each test's windows close after it, as does the device after its class.
abstract class Driver {

	static final String ID = "root";
	static final String PASSWORD = "secret";
	static Process s_device;
	static File s_deviceLog;
	// the first component of the window that a thread other than the event thread changed since the window opened
	// (the error dialogs show from threads of their own)
	static volatile String s_szOffEventThread;

	static {
		RepaintManager.setCurrentManager(new RepaintManager() {
			@Override
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				if (!EventQueue.isDispatchThread() && SwingUtilities.getRoot(c) instanceof JFrame && s_szOffEventThread == null) {
					s_szOffEventThread = c.getClass().getName();
				}
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
	}

	static void startDevice(String szPlatform) throws Exception {
		s_deviceLog = File.createTempFile("device", ".log");
		s_device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MptDevice.java", szPlatform, ID, PASSWORD)
				.redirectErrorStream(true).redirectOutput(s_deviceLog).start();
		waitFor(() -> deviceLog().contains("device ready"), "the device stand-in to start");
	}

	@AfterAll
	static void stopDevice() throws Exception {
		if (s_device != null) {
			s_device.destroy();
			s_device.waitFor();
			s_device = null;
		}
	}

	static String deviceLog() {
		return read(s_deviceLog);
	}

	// the file's text, empty while there is none
	static String read(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (Exception e) {
			return "";
		}
	}

	static JFrame open(String... args) {
		s_szOffEventThread = null;
		MptTool.main(args);
		waitFor(() -> frame() != null, "the window");
		return frame();
	}

	static JFrame frame() {
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && "MPT Tool - V1.02".equals(f.getTitle())) return (JFrame)f;
		}
		return null;
	}

	// clicks Disconnect where it shows, then closes every window; the window must have changed on the event thread alone
	@AfterEach
	void close() throws Exception {
		JFrame frame = frame();
		if (frame != null && button(frame, "Disconnect") != null) click(button(frame, "Disconnect"));
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
		assertNull(s_szOffEventThread, "changed off the event thread");
	}

	// the showing components of the type that pass the test, in the order of the window
	@SuppressWarnings("unchecked")
	static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
		List<T> list = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (!c.isShowing()) continue;
			if (type.isInstance(c) && test.test((T)c)) list.add((T)c);
			if (c instanceof Container) list.addAll(all((Container)c, type, test));
		}
		return list;
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		List<T> list = all(root, type, test);
		return list.isEmpty() ? null : list.get(0);
	}

	// the combo box beside a task box, or beside the label Duration
	static JComboBox<?> combo(Container root, String szText) {
		Component c = szText.equals("Duration ") ? find(root, JLabel.class, l -> l.getText().equals(szText)) : button(root, szText);
		return find(c.getParent(), JComboBox.class, b -> true);
	}

	static AbstractButton button(Container root, String szText) {
		return find(root, AbstractButton.class, b -> b.getText().equals(szText));
	}

	// the text area of the pane titled Commander or Trace
	static JTextArea pane(Container root, String szTitle) {
		JPanel p = find(root, JPanel.class, c -> c.getBorder() instanceof TitledBorder
				&& ((TitledBorder)c.getBorder()).getTitle().equals(szTitle));
		return find(p, JTextArea.class, c -> true);
	}

	static void click(AbstractButton b) throws Exception {
		onScreen(() -> b.doClick());
	}

	static void onScreen(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}

	static JFrame connect(String szPlatform) throws Exception {
		JFrame frame = open("127.0.0.1", szPlatform, ID, PASSWORD);
		click(button(frame, "Connect"));
		waitFor(() -> button(frame, "Status").isEnabled(), "the login");
		return frame;
	}

	static void waitFor(BooleanSupplier condition, String szWhat) {
		long lEnd = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > lEnd) fail("timed out waiting for " + szWhat);
			sleep(50);
		}
	}

	// the message of the first error dialog to show within the time, which is then closed; null when none shows
	static String dialog(long lMillis) {
		long lEnd = System.currentTimeMillis() + lMillis;
		while (System.currentTimeMillis() < lEnd) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog) {
					JOptionPane op = find((JDialog)w, JOptionPane.class, c -> true);
					w.dispose();
					return op.getMessage().toString();
				}
			}
			sleep(50);
		}
		return null;
	}

	// types the keys with the real keyboard, into what has the focus
	static void type(String szKeys) throws Exception {
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		for (char c : szKeys.toCharArray()) {
			int nKey = KeyEvent.getExtendedKeyCodeForChar(c);
			robot.keyPress(nKey);
			robot.keyRelease(nKey);
		}
	}

	static void sleep(long lMillis) {
		try {
			Thread.sleep(lMillis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The jobs of the Linux platform against the device stand-in: java stubs/MptDevice.java Linux root secret
class LinuxJobsTest extends Driver {

	@BeforeAll
	static void startLinuxDevice() throws Exception {
		startDevice("Linux");
	}

	@Test
	void enterInPasswordLogsIn() throws Exception {
		JFrame frame = open("127.0.0.1", "Linux", ID, PASSWORD);
		JPasswordField txtPW = find(frame, JPasswordField.class, c -> true);
		// Enter is dispatched straight to the password field on the event thread, so no keyboard
		// focus is needed for the login to start.
		onScreen(() -> txtPW.dispatchEvent(new KeyEvent(txtPW, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
		waitFor(() -> button(frame, "Status").isEnabled(), "the login");
		JTextArea txtTerminal = pane(frame, "Commander");
		// the device's telnet option requests show as nothing
		assertTrue(txtTerminal.getText().startsWith("login: root\r\nPassword: "), txtTerminal.getText());
		// The device sends its Linux menu with "Select number : " and echoes the chosen line, so
		// this text shows choice 1 taken and the shell prompt reached.
		assertTrue(txtTerminal.getText().contains("number : 1\r\nbash-5.1# "));
		assertEquals(Color.WHITE, txtTerminal.getBackground());
		assertEquals(Color.WHITE, pane(frame, "Trace").getBackground());
		assertNotNull(button(frame, "Disconnect"));
		assertTrue(button(frame, "Set").isEnabled());
	}

	@Test
	void setSendsTheChosenTasksAndTheirTraceShows() throws Exception {
		JFrame frame = connect("Linux");
		JTextArea txtTerminal = pane(frame, "Commander");
		JTextArea txtTrace = pane(frame, "Trace");
		// The Duration combo is found through its label, whose text ends in a space; choosing 2
		// makes the command carry -H2, which the device turns into two hours of tracing.
		onScreen(() -> combo(frame, "Duration ").setSelectedItem("2"));
		click(button(frame, "CALL"));
		onScreen(() -> combo(frame, "QSIG").setSelectedItem("3"));
		click(button(frame, "Set"));
		// The command reaches the pane only through the device's echo, so the test waits for it
		// rather than asserting at once.
		waitFor(() -> txtTerminal.getText().contains("/root/mpt -H2 CALL 1 EVNT 0 VTRK 0 "), "the tasks set");
		// Trace lines come each second through port 5030, only while the duration runs and only
		// for tasks with a level above zero, so EVNT at 0 never shows.
		waitFor(() -> txtTrace.getText().contains("QSIG level 3"), "the trace of QSIG");
		assertTrue(txtTerminal.getText().contains(" EASY 0 QSIG 3 TSWC 0 "));
		assertTrue(txtTerminal.getText().contains(" KEPC 0 ERRW 0\r\n"));
		assertTrue(txtTrace.getText().contains("CALL level 1"));
		assertFalse(txtTrace.getText().contains("EVNT"));

		click(button(frame, "All Tasks"));
		click(button(frame, "Set"));
		waitFor(() -> txtTerminal.getText().contains("/root/mpt -H2 ALL 1\r\n"), "all tasks set");
		waitFor(() -> txtTrace.getText().contains("ALL level 1"), "the trace of all tasks");

		click(button(frame, "All Tasks"));
		click(button(frame, "Set"));
		// With All Tasks unchecked the expected command is ALL 0 with no -H option.
		waitFor(() -> txtTerminal.getText().contains("/root/mpt ALL 0\r\n"), "the trace switched off");
	}

	@Test
	void statusShowsTheDeviceReply() throws Exception {
		JFrame frame = connect("Linux");
		click(button(frame, "Status"));
		JTextArea txtTerminal = pane(frame, "Commander");
		waitFor(() -> txtTerminal.getText().contains("/root/mpt -S\r\ntraced: "), "the status reply");
	}

	@Test
	void disconnectClosesBothConnections() throws Exception {
		JFrame frame = connect("Linux");
		String szLog = deviceLog();
		click(button(frame, "Disconnect"));
		// Only the log written after the saved length counts, so closings from earlier tests
		// cannot pass the wait; 23 is the telnet connection, 5030 the trace stream.
		waitFor(() -> deviceLog().substring(szLog.length()).contains("23: closed")
				&& deviceLog().substring(szLog.length()).contains("5030: closed"), "both connections to close");
		assertEquals(Color.LIGHT_GRAY, pane(frame, "Commander").getBackground());
		assertEquals(Color.LIGHT_GRAY, pane(frame, "Trace").getBackground());
		assertNotNull(button(frame, "Connect"));
		assertFalse(button(frame, "Set").isEnabled());
		assertFalse(button(frame, "Status").isEnabled());
		assertNull(dialog(1000));
	}

	@Test
	void connectMistakesShowTheirDialog() throws Exception {
		JFrame frame = open("127.0.0.1", "Linux", ID, "wrong");
		click(button(frame, "Connect"));
		// The device answers a wrong password with Login incorrect and asks again, and the window
		// is expected to give up with this dialog.
		assertEquals("login fail ! [1]", dialog(15000));
		assertNotNull(button(frame, "Connect"));

		// nothing listens there
		onScreen(() -> find(frame, JFormattedTextField.class, c -> true).setText("127.0.0.2"));
		click(button(frame, "Connect"));
		assertTrue(dialog(15000).startsWith("Can't Connect ! [1]"));
		assertNotNull(button(frame, "Connect"));
	}

	@Test
	void taskRules() throws Exception {
		JFrame frame = open("127.0.0.1", "Linux", ID, PASSWORD);
		// The task boxes are the check boxes that share CALL's parent.
		List<JCheckBox> tasks = all(button(frame, "CALL").getParent(), JCheckBox.class, c -> true);
		assertEquals(38, tasks.size());
		click(button(frame, "All Tasks"));
		assertTrue(tasks.stream().allMatch(AbstractButton::isSelected));
		assertEquals("1", combo(frame, "QSIG").getSelectedItem());
		click(button(frame, "All Tasks"));
		assertTrue(tasks.stream().noneMatch(AbstractButton::isSelected));
		assertEquals("0", combo(frame, "ERRW").getSelectedItem());

		// Checking a task sets its level to 1, a nonzero level checks the box, and level 0
		// unchecks it.
		click(button(frame, "QSIG"));
		assertEquals("1", combo(frame, "QSIG").getSelectedItem());
		onScreen(() -> combo(frame, "ERRW").setSelectedItem("200"));
		assertTrue(button(frame, "ERRW").isSelected());
		onScreen(() -> combo(frame, "QSIG").setSelectedItem("0"));
		assertFalse(button(frame, "QSIG").isSelected());
	}
}

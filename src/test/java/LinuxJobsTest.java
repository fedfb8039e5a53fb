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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The jobs of the Linux platform against the device stand-in: java stubs/MptDevice.java Linux root secret
class LinuxJobsTest {

	@BeforeAll
	static void startDevice() throws Exception {
		Driver.startDevice("Linux");
	}

	@AfterAll
	static void stopDevice() throws Exception {
		Driver.stopDevice();
	}

	@AfterEach
	void close() throws Exception {
		Driver.close();
	}

	@Test
	void enterInPasswordLogsIn() throws Exception {
		JFrame frame = Driver.open("127.0.0.1", "Linux", Driver.ID, Driver.PASSWORD);
		JPasswordField txtPW = Driver.find(frame, JPasswordField.class, c -> true);
		Driver.onScreen(() -> txtPW.dispatchEvent(new KeyEvent(txtPW, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
		Driver.waitFor(() -> Driver.button(frame, "Status").isEnabled(), "the login");
		JTextArea txtTerminal = Driver.pane(frame, "Commander");
		// the device's telnet option requests show as nothing
		assertTrue(txtTerminal.getText().startsWith("login: root\r\nPassword: "), txtTerminal.getText());
		assertTrue(txtTerminal.getText().contains("number : 1\r\nbash-5.1# "));
		assertEquals(Color.WHITE, txtTerminal.getBackground());
		assertEquals(Color.WHITE, Driver.pane(frame, "Trace").getBackground());
		assertNotNull(Driver.button(frame, "Disconnect"));
		assertTrue(Driver.button(frame, "Set").isEnabled());
	}

	@Test
	void setSendsTheChosenTasksAndTheirTraceShows() throws Exception {
		JFrame frame = Driver.connect("Linux");
		JTextArea txtTerminal = Driver.pane(frame, "Commander");
		JTextArea txtTrace = Driver.pane(frame, "Trace");
		Driver.onScreen(() -> Driver.combo(frame, "Duration ").setSelectedItem("2"));
		Driver.click(Driver.button(frame, "CALL"));
		Driver.onScreen(() -> Driver.combo(frame, "QSIG").setSelectedItem("3"));
		Driver.click(Driver.button(frame, "Set"));
		Driver.waitFor(() -> txtTerminal.getText().contains("/root/mpt -H2 CALL 1 EVNT 0 VTRK 0 "), "the tasks set");
		Driver.waitFor(() -> txtTrace.getText().contains("QSIG level 3"), "the trace of QSIG");
		assertTrue(txtTerminal.getText().contains(" EASY 0 QSIG 3 TSWC 0 "));
		assertTrue(txtTerminal.getText().contains(" KEPC 0 ERRW 0\r\n"));
		assertTrue(txtTrace.getText().contains("CALL level 1"));
		assertFalse(txtTrace.getText().contains("EVNT"));

		Driver.click(Driver.button(frame, "All Tasks"));
		Driver.click(Driver.button(frame, "Set"));
		Driver.waitFor(() -> txtTerminal.getText().contains("/root/mpt -H2 ALL 1\r\n"), "all tasks set");
		Driver.waitFor(() -> txtTrace.getText().contains("ALL level 1"), "the trace of all tasks");

		Driver.click(Driver.button(frame, "All Tasks"));
		Driver.click(Driver.button(frame, "Set"));
		Driver.waitFor(() -> txtTerminal.getText().contains("/root/mpt ALL 0\r\n"), "the trace switched off");
	}

	@Test
	void statusShowsTheDeviceReply() throws Exception {
		JFrame frame = Driver.connect("Linux");
		Driver.click(Driver.button(frame, "Status"));
		JTextArea txtTerminal = Driver.pane(frame, "Commander");
		Driver.waitFor(() -> txtTerminal.getText().contains("/root/mpt -S\r\ntraced: "), "the status reply");
	}

	@Test
	void disconnectClosesBothConnections() throws Exception {
		JFrame frame = Driver.connect("Linux");
		String szLog = Driver.deviceLog();
		Driver.click(Driver.button(frame, "Disconnect"));
		Driver.waitFor(() -> Driver.deviceLog().substring(szLog.length()).contains("23: closed")
				&& Driver.deviceLog().substring(szLog.length()).contains("5030: closed"), "both connections to close");
		assertEquals(Color.LIGHT_GRAY, Driver.pane(frame, "Commander").getBackground());
		assertEquals(Color.LIGHT_GRAY, Driver.pane(frame, "Trace").getBackground());
		assertNotNull(Driver.button(frame, "Connect"));
		assertFalse(Driver.button(frame, "Set").isEnabled());
		assertFalse(Driver.button(frame, "Status").isEnabled());
		assertNull(Driver.dialog(1000));
	}

	@Test
	void connectMistakesShowTheirDialog() throws Exception {
		JFrame frame = Driver.open("127.0.0.1", "Linux", Driver.ID, "wrong");
		Driver.click(Driver.button(frame, "Connect"));
		assertEquals("login fail ! [1]", Driver.dialog(15000));
		assertNotNull(Driver.button(frame, "Connect"));

		// nothing listens there
		Driver.onScreen(() -> Driver.find(frame, JFormattedTextField.class, c -> true).setText("127.0.0.2"));
		Driver.click(Driver.button(frame, "Connect"));
		assertTrue(Driver.dialog(15000).startsWith("Can't Connect ! [1]"));
		assertNotNull(Driver.button(frame, "Connect"));
	}

	@Test
	void taskRules() throws Exception {
		JFrame frame = Driver.open("127.0.0.1", "Linux", Driver.ID, Driver.PASSWORD);
		List<JCheckBox> tasks = Driver.all(Driver.button(frame, "CALL").getParent(), JCheckBox.class, c -> true);
		assertEquals(38, tasks.size());
		Driver.click(Driver.button(frame, "All Tasks"));
		assertTrue(tasks.stream().allMatch(AbstractButton::isSelected));
		assertEquals("1", Driver.combo(frame, "QSIG").getSelectedItem());
		Driver.click(Driver.button(frame, "All Tasks"));
		assertTrue(tasks.stream().noneMatch(AbstractButton::isSelected));
		assertEquals("0", Driver.combo(frame, "ERRW").getSelectedItem());

		Driver.click(Driver.button(frame, "QSIG"));
		assertEquals("1", Driver.combo(frame, "QSIG").getSelectedItem());
		Driver.onScreen(() -> Driver.combo(frame, "ERRW").setSelectedItem("200"));
		assertTrue(Driver.button(frame, "ERRW").isSelected());
		Driver.onScreen(() -> Driver.combo(frame, "QSIG").setSelectedItem("0"));
		assertFalse(Driver.button(frame, "QSIG").isSelected());
	}
}

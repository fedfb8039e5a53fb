import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The jobs of the VxWorks platform, and Write File, against the device stand-in: java stubs/MptDevice.java VxWorks root secret
class VxWorksJobsTest extends Driver {

	@BeforeAll
	static void startVxWorksDevice() throws Exception {
		startDevice("VxWorks");
	}

	@Test
	void sessionSetsWithDurationAndShowsStatusAndTrace() throws Exception {
		JFrame frame = connect("VxWorks");
		assertTrue(pane(frame, "Commander").getText().endsWith("-> "));
		JTextArea txtTrace = pane(frame, "Trace");
		onScreen(() -> combo(frame, "Duration ").setSelectedItem("5"));
		click(button(frame, "CALL"));
		click(button(frame, "Set"));
		click(button(frame, "Status"));
		// 05:00:00 when the status comes in the millisecond of the timer
		waitFor(() -> txtTrace.getText().matches("(?s).*call_trace_status\\(\\)\r\ntraced: CALL 1, time left (04:59:5.|05:00:00).*"), "the status reply");
		waitFor(() -> txtTrace.getText().contains("CALL level 1"), "the trace of CALL");
		assertTrue(txtTrace.getText().contains("call_trace_onoff(\"EVNT\", 0)\r\n"));
		assertTrue(txtTrace.getText().contains("call_trace_timer(5)\r\n"));
	}

	@Test
	void writeFileSavesTheTraceInTheChosenFolder() throws Exception {
		// a folder other than the working directory, named in letters and digits that the keyboard types
		File dir = Files.createTempDirectory("mpt").toFile();
		File file = new File(dir, "trace.log");
		JFrame frame = connect("VxWorks");
		click(button(frame, "All Tasks"));
		click(button(frame, "Set"));
		AbstractButton chkFile = button(frame, "Write File");
		saveAs(chkFile, file + "\n");
		waitFor(() -> read(file).contains("ALL level 1"), "the trace in the file");
		assertNotNull(find(frame, JLabel.class, l -> l.getText().equals("trace.log : ")));
		click(chkFile);
		long lLength = file.length();
		sleep(2500);
		assertEquals(lLength, file.length());
		assertNotNull(find(frame, JLabel.class, l -> l.getText().equals(String.valueOf(lLength))));
		assertFalse(new File("trace.log").exists());

		saveAs(chkFile, "\u001b");
		waitFor(() -> !chkFile.isSelected(), "the box unchecked by Cancel");
	}

	// checks Write File and answers the Save As dialog with the keys
	private static void saveAs(AbstractButton chkFile, String szKeys) throws Exception {
		EventQueue.invokeLater(() -> chkFile.doClick());
		waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof FileDialog && w.isShowing()), "the Save As dialog");
		sleep(1000);// till its file name field has the focus
		type(szKeys);
	}
}

/*
 * Checks that main puts its four arguments (address, platform, ID, password) into the window's
 * fields and starts with only Connect enabled.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class StartTest extends Driver {

	@Test
	void mainOpensTheWindowWithItsArguments() {
		JFrame frame = open("127.0.0.1", "Linux", ID, PASSWORD);
		assertEquals("127.0.0.1", find(frame, JFormattedTextField.class, c -> true).getText());
		// The exact class test skips the formatted and password fields, both subclasses of
		// JTextField.
		assertEquals(ID, find(frame, JTextField.class, c -> c.getClass() == JTextField.class).getText());
		assertEquals(PASSWORD, new String(find(frame, JPasswordField.class, c -> true).getPassword()));
		assertTrue(button(frame, "Connect").isEnabled());
		assertFalse(button(frame, "Set").isEnabled());
		assertFalse(button(frame, "Status").isEnabled());
	}
}

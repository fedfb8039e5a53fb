import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartTest {

	@AfterEach
	void close() throws Exception {
		Driver.close();
	}

	@Test
	void mainOpensTheWindowWithItsArguments() {
		JFrame frame = Driver.open("127.0.0.1", "Linux", "root", "secret");
		assertEquals("127.0.0.1", Driver.find(frame, JFormattedTextField.class, c -> true).getText());
		assertEquals("root", Driver.find(frame, JTextField.class, c -> c.getClass() == JTextField.class).getText());
		assertEquals("secret", new String(Driver.find(frame, JPasswordField.class, c -> true).getPassword()));
		assertTrue(Driver.button(frame, "Connect").isEnabled());
		assertFalse(Driver.button(frame, "Set").isEnabled());
		assertFalse(Driver.button(frame, "Status").isEnabled());
	}
}

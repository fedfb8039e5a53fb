/*
 * A Swing window that opens a Telnet connection to a device on port 23, answers its login prompts,
 * and then sends trace on/off commands built from a grid of task check boxes, showing replies in
 * the Commander area. Trace output arrives on one of two routes: a second socket to port 5030 with
 * its own reader thread, or, when the platform argument is VxWorks, the same command connection
 * once m_bStartLogger is set. Each reader thread first consumes Telnet option requests in
 * negotiation, then polls available() and hands every chunk to the event thread. There the chunk
 * is appended to a text area, the trace area is cut to MAX_LOG_LINE lines, and raw bytes can be
 * copied to a chosen file. setArgs must fill the static fields before the frame is built, and the
 * Set and Status buttons stay disabled until login reports success.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class MptTool {

	private JFrame frmMptTool;
	/**
	 * Filled by setArgs before the constructor runs; initialize only copies it into m_fmtIPAddr,
	 * and connecting later reads the text field, not this value.
	 */
	private static String m_szIPAddr;
	private static String m_szID;
	private static String m_szPW;
	/**
	 * Compared against "VxWorks" in every handler; any other value, including the empty default,
	 * takes the /root/mpt and second-socket path.
	 */
	private static String m_szPlatform;
	private JFormattedTextField m_fmtIPAddr;
	private JTextField m_txtID;
	private JPasswordField m_txtPW;
	private JButton m_btnLink;
	/**
	 * Index i here names m_chkTask[i] and m_cbOnOff[i], and each control's action command stores i
	 * so a listener can map an event back to its name. QSIG and ERRW get a level combo instead of
	 * a plain on/off box.
	 */
	final String[] m_arTaskName = {
		"CALL", "EVNT", "VTRK", "IPHN", "LLCD", "WLAN",
		"BVMS", "R2SG", "TRAF", "SPMG", "SMRT", "EASY",
		"QSIG", "TSWC", "LANT", "UMST", "CIDT", "CKIP",
		"ISDN", "ALRM", "NMST", "SIPS", "TSWX", "SPCF",
		"DATA", "LCST", "NMGI", "CODC", "MOBX", "CN24",
		"STAT", "SRTP", "RTGM", "2833", "DNST", "MAIL",
		"KEPC", "ERRW"
	};
	private JCheckBox m_chkTraceAll;
	private JComboBox m_cbDuration;
	private JButton m_btnSet;
	private JCheckBox[] m_chkTask;
	/**
	 * Only the QSIG and ERRW slots are filled; every other entry stays null, so code checks the
	 * task name before touching an element.
	 */
	private JComboBox[] m_cbOnOff;
	/**
	 * Command connection; null means not connected, which connectCommander uses to skip a second
	 * connect.
	 */
	private Socket m_sTerminal;
	private BufferedInputStream m_isTerminal;
	private OutputStream m_osTerminal;
	/**
	 * Reader thread for m_isTerminal; disconnectCommander interrupts it before closing the socket
	 * so its error path can tell a deliberate close from a failure.
	 */
	private Thread m_tisTerminal;
	private JTextArea m_txtTerminal;
	/**
	 * Cap on lines kept in m_txtTrace; older lines are dropped from the front as new data arrives.
	 */
	final int  MAX_LOG_LINE = 1000;
	private JButton m_btnStatus;
	private JLabel m_lblSizeTitle;
	private JLabel m_lblSizeBytes;
	private JCheckBox m_chkFile;
	/**
	 * Separate trace connection, opened only when the platform is not VxWorks.
	 */
	private Socket m_sTrace;
	private BufferedInputStream m_isTrace;
	private OutputStream m_osTrace;
	private Thread m_tisTrace;
	private JTextArea m_txtTrace;
	private File m_file;
	/**
	 * Open only while Write File is checked; both reader paths append raw received bytes to it on
	 * the event thread.
	 */
	private FileOutputStream m_fosTrace;
	/**
	 * When true, data arriving on the command connection after login goes to the trace area and
	 * file instead of the terminal area. It is set on connect and cleared on disconnect or login
	 * failure, on the VxWorks platform only.
	 */
	private Boolean m_bStartLogger = false;
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {

		// Must run before the frame is built, because initialize prefills the text fields from
		// these static values.
		setArgs(args);

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					MptTool window = new MptTool();
					window.frmMptTool.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public MptTool() {
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frmMptTool = new JFrame();
		frmMptTool.getContentPane().setFont(new Font("Arial", Font.PLAIN, 12));
		frmMptTool.setFont(new Font("Arial", Font.PLAIN, 12));
		frmMptTool.setTitle("MPT Tool - V1.02");
		frmMptTool.setBounds(100, 100, 800, 600);
		frmMptTool.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frmMptTool.getContentPane().setLayout(new BorderLayout(0, 5));
		
		JPanel pTerminal = new JPanel();
		pTerminal.setFont(new Font("Arial", Font.PLAIN, 12));
		TitledBorder tbTerminal = new TitledBorder(null, "Commander", TitledBorder.LEADING, TitledBorder.TOP, null, null);
		tbTerminal.setTitleFont(tbTerminal.getTitleFont().deriveFont(Font.BOLD));
		pTerminal.setBorder(tbTerminal);
		pTerminal.setPreferredSize(new Dimension(10, 250));
		frmMptTool.getContentPane().add(pTerminal, BorderLayout.NORTH);
		pTerminal.setLayout(new BorderLayout(0, 5));
		
		JPanel pConnector = new JPanel();
		pConnector.setPreferredSize(new Dimension(10, 40));
		pConnector.setFont(new Font("Arial", Font.PLAIN, 12));
		pConnector.setBorder(new TitledBorder(null, "", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pTerminal.add(pConnector, BorderLayout.NORTH);
		pConnector.setLayout(new BoxLayout(pConnector, BoxLayout.X_AXIS));

		JLabel lblIPAddr = new JLabel("IP Addr. ");
		lblIPAddr.setPreferredSize(new Dimension(50, 15));
		lblIPAddr.setFont(new Font("Arial", Font.BOLD, 12));
		lblIPAddr.setHorizontalAlignment(SwingConstants.RIGHT);
		pConnector.add(lblIPAddr);
		
		m_fmtIPAddr = new JFormattedTextField();
		m_fmtIPAddr.setText(m_szIPAddr);
		m_fmtIPAddr.setFont(new Font("Arial", Font.PLAIN, 12));
		m_fmtIPAddr.setPreferredSize(new Dimension(100, 21));
		pConnector.add(m_fmtIPAddr);

		JLabel lblID = new JLabel("ID ");
		lblID.setPreferredSize(new Dimension(100, 15));
		lblID.setFont(new Font("Arial", Font.BOLD, 12));
		lblID.setHorizontalAlignment(SwingConstants.RIGHT);
		pConnector.add(lblID);
		
		m_txtID = new JTextField();
		m_txtID.setText(m_szID);
		m_txtID.setFont(new Font("Arial", Font.PLAIN, 12));
		m_txtID.setPreferredSize(new Dimension(50, 21));
		m_txtID.setColumns(10);
		pConnector.add(m_txtID);

		JLabel lblPW = new JLabel("Password ");
		lblPW.setPreferredSize(new Dimension(100, 15));
		lblPW.setFont(new Font("Arial", Font.BOLD, 12));
		lblPW.setHorizontalAlignment(SwingConstants.TRAILING);
		pConnector.add(lblPW);
		
		m_txtPW = new JPasswordField();
		// Pressing Enter in the password field runs the Connect button's first listener directly.
		// It passes a null event, which that listener never reads.
		m_txtPW.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				if (event.getKeyChar() == '\n') {
					m_btnLink.getActionListeners()[0].actionPerformed(null);
				}
			}
		});
		m_txtPW.setText(m_szPW);
		m_txtPW.setFont(new Font("Arial", Font.PLAIN, 12));
		m_txtPW.setPreferredSize(new Dimension(50, 21));
		m_txtPW.setColumns(10);
		pConnector.add(m_txtPW);

		JLabel lblBlank2 = new JLabel("");
		lblBlank2.setFont(new Font("Arial", Font.PLAIN, 12));
		lblBlank2.setPreferredSize(new Dimension(50, 15));
		pConnector.add(lblBlank2);

		m_btnLink = new JButton("Connect");
		m_btnLink.setPreferredSize(new Dimension(100, 23));
		m_btnLink.setFont(new Font("Arial", Font.BOLD, 12));
		m_btnLink.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// The button label doubles as connection state, and only the reader thread
				// switches it to "Disconnect", after login succeeds. While login is still running
				// a second press lands here again, and connectCommander returns at once because
				// the socket already exists.
				if (m_btnLink.getText().equals("Connect")) {
					m_txtTerminal.setText("");
					m_txtTrace.setText("");
					connectCommander();
					// connectCommander leaves m_sTerminal null when the socket cannot be opened,
					// so the trace side starts only once the command socket exists. For VxWorks no
					// second socket is opened; the flag instead reroutes later command-connection
					// data to the trace area.
					if (m_sTerminal != null && m_sTerminal.isConnected()) {
						if (!m_szPlatform.equals("VxWorks")) {
							connectLogger();
						}
						else {
							m_bStartLogger = true;
						}
					}
				}
				else {
					// Disconnect tears down both paths and resets the UI here on the event thread,
					// since the reader threads only leave their loops and do not touch these
					// controls.
					disconnectCommander();
					if (!m_szPlatform.equals("VxWorks")) {
						disconnectLogger();
					}
					else {
						m_bStartLogger = false;
					}
					m_txtTerminal.setBackground(Color.LIGHT_GRAY);
					m_txtTrace.setBackground(Color.LIGHT_GRAY);
					m_btnLink.setText("Connect");
					m_btnSet.setEnabled(false);
					m_btnStatus.setEnabled(false);
				}
			}
		});
		pConnector.add(m_btnLink);
		
		JPanel pSetting = new JPanel();
		pSetting.setPreferredSize(new Dimension(450, 200));
		pSetting.setBorder(new TitledBorder(null, "", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pTerminal.add(pSetting, BorderLayout.EAST);
		pSetting.setFont(new Font("Arial", Font.PLAIN, 12));
		pSetting.setLayout(new BorderLayout(0, 5));
		
		JPanel pTask = new JPanel();
		pSetting.add(pTask);
		pTask.setFont(new Font("Arial", Font.PLAIN, 12));
		pTask.setBorder(new TitledBorder(null, "", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pTask.setPreferredSize(new Dimension(500, 10));
		pTask.setLayout(new GridLayout(0, 5, 0, 0));
		
		JPanel pCondition = new JPanel();
		pCondition.setPreferredSize(new Dimension(10, 30));
		pSetting.add(pCondition, BorderLayout.NORTH);
		pCondition.setLayout(new BoxLayout(pCondition, BoxLayout.X_AXIS));
		
		m_chkTraceAll = new JCheckBox("All Tasks");
		m_chkTraceAll.setPreferredSize(new Dimension(100, 23));
		m_chkTraceAll.setActionCommand("All Tasks");
		pCondition.add(m_chkTraceAll);
		m_chkTraceAll.setFont(new Font("Arial", Font.BOLD, 12));
		m_chkTraceAll.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Copies the All Tasks state onto every task box; each change fires that box's own
				// listener, which also moves the QSIG and ERRW combos.
				for (int i = 0; i < m_chkTask.length; i++) {
					m_chkTask[i].setSelected(m_chkTraceAll.isSelected());
				}
			}
		});
		
		JLabel lblDuration = new JLabel("Duration ");
		lblDuration.setHorizontalAlignment(SwingConstants.TRAILING);
		lblDuration.setPreferredSize(new Dimension(100, 21));
		lblDuration.setFont(new Font("Arial", Font.BOLD, 12));
		pCondition.add(lblDuration);
		
		m_cbDuration = new JComboBox();
		m_cbDuration.setFont(new Font("Arial", Font.BOLD, 12));
		m_cbDuration.setPreferredSize(new Dimension(70, 21));
		// Offers 1 to 32767 hours, with 24 preselected.
		for (int j = 1; j <= Short.MAX_VALUE; j++) {
			m_cbDuration.addItem(String.valueOf(j));
		}
		m_cbDuration.setSelectedItem("24");
		pCondition.add(m_cbDuration);
		
		JLabel lblHour = new JLabel(" Hour");
		lblHour.setPreferredSize(new Dimension(50, 21));
		lblHour.setFont(new Font("Arial", Font.ITALIC, 10));
		pCondition.add(lblHour);
		
		m_btnSet = new JButton("Set");
		m_btnSet.setPreferredSize(new Dimension(100, 23));
		m_btnSet.setFont(new Font("Arial", Font.BOLD, 12));
		pCondition.add(m_btnSet);
		m_btnSet.setEnabled(false);
		m_btnSet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Builds the command from the current boxes. For a non-VxWorks platform it gathers
				// " NAME value" pairs into one /root/mpt call, e.g. only CALL checked at 24 hours
				// gives "/root/mpt -H24 CALL 1 EVNT 0 ... QSIG 0 ... ERRW 0\r". For VxWorks each
				// task is written at once as its own call_trace_onoff line, and sCommand is then
				// reused for the final timer or all-off line. bSet records whether anything ends
				// up enabled.
				String sCommand = "";
				boolean bSet = false;
				if (!m_chkTraceAll.isSelected()) {
					for (int i = 0; i < m_chkTask.length; i++) {
						// QSIG and ERRW send their combo level instead of the 1 or 0 taken from
						// the check box.
						if (!m_arTaskName[i].equals("QSIG")
								&& !m_arTaskName[i].equals("ERRW")) {
							if (!m_szPlatform.equals("VxWorks")) {
								sCommand += " " + m_arTaskName[i];
								sCommand += " " + (m_chkTask[i].isSelected() ? "1" : "0");
							}
							else {
								sCommand = "call_trace_onoff(\"" + m_arTaskName[i] + "\", " + (m_chkTask[i].isSelected() ? "1" : "0") + ")\r";
								// A failed write shows a dialog and returns, so the remaining
								// tasks and the timer line are not sent.
								try {
									m_osTerminal.write(sCommand.getBytes());
								} catch (IOException e1) {
									e1.printStackTrace();
									// The dialog runs on its own thread, so the event thread
									// returns without waiting for the user to close it.
									Thread t = new Thread(new Runnable() {
										@Override
										public void run() {
											JOptionPane.showMessageDialog(frmMptTool, "command error ! [1]\r\n" + e1.getMessage(),
													frmMptTool.getTitle(), JOptionPane.ERROR_MESSAGE);
										}
									});
									t.start();
									return;
								}
							}
							if (m_chkTask[i].isSelected()) {
								bSet = true;
							}
						}
						else {
							if (!m_szPlatform.equals("VxWorks")) {
								sCommand += " " + m_arTaskName[i];
								sCommand += " " + m_cbOnOff[i].getSelectedItem().toString();
							}
							else {
								sCommand = "call_trace_onoff(\"" + m_arTaskName[i] + "\", " + m_cbOnOff[i].getSelectedItem().toString() + ")\r";
								try {
									m_osTerminal.write(sCommand.getBytes());
								} catch (IOException e1) {
									e1.printStackTrace();
									Thread t = new Thread(new Runnable() {
										@Override
										public void run() {
											JOptionPane.showMessageDialog(frmMptTool, "command error ! [1]\r\n" + e1.getMessage(),
													frmMptTool.getTitle(), JOptionPane.ERROR_MESSAGE);
										}
									});
									t.start();
									return;
								}
							}
							// Any level other than "0" counts as enabled, so QSIG at 3 alone still
							// leads to the timer command.
							if (!m_cbOnOff[i].getSelectedItem().toString().equals("0")) {
								bSet = true;
							}
						}
					}
				}
				else {
					// All Tasks skips the per-task list. A non-VxWorks platform ends with
					// "/root/mpt -H24 ALL 1\r" at the default duration; VxWorks sends
					// call_trace_all_on() before the timer line.
					if (!m_szPlatform.equals("VxWorks")) {
						sCommand = " ALL 1";
					}
					else {
						sCommand = "call_trace_all_on()\r";
						try {
							m_osTerminal.write(sCommand.getBytes());
						} catch (IOException e1) {
							e1.printStackTrace();
							Thread t = new Thread(new Runnable() {
								@Override
								public void run() {
									JOptionPane.showMessageDialog(frmMptTool, "command error ! [1]\r\n" + e1.getMessage(),
											frmMptTool.getTitle(), JOptionPane.ERROR_MESSAGE);
								}
							});
							t.start();
							return;
						}
					}
					bSet = true;
				}
				// With something enabled the duration is attached: as a -H<hours> prefix for
				// /root/mpt, or as a separate call_trace_timer(<hours>) line that replaces
				// sCommand for VxWorks.
				if (bSet) {
					if (!m_cbDuration.getSelectedItem().toString().equals("")) {
						if (!m_szPlatform.equals("VxWorks")) {
							sCommand = " -H" + m_cbDuration.getSelectedItem() + sCommand;
						}
						else {
							sCommand = "call_trace_timer(" + m_cbDuration.getSelectedItem() + ")\r";
						}
					}
				}
				else {
					// With nothing enabled, tracing is switched off entirely: "/root/mpt ALL 0\r",
					// or an immediate call_trace_all_off() for VxWorks.
					if (!m_szPlatform.equals("VxWorks")) {
						sCommand = " ALL 0";
					}
					else {
						sCommand = "call_trace_all_off()\r";
						try {
							m_osTerminal.write(sCommand.getBytes());
						} catch (IOException e1) {
							e1.printStackTrace();
							Thread t = new Thread(new Runnable() {
								@Override
								public void run() {
									JOptionPane.showMessageDialog(frmMptTool, "command error ! [1]\r\n" + e1.getMessage(),
											frmMptTool.getTitle(), JOptionPane.ERROR_MESSAGE);
								}
							});
							t.start();
							return;
						}
					}
				}
				if (!m_szPlatform.equals("VxWorks")) {
					sCommand = "/root/mpt" + sCommand + "\r";
				}
				// For VxWorks the all-off line was already written above, so only the timer line
				// remains, and it is sent only when bSet is true.
				if (!m_szPlatform.equals("VxWorks") || bSet) {
					try {
						m_osTerminal.write(sCommand.getBytes());
					} catch (IOException e1) {
						e1.printStackTrace();
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(frmMptTool, "command error ! [1]\r\n" + e1.getMessage(),
										frmMptTool.getTitle(), JOptionPane.ERROR_MESSAGE);
							}
						});
						t.start();
						return;
					}
				}
			}
		});
		
		// create task check boxes
		m_chkTask = new JCheckBox[m_arTaskName.length];
		// Each box's index is stored as its action command so the shared listener can find the
		// matching name and combo.
		m_cbOnOff = new JComboBox[m_arTaskName.length];
		for (int i = 0; i < m_arTaskName.length; i++) {
			m_chkTask[i] = new JCheckBox(m_arTaskName[i]);
			m_chkTask[i].setFont(new Font("Arial", Font.PLAIN, 10));
			m_chkTask[i].setActionCommand(String.valueOf(i));
			m_chkTask[i].addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// Checking QSIG or ERRW raises its level from 0 to 1 so the command carries a
					// nonzero value. When the last unchecked box becomes checked, All Tasks is
					// ticked; its listener then sets boxes that are already set, which fires no
					// further events.
					if (((JCheckBox)e.getSource()).isSelected()) {
						int index = Integer.parseInt(((JCheckBox)e.getSource()).getActionCommand());
						if ((m_arTaskName[index].equals("QSIG") || m_arTaskName[index].equals("ERRW"))
								&& m_cbOnOff[index].getSelectedItem().toString().equals("0")) {
							m_cbOnOff[index].setSelectedItem("1");
						}
						int j = 0;
						for (j = 0; j < m_chkTask.length; j++) {
							if (!m_chkTask[j].isSelected()) {
								break;
							}
						}
						if (j == m_chkTask.length) {
							m_chkTraceAll.setSelected(true);
						}
					}
					else {
						// Unchecking drops QSIG or ERRW back to level 0 and clears All Tasks. If
						// All Tasks was ticked, clearing it fires its listener, which unchecks
						// every task box.
						int index = Integer.parseInt(((JCheckBox)e.getSource()).getActionCommand());
						if ((m_arTaskName[index].equals("QSIG") || m_arTaskName[index].equals("ERRW"))
								&& !m_cbOnOff[index].getSelectedItem().toString().equals("0")) {
							m_cbOnOff[index].setSelectedItem("0");
						}
						m_chkTraceAll.setSelected(false);
					}
				}
			});
			if (m_arTaskName[i].equals("QSIG") || m_arTaskName[i].equals("ERRW")) {
				JPanel pTemp = new JPanel();
				pTemp.setLayout(new BoxLayout(pTemp, BoxLayout.X_AXIS));
				pTemp.add(m_chkTask[i]);
				// Level ranges: QSIG offers 0 to 4, ERRW 0 to 255.
				int iMax = 1;
				if (m_arTaskName[i].equals("QSIG")) {
					iMax = 4;
				}
				else if (m_arTaskName[i].equals("ERRW")) {
					iMax = 255;
				}
				m_cbOnOff[i] = new JComboBox();
				m_cbOnOff[i].setFont(new Font("Arial", Font.PLAIN, 10));
				m_cbOnOff[i].setActionCommand(String.valueOf(i));
				for (int j = 0; j <= iMax; j++) {
					m_cbOnOff[i].addItem(String.valueOf(j));
				}
				// Keeps the box in step with the level: index 0, the "0" entry, unchecks it and
				// any other level checks it. setSelected fires the box listener only when the
				// state changes, so the two listeners settle instead of calling each other
				// forever.
				m_cbOnOff[i].addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						int index = Integer.parseInt(((JComboBox)e.getSource()).getActionCommand());
						if (((JComboBox)e.getSource()).getSelectedIndex() == 0) {
							m_chkTask[index].setSelected(false);
						}
						else {
							m_chkTask[index].setSelected(true);
						}
					}
				});
				pTemp.add(m_cbOnOff[i]);
				pTask.add(pTemp);
			}
			else {
				pTask.add(m_chkTask[i]);
			}
		}
		
		JScrollPane scpTerminal = new JScrollPane();
		scpTerminal.setFont(new Font("Arial", Font.PLAIN, 12));
		pTerminal.add(scpTerminal, BorderLayout.CENTER);
		scpTerminal.setPreferredSize(new Dimension(0, 100));
		
		m_txtTerminal = new JTextArea();
		m_txtTerminal.setBackground(Color.LIGHT_GRAY);
		m_txtTerminal.setFont(new Font("Consolas", Font.PLAIN, 10));
		scpTerminal.setViewportView(m_txtTerminal);
		m_txtTerminal.setEditable(false);

		JPanel pTrace = new JPanel();
		pTrace.setFont(new Font("Arial", Font.PLAIN, 12));
		TitledBorder tbTrace = new TitledBorder(null, "Trace", TitledBorder.LEADING, TitledBorder.TOP, null, null);
		tbTrace.setTitleFont(tbTrace.getTitleFont().deriveFont(Font.BOLD));
		pTrace.setBorder(tbTrace);
		frmMptTool.getContentPane().add(pTrace, BorderLayout.CENTER);
		pTrace.setLayout(new BorderLayout(0, 5));
		
		JScrollPane scpTrace = new JScrollPane();
		scpTrace.setFont(new Font("Arial", Font.PLAIN, 12));
		pTrace.add(scpTrace, BorderLayout.CENTER);
		
		m_txtTrace = new JTextArea();
		m_txtTrace.setBackground(Color.LIGHT_GRAY);
		m_txtTrace.setFont(new Font("Consolas", Font.PLAIN, 10));
		scpTrace.setViewportView(m_txtTrace);
		m_txtTrace.setEditable(false);
		
		JPanel pFile = new JPanel();
		pFile.setPreferredSize(new Dimension(10, 30));
		pFile.setFont(new Font("Arial", Font.PLAIN, 12));
		pTrace.add(pFile, BorderLayout.NORTH);
		pFile.setLayout(new BoxLayout(pFile, BoxLayout.X_AXIS));
		
		m_btnStatus = new JButton("Status");
		m_btnStatus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String sCommand;
				// Asks the device for its current trace state; the reply comes back through the
				// command reader thread into whichever area m_bStartLogger selects.
				if (!m_szPlatform.equals("VxWorks")) {
					sCommand = "/root/mpt -S\r";
				}
				else {
					sCommand = "call_trace_status()\r";
				}
				try {
					m_osTerminal.write(sCommand.getBytes());
				} catch (IOException e1) {
					e1.printStackTrace();
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(frmMptTool, "command error ! [2]\r\n" + e1.getMessage(),
									frmMptTool.getTitle(), JOptionPane.ERROR_MESSAGE);
						}
					});
					t.start();
				}
			}
		});
		m_btnStatus.setPreferredSize(new Dimension(100, 23));
		m_btnStatus.setFont(new Font("Arial", Font.BOLD, 12));
		m_btnStatus.setEnabled(false);
		pFile.add(m_btnStatus);
		
		JLabel lblBlank = new JLabel("");
		lblBlank.setPreferredSize(new Dimension(700, 0));
		lblBlank.setFont(new Font("Arial", Font.PLAIN, 10));
		pFile.add(lblBlank);

		m_lblSizeTitle = new JLabel("File Size : ");
		m_lblSizeTitle.setVisible(false);
		m_lblSizeTitle.setHorizontalAlignment(SwingConstants.TRAILING);
		m_lblSizeTitle.setPreferredSize(new Dimension(100, 0));
		m_lblSizeTitle.setFont(new Font("Arial", Font.PLAIN, 10));
		pFile.add(m_lblSizeTitle);
		
		m_lblSizeBytes = new JLabel("0");
		m_lblSizeBytes.setVisible(false);
		m_lblSizeBytes.setPreferredSize(new Dimension(100, 0));
		m_lblSizeBytes.setFont(new Font("Arial", Font.PLAIN, 10));
		pFile.add(m_lblSizeBytes);

		m_chkFile = new JCheckBox("Write File");
		m_chkFile.setRequestFocusEnabled(false);
		pFile.add(m_chkFile);
		m_chkFile.setToolTipText("To /mpt.log");
		m_chkFile.setFont(new Font("Arial", Font.BOLD, 12));
		m_chkFile.setHorizontalAlignment(SwingConstants.TRAILING);
		m_chkFile.setHorizontalTextPosition(SwingConstants.LEADING);
		m_chkFile.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				try {
					if (((JCheckBox)e.getSource()).isSelected()) {
						// show file dialog
						FileDialog fdlg = new FileDialog(frmMptTool, "Save As", FileDialog.SAVE);
						fdlg.setVisible(true);
						String szFileName = fdlg.getFile();
						if (szFileName == null || szFileName.equals("")) {
							m_chkFile.setSelected(false);
							return;
						}
						m_file = new File(fdlg.getDirectory(), szFileName);
						// FileOutputStream without append truncates an existing file, so the size
						// label starts from the new, normally zero, length.
						m_fosTrace = new FileOutputStream(m_file);
						m_lblSizeTitle.setText(szFileName + " : ");
						m_lblSizeBytes.setText(String.valueOf(m_file.length()));
						m_lblSizeTitle.setVisible(true);
						m_lblSizeBytes.setVisible(true);
					}
					else {						
						// Unchecking flushes and closes the stream and clears both fields; the
						// reader code's null check then stops further writes.
						if (m_fosTrace != null) {
							m_fosTrace.flush();
							m_fosTrace.close();
							m_fosTrace = null;
							m_file = null;
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					// Unticking here reruns this listener, which closes any stream that was
					// already opened.
					m_chkFile.setSelected(false);
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(frmMptTool, "file error ! [1]\r\n" + e1.getMessage(),
									frmMptTool.getTitle(), JOptionPane.ERROR_MESSAGE);
						}
					});
					t.start();
				}
			}
		});
		
	    // Queued while the constructor runs on the event thread, so it runs after main makes the
	    // frame visible. Focus goes to the password field when an ID was given, otherwise to the
	    // ID field when an IP address was given.
	    EventQueue.invokeLater(new Runnable() {
	        public void run() {
	        	if (!m_txtID.getText().equals("")) {
	        		m_txtPW.grabFocus();
	        		m_txtPW.requestFocusInWindow();
	        	}
	        	else if (!m_fmtIPAddr.getText().equals("")) {
	        		m_txtID.grabFocus();
	        		m_txtID.requestFocusInWindow();
	        	}
	        }
	    });
	}
		
	/**
	 * Opens the command connection on port 23, starts its reader thread and returns at once, so
	 * login runs on that thread. On failure it shows a dialog and calls disconnectCommander,
	 * leaving m_sTerminal null for the Connect handler to see.
	 */
	private void connectCommander() {
		if (m_sTerminal != null) return;//already connected
		try {
			m_sTerminal = new Socket(m_fmtIPAddr.getText(), 23);
			
			m_isTerminal = new BufferedInputStream(m_sTerminal.getInputStream());
			m_osTerminal = m_sTerminal.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(frmMptTool, "Can't Connect ! [1]\r\n" + e.getMessage(),
							frmMptTool.getTitle(), JOptionPane.ERROR_MESSAGE);
				}
			});
			t.start();
			disconnectCommander();
			return;
		}
		// The thread has two phases: the first loop drives login until it reaches a result, and
		// the second forwards all later output. Both poll available() and read only that many
		// bytes, so reads do not block and each pass rechecks the interrupt flag. NUL bytes are
		// shown as spaces.
		m_tisTerminal = new Thread(new Runnable() {
			@Override
			public void run() {
				// negotiaton
				try {
					negotiation(m_isTerminal, m_osTerminal);
				} catch (IOException e1) {
					e1.printStackTrace();
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(frmMptTool, "negotiation error ! [1]\r\n" + e1.getMessage(),
									frmMptTool.getTitle(), JOptionPane.ERROR_MESSAGE);
						}
					});
					t.start();
					return;
				}
				// read and save terminal reply until login
				while (Thread.currentThread().isInterrupted() == false) {
					try {
						int nBytes = m_isTerminal.available();
						if (nBytes <= 0) continue;
						byte[] arData = new byte[nBytes];
						m_isTerminal.read(arData, 0, arData.length);
						String sData = new String(arData).replace('\000', ' ');
						// Text-area updates go to the event thread. Each queued runnable captures
						// its own sData, so the chunks are appended in arrival order.
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								String sContents = m_txtTerminal.getText() + sData;
								m_txtTerminal.setText(sContents);
								m_txtTerminal.setCaretPosition(sContents.length());
							}
						});
						// process login
						String sReturn = login(sData);
						// login success
						if (sReturn.equals("LOGIN_SUCC")) {
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									// Success is the only place that relabels the button and
									// enables Set and Status, so both stay disabled until a shell
									// or prompt has been seen.
									m_txtTerminal.setBackground(Color.WHITE);
									m_txtTrace.setBackground(Color.WHITE);
									m_btnLink.setText("Disconnect");
							        m_btnSet.setEnabled(true);
							        m_btnStatus.setEnabled(true);
								}
							});
					        break;
						}
						// login fail
						else if (sReturn.equals("LOGIN_FAIL")) {
							// Failure closes the connection from this reader thread and clears
							// trace routing; the button still reads Connect, because it changes
							// only on success.
							disconnectCommander();
							if (!m_szPlatform.equals("VxWorks")) {
								disconnectLogger();
							}
							else {
								m_bStartLogger = false;
							}
							Thread t = new Thread(new Runnable() {
								@Override
								public void run() {
									JOptionPane.showMessageDialog(frmMptTool, "login fail ! [1]", frmMptTool.getTitle(),
											JOptionPane.ERROR_MESSAGE);
								}
							});
							t.start();
							return;
						}
						// need more input
						else if (!sReturn.equals("")) {
							// A prompt answer (ID, password or menu choice) goes straight back on
							// the socket; an empty result means nothing was recognised, so the
							// loop waits for more data.
							m_osTerminal.write(sReturn.getBytes());
						}
					} catch (IOException e) {
						e.printStackTrace();
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(frmMptTool, "login error ! [1]\r\n" + e.getMessage(),
										frmMptTool.getTitle(), JOptionPane.ERROR_MESSAGE);
							}
						});
						t.start();
						break;
					}
				}
				// read and save terminal reply if login success
				while (Thread.currentThread().isInterrupted() == false) {
					try {
						int nBytes = m_isTerminal.available();
						if (nBytes <= 0) continue;
						byte[] arData = new byte[nBytes];
						m_isTerminal.read(arData, 0, arData.length);
						String sData = new String(arData).replace('\000', ' ');
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								// The destination is chosen when the chunk is displayed: the
								// terminal area normally, or the trace area and file when
								// m_bStartLogger is set for the VxWorks platform.
								if (m_bStartLogger == false) {
									String sContents = m_txtTerminal.getText() + sData;
									m_txtTerminal.setText(sContents);
									m_txtTerminal.setCaretPosition(sContents.length());
								}
								else {
									// log display and file write
									String sContents = m_txtTrace.getText() + sData;
									// Example: if the joined text splits into 1003 lines, indexes
									// 3 to 1002 are kept, each with its newline restored. split
									// drops trailing empty strings, so a final newline is added
									// back rather than lost.
									String[] sLine = sContents.split("\n");
									if (sLine.length > MAX_LOG_LINE) {
										sContents = "";
										for (int i = sLine.length - MAX_LOG_LINE; i < sLine.length; i++) {
											sContents = sContents + sLine[i] + "\n";
										}
									}
									m_txtTrace.setText(sContents);
									m_txtTrace.setCaretPosition(sContents.length());
									try {
										if (m_chkFile.isSelected() && m_fosTrace != null) {
											// Raw bytes, not sData, are written, so NUL bytes
											// reach the file unchanged.
											m_fosTrace.write(arData);
											m_fosTrace.flush();
											m_lblSizeBytes.setText(String.valueOf(m_file.length()));
										}
									} catch (IOException e) {
										e.printStackTrace();
										m_chkFile.setSelected(false);// writes no more to the file
										Thread t = new Thread(new Runnable() {
											@Override
											public void run() {
												JOptionPane.showMessageDialog(frmMptTool, "io error ! [1]\r\n" + e.getMessage(),
														frmMptTool.getTitle(), JOptionPane.ERROR_MESSAGE);
											}
										});
										t.start();
									}
								}
							}
						});
					} catch (IOException e) {
						// disconnectCommander interrupts before closing, so an exception caused by
						// that close is recognised here and ends the loop without a dialog.
						if (Thread.currentThread().isInterrupted()) break;// closed by disconnect
						e.printStackTrace();
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(frmMptTool, "io error ! [1]\r\n" + e.getMessage(),
										frmMptTool.getTitle(), JOptionPane.ERROR_MESSAGE);
							}
						});
						t.start();
						break;
					}
				}
			}
		});
		m_tisTerminal.start();
	}
	
	/**
	 * Interrupts the reader first so its loop stops and its catch block sees the flag, then closes
	 * the socket. The field is set to null so the next connect opens a fresh socket.
	 */
	private void disconnectCommander() {
		try {
			if (m_tisTerminal != null) {
				m_tisTerminal.interrupt();
			}
			if (m_sTerminal != null) {
				m_sTerminal.close();
				m_sTerminal = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the trace connection on port 5030, used on non-VxWorks platforms, following the same
	 * pattern as connectCommander but with no login step. After option negotiation every chunk
	 * goes to the trace area and, when enabled, to the file.
	 */
	private void connectLogger() {
		try {
			if (m_sTrace != null) return;//already connected
			m_sTrace = new Socket(m_fmtIPAddr.getText(), 5030);
			m_isTrace = new BufferedInputStream(m_sTrace.getInputStream());
			m_osTrace = m_sTrace.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(frmMptTool, "Can't Connect ! [2]\r\n" + e.getMessage(),
							frmMptTool.getTitle(), JOptionPane.ERROR_MESSAGE);
				}
			});
			t.start();
			disconnectLogger();
			return;
		}
		m_tisTrace = new Thread(new Runnable() {
			@Override
			public void run() {
				// negotiaton
				try {
					negotiation(m_isTrace, m_osTrace);
				} catch (IOException e1) {
					e1.printStackTrace();
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(frmMptTool, "negotiation error ! [2]\r\n" + e1.getMessage(),
									frmMptTool.getTitle(), JOptionPane.ERROR_MESSAGE);
						}
					});
					t.start();
					return;
				}
				// start loggging
				while (Thread.currentThread().isInterrupted() == false) {
					try {
						int nBytes = m_isTrace.available();
						if (nBytes <= 0) continue;
						byte[] arData = new byte[nBytes];
						m_isTrace.read(arData, 0, arData.length);
						String sData = new String(arData).replace('\000', ' ');
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								// log display and file
								String sContents = m_txtTrace.getText() + sData;
								String[] sLine = sContents.split("\n");
								if (sLine.length > MAX_LOG_LINE) {
									sContents = "";
									for (int i = sLine.length - MAX_LOG_LINE; i < sLine.length; i++) {
										sContents = sContents + sLine[i] + "\n";
									}
								}
								m_txtTrace.setText(sContents);
								m_txtTrace.setCaretPosition(sContents.length());
								try {
									if (m_chkFile.isSelected() && m_fosTrace != null) {
										m_fosTrace.write(arData);
										m_fosTrace.flush();
										m_lblSizeBytes.setText(String.valueOf(m_file.length()));
									}
								} catch (IOException e) {
									e.printStackTrace();
									m_chkFile.setSelected(false);// writes no more to the file
									Thread t = new Thread(new Runnable() {
										@Override
										public void run() {
											JOptionPane.showMessageDialog(frmMptTool, "io error ! [2]\r\n" + e.getMessage(),
													frmMptTool.getTitle(), JOptionPane.ERROR_MESSAGE);
										}
									});
									t.start();
								}
							}
						});
					} catch (IOException e) {
						// An exception after disconnectLogger's interrupt is a deliberate close,
						// so the loop ends quietly.
						if (Thread.currentThread().isInterrupted()) break;// closed by disconnect
						e.printStackTrace();
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(frmMptTool, "io error ! [2]\r\n" + e.getMessage(),
										frmMptTool.getTitle(), JOptionPane.ERROR_MESSAGE);
							}
						});
						t.start();
						break;
					}
				}
			}
		});
		m_tisTrace.start();
	}
	
	/**
	 * Same shutdown order as disconnectCommander, applied to the trace thread and socket.
	 */
	private void disconnectLogger() {
		try {
			if (m_tisTrace != null) {
				m_tisTrace.interrupt();
			}
			if (m_sTrace != null) {
				m_sTrace.close();
				m_sTrace = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Telnet command bytes as signed Java bytes: IAC is 255, DONT 254, DO 253, WONT 252 and WILL
	 * 251.
	 */
	static final byte IAC = -1;
	static final byte DONT = -2;
	static final byte DO = -3;
	static final byte WONT = -4;
	static final byte WILL = -5;
	
	/**
	 * Consumes leading Telnet option commands in 3-byte groups. Each DO request is answered with
	 * WONT for the same option, so every option is refused; WILL, WONT and DONT are read and
	 * dropped. For example, bytes FF FD 18 get the reply FF FC 18. End of stream throws, and the
	 * reader thread reports that as a negotiation error.
	 */
	private void negotiation(BufferedInputStream in, OutputStream out) throws IOException {
		int nRead = -1;
		byte[] buff = new byte[3];
		while(true) {
			in.mark(buff.length);
			nRead = in.read(buff);
			if (nRead != -1) {
				if (buff[0] == IAC) {
					if (buff[1] == DO) {
						// Reusing the buffer keeps IAC and the option byte, so the reply is IAC
						// WONT option.
						buff[1] = WONT;
						out.write(buff);
					}
					continue;
				}
				else {
					// mark and reset push back the first group that does not start with IAC, so
					// the caller's loop reads it as ordinary data.
					in.reset();
					return;
				}
			}
			else {
				throw new IOException("Disconnect");
			}
		}
	}
	
	/**
	 * Prompt fragments are matched with indexOf against each received chunk; only the tail of each
	 * prompt is used, e.g. "word:" for a password prompt.
	 */
	final static String ID = "login:";
	final static String PW = "word:";
	final static String MENU = "number :";
	final static String BASH = "bash-";
	final static String INCORRECT = "Login incorrect";
	final static String PROMPT = "->";
	
	/**
	 * Maps one chunk to an action: LOGIN_FAIL, LOGIN_SUCC, a reply line to send, or "" when
	 * nothing matches. The check order sets priority: "Login incorrect\r\nlogin:" returns
	 * LOGIN_FAIL rather than resending the ID, and a shell or "->" prompt counts as success before
	 * any menu or prompt text in the same chunk.
	 */
	private String login(String sIn) throws IOException {
		String sOut = "";
		if (sIn.indexOf(INCORRECT) >= 0) {
			sOut = "LOGIN_FAIL";// login fail
		}
		else if (sIn.indexOf(BASH) >= 0) {
			sOut = "LOGIN_SUCC";// login success
		}
		else if (sIn.indexOf(PROMPT) >= 0) {
			sOut = "LOGIN_SUCC";// login success
		}
		else if (sIn.indexOf(MENU) >= 0) {
			// The menu is always answered with choice 1.
			sOut = "1" + "\r";// need more input
		}
		else if (sIn.indexOf(PW) >= 0) {
			// The password field is read at this moment, so edits made after Connect was pressed
			// are still used.
			sOut = new String(m_txtPW.getPassword()) + "\r";// need more input
		}
		else if (sIn.indexOf(ID) >= 0) {
			sOut = m_txtID.getText() + "\r";// need more input
		}
		return sOut;
	}
	
	/**
	 * Arguments are positional: IP address, platform, ID, password. Missing ones become empty
	 * strings, so an empty platform takes the non-VxWorks path and the matching fields start
	 * blank.
	 */
	private static void setArgs(String[] args) {
		m_szIPAddr = "";
		m_szPlatform = "";
		m_szID = "";
		m_szPW = "";
		if (args.length >= 1) {
			m_szIPAddr = args[0];
		}
		if (args.length >= 2) {
			m_szPlatform = args[1];
		}
		if (args.length >= 3) {
			m_szID = args[2];
		}
		if (args.length >= 4) {
			m_szPW = args[3];
		}
	}

}

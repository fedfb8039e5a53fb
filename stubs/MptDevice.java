/*
 * MptDevice: a plain stand-in for the telephony device that MptTool traces, not the device's own software.
 * It logs in over telnet on port 23, keeps the trace settings that the trace commands set
 * (/root/mpt on Linux, call_trace_*() on VxWorks) and, while the duration runs, sends a trace line
 * for each traced task each second: on Linux through port 5030, on VxWorks on the telnet connection.
 * It listens on this machine's loopback address and prints each line it receives.
 * Start it as root (ports 23 and 5030): java stubs/MptDevice.java <Linux|VxWorks> <ID> <password>
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MptDevice {

	// IAC DO TERMINAL-TYPE, IAC WILL ECHO
	static final String OPTIONS = "\377\375\030\377\373\001";
	static final int IAC = 0xFF;
	static final int WILL = 0xFB;
	static final String OK = "value = 0 = 0x0\r\n";

	private static boolean m_bLinux;
	private static String m_szID;
	private static String m_szPW;
	// trace settings of the device: traced task (or ALL) and its level, and when the duration ends
	private static final Map<String, Integer> m_mapLevel = new LinkedHashMap<String, Integer>();
	private static long m_lUntil = 0;

	private Socket m_socket;
	private InputStream m_is;
	private OutputStream m_os;
	private boolean m_bShell = false;

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: java stubs/MptDevice.java <Linux|VxWorks> <ID> <password>");
			System.exit(2);
		}
		m_bLinux = !args[0].equals("VxWorks");
		m_szID = args[1];
		m_szPW = args[2];
		if (m_bLinux) {
			listen(5030);
		}
		listen(23);
		System.out.println((m_bLinux ? "Linux" : "VxWorks") + " device ready");
	}

	private static void listen(int nPort) throws IOException {
		ServerSocket server = new ServerSocket(nPort, 50, InetAddress.getLoopbackAddress());
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						MptDevice session = new MptDevice(server.accept());
						new Thread(new Runnable() {
							public void run() {
								session.serve(nPort);
							}
						}).start();
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}).start();
	}

	private MptDevice(Socket socket) throws IOException {
		m_socket = socket;
		m_socket.setSoTimeout(1000);// the pace of the trace lines
		m_is = socket.getInputStream();
		m_os = socket.getOutputStream();
	}

	private void serve(int nPort) {
		System.out.println(nPort + ": connected");
		try {
			if (nPort == 23) {
				telnet();
			}
			else {
				// trace stream: the settings, then the trace lines until the client closes
				send(settings() + "\r\n");
				while (true) {
					try {
						if (m_is.read() < 0) break;
					} catch (SocketTimeoutException e) {
						send(traceLines());
					}
				}
			}
		} catch (IOException e) {
		}
		try {
			m_socket.close();
		} catch (IOException e) {
		}
		System.out.println(nPort + ": closed");
	}

	private void telnet() throws IOException {
		send(OPTIONS);
		while (true) {
			send("login: ");
			String szID = readLine(true);
			send("Password: ");
			String szPW = readLine(false);
			if (szID.equals(m_szID) && szPW.equals(m_szPW)) break;
			send("Login incorrect\r\n");
		}
		if (m_bLinux) {
			String szChoice;
			do {
				send("1. Shell\r\n2. Exit\r\nSelect number : ");
				szChoice = readLine(true);
				if (szChoice.equals("2")) return;
			} while (!szChoice.equals("1"));
		}
		m_bShell = true;
		while (true) {
			send(m_bLinux ? "bash-5.1# " : "-> ");
			String szLine = readLine(true).trim();
			if (szLine.equals("")) continue;
			try {
				send(m_bLinux ? mpt(szLine) : vxworks(szLine));
			} catch (RuntimeException e) {
				send("bad arguments: " + szLine + "\r\n");
			}
		}
	}

	// a line ended by \r; the client's telnet option replies are dropped
	private String readLine(boolean bEcho) throws IOException {
		StringBuilder sbLine = new StringBuilder();
		while (true) {
			int nByte;
			try {
				nByte = m_is.read();
			} catch (SocketTimeoutException e) {
				if (m_bShell && !m_bLinux) {
					send(traceLines());
				}
				continue;
			}
			if (nByte < 0) throw new IOException("Disconnect");
			if (nByte == IAC) {
				if (m_is.read() >= WILL) m_is.read();
				continue;
			}
			if (nByte == '\r') break;
			if (nByte == '\n' || nByte == 0) continue;
			sbLine.append((char)nByte);
			if (bEcho) m_os.write(nByte);
		}
		send("\r\n");
		System.out.println("23> " + (bEcho ? sbLine : "(password)"));
		return sbLine.toString();
	}

	private static String mpt(String szLine) {
		String[] arWord = szLine.split("\\s+");
		if (!arWord[0].equals("/root/mpt")) {
			return "bash: " + arWord[0] + ": command not found\r\n";
		}
		for (int i = 1; i < arWord.length; i++) {
			if (arWord[i].equals("-S")) {
				return settings() + "\r\n";
			}
			else if (arWord[i].startsWith("-H")) {
				setHours(Integer.parseInt(arWord[i].substring(2)));
			}
			else {
				setLevel(arWord[i], Integer.parseInt(arWord[++i]));
			}
		}
		return "";
	}

	private static String vxworks(String szLine) {
		Matcher m = Pattern.compile("(\\w+)\\((.*)\\)").matcher(szLine);
		if (!m.matches()) return "undefined symbol: " + szLine + "\r\n";
		String[] arArg = m.group(2).replace("\"", "").split("\\s*,\\s*");
		switch (m.group(1)) {
		case "call_trace_onoff":
			setLevel(arArg[0], Integer.parseInt(arArg[1]));
			return OK;
		case "call_trace_all_on":
			setLevel("ALL", 1);
			return OK;
		case "call_trace_all_off":
			setLevel("ALL", 0);
			return OK;
		case "call_trace_timer":
			setHours(Integer.parseInt(arArg[0]));
			return OK;
		case "call_trace_status":
			return settings() + "\r\n" + OK;
		default:
			return "undefined symbol: " + m.group(1) + "\r\n";
		}
	}

	// ALL stands for every task; a task of its own ends ALL
	private static synchronized void setLevel(String szTask, int nLevel) {
		if (szTask.equals("ALL")) {
			m_mapLevel.clear();
		}
		else {
			m_mapLevel.remove("ALL");
		}
		m_mapLevel.remove(szTask);
		if (nLevel > 0) {
			m_mapLevel.put(szTask, nLevel);
		}
	}

	private static synchronized void setHours(int nHours) {
		m_lUntil = System.currentTimeMillis() + nHours * 3600000L;
	}

	private static synchronized String settings() {
		long lLeft = Math.max(0, m_lUntil - System.currentTimeMillis()) / 1000;
		String szTasks = m_mapLevel.isEmpty() ? " none" : "";
		for (Map.Entry<String, Integer> e : m_mapLevel.entrySet()) {
			szTasks += " " + e.getKey() + " " + e.getValue();
		}
		return String.format("traced:%s, time left %02d:%02d:%02d", szTasks, lLeft / 3600, lLeft / 60 % 60, lLeft % 60);
	}

	private static synchronized String traceLines() {
		String szLines = "";
		if (System.currentTimeMillis() < m_lUntil) {
			for (Map.Entry<String, Integer> e : m_mapLevel.entrySet()) {
				szLines += LocalTime.now().withNano(0) + " " + e.getKey() + " level " + e.getValue() + "\r\n";
			}
		}
		return szLines;
	}

	private void send(String szText) throws IOException {
		m_os.write(szText.getBytes(StandardCharsets.ISO_8859_1));
		m_os.flush();
	}
}

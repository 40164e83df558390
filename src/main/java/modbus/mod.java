package modbus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Modbus TCP client for the bridge. Holding registers are read with function 3; configuration and
 * BACnet objects go through the bridge's own function 65 on unit 255, as decimal or plain text.
 */
public class mod {

	/** Function 65 operations. */
	static final int OBJ_READ_X = 0, OBJ_READ = 1, OBJ_WRITE = 2, CFG_READ = 3, CFG_WRITE = 4;

	/** Register of entry i in a table that starts at reg. */
	public static int RegIdx (int i, int reg) {
		return reg + i;
	}

	/** Exception codes of a reply. An IOException's message names one of these. */
	public enum err {
		ILLEGAL_FUNCTION (1),
		ILLEGAL_DATA_ADDRESS (2),
		ILLEGAL_DATA_VALUE (3),
		ILLEGAL_OBJECT_INSTANCE (16),	// the bridge's own code: no such object
		UNKNOWN (-1);					// any other code or a link failure

		private final int code;
		err (int code) { this.code = code; }

		public static err getObj (String name) {
			for (err e : values ()) {
				if (e.name ().equals (name)) return e;
			}
			return UNKNOWN;
		}
	}

	public static class device {
		private volatile Socket sock;
		private DataInputStream in;
		private DataOutputStream out;
		private int trans_id;

		/** Opens the link. On failure IsConnected () stays false. */
		public synchronized void Connect (String host, int port, int timeout) {
			Disconnect ();
			try {
				Socket s = new Socket ();
				s.connect (new InetSocketAddress (host, port), timeout * 1000);
				s.setSoTimeout (timeout * 1000);
				in = new DataInputStream (s.getInputStream ());
				out = new DataOutputStream (s.getOutputStream ());
				sock = s;
			} catch (IOException e) {
			}
		}

		public boolean IsConnected () {
			return sock != null;
		}

		public void Disconnect () {
			Socket s = sock;
			sock = null;
			if (s != null) try { s.close (); } catch (IOException e) {}
		}

		public int ReadReg16 (int unit, int reg) throws IOException {
			byte[] rsp = Exchange (unit, ByteBuffer.allocate (5).put ((byte) 3).putShort ((short) reg).putShort ((short) 1).array ());
			if (rsp.length != 4) throw new IOException ("Bad reply");
			return ((rsp[2] & 0xff) << 8) | (rsp[3] & 0xff);
		}

		public int ReadCfgInt (int n) throws IOException {
			return ToInt (ReadCfgStr (n));
		}

		public String ReadCfgStr (int n) throws IOException {
			return Call (CFG_READ, n, 0, "");
		}

		public void WriteCfg (int n, int val) throws IOException {
			Call (CFG_WRITE, n, 0, Integer.toString (val));
		}

		/** Property prop of the object at list position index. */
		public int ReadObjIntX (int index, int prop) throws IOException {
			return ToInt (ReadObjStrX (index, prop));
		}

		public String ReadObjStrX (int index, int prop) throws IOException {
			return Call (OBJ_READ_X, index, prop, "");
		}

		/** Property prop of the object with this instance. */
		public String ReadObjStr (int instance, int prop) throws IOException {
			return Call (OBJ_READ, instance, prop, "");
		}

		public void WriteObj (int instance, int prop, String val) throws IOException {
			Call (OBJ_WRITE, instance, prop, val);
		}

		// Request: 65, op, id (4 bytes), prop (2 bytes), n, n ASCII bytes. Reply: 65, n, n ASCII bytes.
		private String Call (int op, int id, int prop, String val) throws IOException {
			byte[] v = val.getBytes (StandardCharsets.US_ASCII);
			ByteBuffer req = ByteBuffer.allocate (9 + v.length);
			req.put ((byte) 65).put ((byte) op).putInt (id).putShort ((short) prop).put ((byte) v.length).put (v);
			byte[] rsp = Exchange (255, req.array ());
			return new String (rsp, 2, rsp.length - 2, StandardCharsets.US_ASCII);
		}

		private static int ToInt (String s) throws IOException {
			try {
				return Integer.parseInt (s.trim ());
			} catch (NumberFormatException e) {
				throw new IOException ("Bad number: " + s);
			}
		}

		// Sends one request and returns the reply's PDU, which starts with the function and a byte
		// count. The Swing thread and the reconnect task share one device.
		private synchronized byte[] Exchange (int unit, byte[] pdu) throws IOException {
			if (sock == null) throw new IOException ("Not connected");
			byte[] rsp;
			try {
				trans_id = (trans_id + 1) & 0xffff;
				out.writeShort (trans_id);
				out.writeShort (0);
				out.writeShort (pdu.length + 1);
				out.writeByte (unit);
				out.write (pdu);
				out.flush ();
				int tid = in.readUnsignedShort ();
				in.readUnsignedShort ();
				int len = in.readUnsignedShort ();
				in.readUnsignedByte ();
				rsp = new byte[len - 1];
				in.readFully (rsp);
				if (tid != trans_id || rsp.length < 2) throw new IOException ("Bad reply");
			} catch (IOException e) {
				throw new IOException ("Link error: " + e);
			}
			if (rsp[0] == (byte) (pdu[0] | 0x80)) {
				for (err e : err.values ()) {
					if (e.code == (rsp[1] & 0xff)) throw new IOException (e.name ());
				}
				throw new IOException ("Exception code " + (rsp[1] & 0xff));
			}
			if (rsp[0] != pdu[0] || rsp.length != 2 + (rsp[1] & 0xff)) throw new IOException ("Bad reply");
			return rsp;
		}
	}
}

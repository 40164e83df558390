// Stand-in for the building-automation bridge, a device these machines lack. It serves the
// applet's Modbus TCP protocol from a small data file, which it reads again when the file changes.
// Run: java stubs/Bridge.java stubs/bridge.txt [port]
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Bridge {
	static File file;
	static long stamp;
	static List<String[]> objs, units;	// {instance, type, name, description, present value}, {address, status}
	static int sel_unit;

	// Exception codes: 1 illegal function, 2 illegal data address, 3 illegal data value, 16 no such object.
	static class Refused extends RuntimeException {
		final int code;
		Refused (int code) { this.code = code; }
	}

	public static void main (String[] args) throws IOException {
		file = new File (args[0]);
		ServerSocket ss = new ServerSocket (args.length > 1 ? Integer.parseInt (args[1]) : 502);
		System.out.println ("listening on " + ss.getLocalPort ());
		while (true) {
			Socket s = ss.accept ();
			new Thread (() -> Serve (s)).start ();
		}
	}

	static void Serve (Socket s) {
		System.out.println ("connected " + s.getRemoteSocketAddress ());
		try (s) {
			DataInputStream in = new DataInputStream (s.getInputStream ());
			DataOutputStream out = new DataOutputStream (s.getOutputStream ());
			while (true) {
				int tid = in.readUnsignedShort (), proto = in.readUnsignedShort (), len = in.readUnsignedShort ();
				int unit = in.readUnsignedByte ();
				byte[] pdu = new byte[len - 1];
				in.readFully (pdu);
				byte[] rsp = Answer (ByteBuffer.wrap (pdu));
				out.writeShort (tid);
				out.writeShort (proto);
				out.writeShort (rsp.length + 1);
				out.writeByte (unit);
				out.write (rsp);
				out.flush ();
			}
		} catch (IOException e) {
		}
		System.out.println ("closed " + s.getRemoteSocketAddress ());
	}

	static synchronized byte[] Answer (ByteBuffer req) throws IOException {
		int fn = req.get () & 0xff;
		Load ();
		try {
			if (fn == 3) {
				int reg = req.getShort () & 0xffff, qty = req.getShort () & 0xffff;
				ByteBuffer b = ByteBuffer.allocate (2 + 2 * qty).put ((byte) 3).put ((byte) (2 * qty));
				for (int i = reg; i < reg + qty; i ++) {
					if (i < 401 || i >= 401 + units.size ()) throw new Refused (2);
					b.putShort ((short) Integer.parseInt (units.get (i - 401)[1]));
				}
				return b.array ();
			}
			if (fn != 65) throw new Refused (1);
			int op = req.get (), id = req.getInt (), prop = req.getShort () & 0xffff;
			byte[] v = new byte[req.get () & 0xff];
			req.get (v);
			String val = new String (v, StandardCharsets.US_ASCII).trim (), text;
			switch (op) {
			case 0:		// by list position
				if (prop == 0xff00) { text = "" + objs.size (); break; }
				if (id < 0 || id >= objs.size ()) throw new Refused (16);
				text = Prop (objs.get (id), prop);
				break;
			case 1:		// read by instance
				text = Prop (Find (id), prop);
				break;
			case 2:		// write by instance: only a numeric present value
				String[] o = Find (id);
				if (prop != 85) throw new Refused (2);
				try { Double.parseDouble (val); } catch (NumberFormatException e) { throw new Refused (3); }
				text = o[4] = val;
				break;
			case 3:		// read config
				if (id == 826) text = "" + units.size ();
				else if (id == 827) text = "" + sel_unit;
				else if (id == 830 && sel_unit < units.size ()) text = units.get (sel_unit)[0];
				else throw new Refused (2);
				break;
			case 4:		// write config: 827 selects a unit
				if (id != 827) throw new Refused (2);
				try { sel_unit = Integer.parseInt (val); } catch (NumberFormatException e) { throw new Refused (3); }
				if (sel_unit < 0 || sel_unit >= units.size ()) throw new Refused (3);
				text = val;
				break;
			default:
				throw new Refused (1);
			}
			byte[] t = text.getBytes (StandardCharsets.US_ASCII);
			return ByteBuffer.allocate (2 + t.length).put ((byte) 65).put ((byte) t.length).put (t).array ();
		} catch (Refused r) {
			return new byte[] { (byte) (fn | 0x80), (byte) r.code };
		}
	}

	static String[] Find (int instance) {
		for (String[] o : objs) {
			if (Integer.decode (o[0]) == instance) return o;
		}
		throw new Refused (16);
	}

	static String Prop (String[] o, int prop) {
		switch (prop) {
		case 28: return o[3];	// DESCRIPTION
		case 75: return o[0];	// OBJECT_IDENTIFIER
		case 77: return o[2];	// OBJECT_NAME
		case 79: return o[1];	// OBJECT_TYPE
		case 85: return o[4];	// PRESENT_VALUE
		default: throw new Refused (2);
		}
	}

	// Lines "object;instance;type;name;description;present value" and "unit;address;status".
	static void Load () throws IOException {
		if (file.lastModified () == stamp) return;
		stamp = file.lastModified ();
		objs = new ArrayList<> ();
		units = new ArrayList<> ();
		for (String line : Files.readAllLines (file.toPath ())) {
			String[] f = line.split (";");
			if (f[0].equals ("object")) objs.add (new String[] { f[1], f[2], f[3], f[4], f[5] });
			if (f[0].equals ("unit")) units.add (new String[] { f[1], f[2] });
		}
		System.out.println ("loaded " + objs.size () + " objects, " + units.size () + " units");
	}
}

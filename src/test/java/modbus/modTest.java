/*
 * Checks how mod.device reports failures by pointing it at a one-shot local server that answers
 * one request with a fixed PDU or hangs up. Fails maps the IOException's message back through
 * err.getObj: a known exception code gives its err, while an unknown code, a dropped link or a
 * malformed reply gives UNKNOWN.
 */
package modbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** How mod names a failure decides whether the applet's ProcessError keeps the link. */
class modTest {

	/** A device linked to a peer that answers one request with this PDU, or closes the link on null. */
	static mod.device Peer (byte[] pdu) throws IOException {
		// Port 0 picks a free port; the thread accepts one client and answers it once.
		ServerSocket ss = new ServerSocket (0);
		new Thread (() -> {
			try (ss; Socket s = ss.accept ()) {
				DataInputStream in = new DataInputStream (s.getInputStream ());
				int tid = in.readUnsignedShort ();
				in.readUnsignedShort ();
				in.readFully (new byte[in.readUnsignedShort ()]);
				if (pdu == null) return;
				DataOutputStream out = new DataOutputStream (s.getOutputStream ());
				out.writeShort (tid);
				out.writeShort (0);
				out.writeShort (pdu.length + 1);
				out.writeByte (255);
				out.write (pdu);
				// Keeps the socket open until the device disconnects, so the reply is read before
				// the peer closes.
				in.read ();
			} catch (IOException e) {
			}
		}).start ();
		mod.device d = new mod.device ();
		d.Connect ("localhost", ss.getLocalPort (), 3);
		return d;
	}

	static mod.err Fails (byte[] pdu) throws IOException {
		mod.device d = Peer (pdu);
		IOException e = assertThrows (IOException.class, () -> d.ReadObjStr (1, 85));
		d.Disconnect ();
		assertFalse (e.getMessage ().isEmpty (), "the red label shows it");
		return mod.err.getObj (e.getMessage ());
	}

	@Test void ExceptionCodesNameTheirErr () throws IOException {
		// 0xC1 is function 65 with the exception bit 0x80 set; code 4 has no err, so its message
		// reads Exception code 4.
		assertEquals (mod.err.ILLEGAL_OBJECT_INSTANCE, Fails (new byte[] { (byte) 0xC1, 16 }));
		assertEquals (mod.err.UNKNOWN, Fails (new byte[] { (byte) 0xC1, 4 }));
	}

	@Test void LinkFailuresAreUnknown () throws IOException {
		assertEquals (mod.err.UNKNOWN, Fails (null));
		// A function 3 reply to a function 65 request fails the check in Exchange.
		assertEquals (mod.err.UNKNOWN, Fails (new byte[] { 3, 2, 0, 0 }));
	}
}

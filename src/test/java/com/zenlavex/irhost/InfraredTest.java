/*
 * Saves infrared code files through InfraredHelper, reads them back as packet lists, and checks
 * how ParseCommand turns them into Infrared objects and command maps. Each test builds packets
 * with packet, air or tv, joins them with concat, writes them under a file name, and compares the
 * parsed results with the original arrays. One test checks that the AppleTvCode table holds whole
 * packets, one that a bad length field ends parsing, and one that TV toggle codes are flagged.
 */
package com.zenlavex.irhost;

import static com.zenlavex.irhost.TestSupport.UID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.Infrared;
import com.zenlavex.irhost.infrared.AppleTvCode;
import com.zenlavex.irhost.infrared.InfraredHelper;
import com.zenlavex.irhost.infrared.ParseCommand;
import com.zenlavex.irhost.util.StringUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Infrared code files as the app saves and parses them: packets back to back, each with its whole length
 * (little-endian) at offset 4.
 */
@RunWith(RobolectricTestRunner.class)
public class InfraredTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = TestSupport.app();
    }

    @Test
    public void airAndTvFilesAreSavedAndParsed() {
        // The expected commands match a leading 2 followed by power, mode, speed, direction and
        // temperature: air(1, 2, 26, 0, 1) gives 2 1 2 0 1 26, that is 2120126.
        byte[] air1 = air(1, 2, 26, 0, 1);
        byte[] air2 = air(0, 0, 29, 0, 1);
        new InfraredHelper().saveFile(app, "air.db", concat(air1, air2));
        List<byte[]> raw = InfraredHelper.getFileInfrared(app, "air.db");
        assertEquals(2, raw.size());
        assertArrayEquals(air1, raw.get(0));
        assertArrayEquals(air2, raw.get(1));

        List<Infrared> irs = ParseCommand.parseInfraredsByFile(app, device(5, "air.db"));
        assertEquals(2, irs.size());
        assertEquals("2120126", irs.get(0).getCommand());
        assertEquals("2000129", irs.get(1).getCommand());
        // The parsed Infrared keeps the raw packet and takes deviceIndex 7 and the UID from the
        // device that device() builds.
        assertArrayEquals(air2, irs.get(1).getIr());
        assertEquals(7, irs.get(1).getDeviceIndex());
        assertEquals(UID, irs.get(1).getUid());
        Map<String, byte[]> map = new HashMap<String, byte[]>();
        // saveInfraredToMap keys the raw packets by command, and getCommandByInfrared derives the
        // same key from a single packet.
        ParseCommand.saveInfraredToMap(app, 5, "air.db", map);
        assertEquals(2, map.size());
        assertArrayEquals(air1, map.get("2120126"));
        assertEquals("2120126", InfraredHelper.getCommandByInfrared(air1, 5));
    }

    @Test
    public void appleTvCodesAreWholePackets() {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (int key = 0; key <= 6; key++) {
            byte[] code = AppleTvCode.getCode("35000" + key);
            // The length field at offset 4 of each code must equal the array length, or splitting
            // the saved file would cut the packets apart.
            assertEquals("key " + key, code.length, StringUtil.byte2Int2(code, 4));
            file.write(code, 0, code.length);
        }
        // The table stops at key 6, so key 7 has no code.
        assertNull(AppleTvCode.getCode("350007"));
        new InfraredHelper().saveFile(app, "apple.db", file.toByteArray());
        List<byte[]> irs = InfraredHelper.getFileInfrared(app, "apple.db");
        assertEquals(7, irs.size());
        assertArrayEquals(AppleTvCode.getCode("350004"), irs.get(4));
    }

    @Test
    public void badPacketLengthEndsTheParse() {
        byte[] good = air(1, 1, 24, 2, 0);
        byte[] tooLong = air(1, 1, 25, 2, 0);
        // A length field of 200 (byte 5 stays 0) runs past the 52-byte file. The zero length set
        // below would never move the read position forward.
        tooLong[4] = (byte) 200;
        byte[] zero = air(1, 1, 26, 2, 0);
        zero[4] = 0;
        for (byte[] bad : new byte[][] {tooLong, zero}) {
            new InfraredHelper().saveFile(app, "bad.db", concat(good, bad));
            // Either bad length throws away the whole result: the raw list is empty and
            // parseInfraredsByFile gives null. saveInfraredToMap still keeps the good packet read
            // before it, under 2112024.
            assertTrue(InfraredHelper.getFileInfrared(app, "bad.db").isEmpty());
            assertNull(ParseCommand.parseInfraredsByFile(app, device(5, "bad.db")));
            Map<String, byte[]> map = new HashMap<String, byte[]>();
            ParseCommand.saveInfraredToMap(app, 5, "bad.db", map);
            assertEquals(1, map.size());
            assertArrayEquals(good, map.get("2112024"));
        }
    }

    @Test
    public void tvToggleCodesAreMarked() {
        byte[] on = tv(4, 0);
        byte[] onToggle = tv(4, 1);
        byte[] mute = tv(5, 0);
        // Key 99 is outside 0..63, so CommandUtil.tvKeynum2Command gives null and that packet
        // yields no Infrared: four packets give three results.
        new InfraredHelper().saveFile(app, "toggle.db", concat(on, onToggle, mute, tv(99, 0)));
        List<Infrared> irs = ParseCommand.parseInfraredsByFile(app, device(6, "toggle.db"));
        assertEquals(3, irs.size());
        int[] turnStatus = {0, 1, 0};
        for (int i = 0; i < 3; i++) {
            // Every TV code here has turn 1; turnStatus follows RESERVED0 and is 1 only for the
            // toggle packet.
            assertEquals(1, irs.get(i).getTurn());
            assertEquals(turnStatus[i], irs.get(i).getTurnStatus());
        }
        assertArrayEquals(onToggle, irs.get(1).getIr());
        Map<String, byte[]> map = new HashMap<String, byte[]>();
        ParseCommand.saveInfraredToMap(app, 6, "toggle.db", map);
        // The toggle packet shares command 311004 with on and does not replace it in the map, so
        // only two keys remain.
        assertEquals(2, map.size());
        assertArrayEquals(on, map.get("311004"));
        assertArrayEquals(mute, map.get("311005"));
    }

    private static Device device(int type, String filename) {
        // Fixed deviceIndex 7 and UID, so the tests can check that the parsed codes carry them
        // over.
        Device device = new Device();
        device.setDeviceType(type);
        device.setFilename(filename);
        device.setDeviceIndex(7);
        device.setUid(UID);
        return device;
    }

    /** An air-conditioner packet: power, mode, temperature, fan speed, fan direction at bytes 18-22. */
    private static byte[] air(int power, int mode, int temp, int speed, int dir) {
        byte[] p = packet(26);
        p[18] = (byte) power;
        p[19] = (byte) mode;
        p[20] = (byte) temp;
        p[21] = (byte) speed;
        p[22] = (byte) dir;
        return p;
    }

    /** A TV packet: key number (ITEM_INDEX) at 14, RESERVED0 (non-zero: toggle code) at 18. */
    private static byte[] tv(int key, int reserved0) {
        byte[] p = packet(24);
        p[12] = 3;
        p[14] = (byte) key;
        p[18] = (byte) reserved0;
        return p;
    }

    private static byte[] packet(int len) {
        // Writes len little-endian at offsets 4 and 5 and fills bytes 20 onward with 0x90 plus the
        // index. The payload bytes are then non-zero and depend on position, so a misplaced split
        // shows up in assertArrayEquals; air then overwrites bytes 20 to 22.
        byte[] p = new byte[len];
        p[4] = (byte) len;
        p[5] = (byte) (len >> 8);
        for (int i = 20; i < len; i++) {
            p[i] = (byte) (0x90 + i);
        }
        return p;
    }

    private static byte[] concat(byte[]... parts) {
        // Joins the packets back to back, in argument order, into one file body.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}

/*
 * Tests that ResolveOpcodes reads a Lua opcode table, turns BASE-relative entries into numbers,
 * and rewrites only the text between the generate markers of a protocol file. Each test runs on
 * new temporary files. ResolveOpcodes keeps its parsed lines in static state, so setUp clears it
 * before each test.
 */
package com.prirevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResolveOpcodesTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private File opcodes;
	private File proto;
	private static final String PROTO = "head\n-- generate start\nold\n-- generate end\ntail\n";

	@Before
	public void setUp() throws Exception {
		ResolveOpcodes.list.clear();
		opcodes = dir.newFile("opcodes.lua");
		proto = dir.newFile("Protocol.lua");
		Files.write(proto.toPath(), PROTO.getBytes("UTF-8"));
	}

	private void opcodes(String lines) throws Exception {
		// Every opcode file starts with a table setting BASE to 100, so "opCodes.BASE + 1"
		// resolves to 101.
		Files.write(opcodes.toPath(), ("opCodes = {\n\tBASE = 100,\n}\n" + lines).getBytes("UTF-8"));
	}

	private String proto() throws Exception {
		return new String(Files.readAllBytes(proto.toPath()), "UTF-8");
	}

	@Test
	public void mainRewritesGeneratedBlock() throws Exception {
		opcodes("opCodes.C2S_A = opCodes.BASE + 1\nopCodes.S2C_A = opCodes.BASE + 2,\n"
				+ "opCodes.C2S_B = 7\nopCodes.MB_X = opCodes.BASE + 3\n");
		ResolveOpcodes.main(new String[] { "-opcode", opcodes.getPath(), "-proto", proto.getPath() });
		// C2S_A becomes 101 plus a tab, S2C_A keeps its trailing comma after 102, literal 7 is
		// copied, and the MB_X line adds nothing.
		String expected = "head\n-- generate start\n\nProtocol.C2S_A = 101\t\nProtocol.S2C_A = 102\t,\n"
				+ "Protocol.C2S_B = 7\n\n-- generate end\ntail\n";
		assertEquals(expected, proto());
		// A run with an opcode file that does not exist must leave the rewritten protocol as it
		// was.
		ResolveOpcodes.main(new String[] { "-opcode", dir.getRoot() + "/wrong.lua", "-proto", proto.getPath() });
		assertEquals(expected, proto());
	}

	@Test
	public void errorsStopRunAndLeaveProtocol() throws Exception {
		// C2S_A and S2C_A both resolve to 101, so resolve must throw with the expected message
		// before writing.
		opcodes("opCodes.C2S_A = opCodes.BASE + 1\nopCodes.C2S_B = opCodes.BASE + 2\nopCodes.S2C_A = opCodes.BASE + 1\n");
		try {
			ResolveOpcodes.resolve(opcodes.getPath(), proto.getPath());
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("相同的协议号"));
		}
		assertEquals(PROTO, proto());
		// The static list is cleared again so the first run's lines do not carry into the second
		// run.
		ResolveOpcodes.list.clear();
		// An unknown base name throws NullPointerException, and the protocol file stays unchanged.
		opcodes("opCodes.C2S_C = opCodes.NOWHERE + 1\n");
		try {
			ResolveOpcodes.resolve(opcodes.getPath(), proto.getPath());
			fail();
		} catch (NullPointerException e) {
		}
		assertEquals(PROTO, proto());
	}

	@Test
	public void parseRules() throws Exception {
		// The trailing "-- 3" comment is ignored, so the value stored under "opCodes.X" is 12.
		ResolveOpcodes.cacheOpcodeNum("X = 12, -- 3");
		assertEquals(Integer.valueOf(12), ResolveOpcodes.opcodeNums.get("opCodes.X"));
		ResolveOpcodes.opcodeNums.put("opCodes.BASE_MSG_BEGIN", 500);
		// 500 + 1 gives "501" followed by a tab.
		assertEquals("501\t", ResolveOpcodes.plusNumchar("opCodes.BASE_MSG_BEGIN + 1"));
		assertEquals("C2S_A", ResolveOpcodes.getProtocoDes("C2S_A = 1"));
		assertEquals(42, new ResolveOpcodes().getDefaultNum("42, -- 7"));
	}
}

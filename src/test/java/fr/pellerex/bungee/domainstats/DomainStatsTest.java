package fr.pellerex.bungee.domainstats;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Drives the built jar through the stand-in proxy, as the README's start command does.
public class DomainStatsTest {

	/**
	 * JUnit makes a new folder for each test, so no stats carry over between tests, while the two
	 * runs inside saving share one folder.
	 */
	@TempDir
	Path plugins;

	String run(long wait, String... lines) throws Exception {
		Files.copy(Path.of("target/DomainStats.jar"), plugins.resolve("DomainStats.jar"), StandardCopyOption.REPLACE_EXISTING);
		Process proxy = new ProcessBuilder("java", "-cp", "target/test-classes" + File.pathSeparator + "target/dependency/*", "StandInProxy", plugins.toString())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		proxy.getOutputStream().write(String.join("\n", lines).concat("\n").getBytes());
		proxy.getOutputStream().flush();
		if(wait > 0) {
			// A wait ends in a kill, with no stop, once a count is in the file, so only the periodic save can have written it.
			for(long end = System.currentTimeMillis() + wait; System.currentTimeMillis() < end && !(Files.exists(plugins.resolve("DomainStats/stats.yml")) && stats().contains("#"));) Thread.sleep(100);
			proxy.destroyForcibly();
			proxy.waitFor();
			return "";
		}
		// Closing the input ends the proxy's read loop, so it disables the plug-ins and exits;
		// readAllBytes then returns everything it printed.
		proxy.getOutputStream().close();
		return new String(proxy.getInputStream().readAllBytes());
	}

	String stats() throws Exception {
		return Files.readString(plugins.resolve("DomainStats/stats.yml"));
	}

	@Test
	void start() throws Exception {
		run(0);
		assertEquals("players: []\n", stats());
	}

	@Test
	void counting() throws Exception {
		// Alice's second join, on b.org, is not counted, so b.org stays at 1, from Carol alone.
		assertEquals("a.net: 2\nb.org: 1\n", run(0, "join Alice a.net", "join Bob a.net", "join Carol b.org", "join Dave players", "join Alice b.org", "dstats get a.net", "dstats get b.org"));
	}

	@Test
	void saving() throws Exception {
		run(60000, "join Alice a.net");
		assertTrue(stats().contains("a#net: 1"));
		// A second run on the same folder loads the periodically saved count back.
		assertEquals("a.net: 1\n", run(0, "dstats get a.net"));
	}

	@Test
	void get() throws Exception {
		assertEquals("a.net: 1\nb.org: 0\n", run(0, "join Alice a.net", "dstats get a.net", "dstats get b.org"));
	}

	@Test
	void top() throws Exception {
		// h7 is the busiest; "dstats top 2" runs when seven hosts are counted, "dstats top 3" when ten are.
		String joins = "";
		for(int i = 1; i <= 10; i++) joins += (i == 8? "dstats top 2\n" : "") + "join P"+i+" h"+i+".net\n";
		String page1 = "DomainStats top (page 1):\n# h7.net: 2\n# h1.net: 1\n# h2.net: 1\n# h3.net: 1\n# h4.net: 1\n";
		// Pages hold five hosts: with seven counted, page 2 has only h5 and h6; with ten there are
		// two pages, and asking for page 3 prints page 1.
		assertEquals("Empty stats\nDomainStats top (page 2):\n# h5.net: 1\n# h6.net: 1\n" + page1
				+ "Please enter a number above or equal to 1\nPlease enter a number above or equal 1\n", run(0, "dstats top", "join Q h7.net", joins + "dstats top 3", "dstats top 0", "dstats top x"));
	}

	@Test
	void helpAndPermission() throws Exception {
		String help = "DomainStats:\n/dstats get <host>\n/dstats top [page]\nBy Tervalo\n";
		// A bare dstats, an unknown subcommand and get with no host each print the help, while
		// Bob's mock denies every permission.
		assertEquals(help + help + help + "You do not have permission\n", run(0, "dstats", "dstats foo", "dstats get", "chat Bob /dstats top"));
	}
}

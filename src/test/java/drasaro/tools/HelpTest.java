/*
 * Tests the Help viewer in three ways. Separate java processes are started in a temporary
 * directory with a config file and arguments, and their merged output is read by a background
 * thread and polled for marker lines. In process, open windows are searched for the page an editor
 * pane shows. Over a socket on port 2000, a server must serve successive clients, exit with status
 * 0 on a kill request and, when spawned by a client, write a log and close the port afterwards.
 */
package drasaro.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.help.HelpSet;
import javax.swing.JEditorPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs an X display (e.g. xvfb-run); the socket tests use port 2000, as Help does
 */
public class HelpTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	* Starts java drasaro.tools.Help with these arguments in dir, CLASSPATH set as the README says
	*/
	private static Process startHelp(File dir, String... args) throws IOException
	{
		// The classpath comes from where the Help and HelpSet classes were loaded, so the child
		// JVM finds both.
		String classPath = new File(Help.class.getProtectionDomain().getCodeSource().getLocation().getPath())
			+ File.pathSeparator + new File(HelpSet.class.getProtectionDomain().getCodeSource().getLocation().getPath());
		Vector command = new Vector(Arrays.asList(new String[] { "java", "drasaro.tools.Help" }));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command);
		// The command has no -cp option, so the classpath reaches the child only through this
		// environment variable.
		builder.environment().put("CLASSPATH", classPath);
		// Merging stderr into stdout lets one reader thread see every message, and keeps the child
		// from blocking on an unread error pipe.
		return builder.directory(dir).redirectErrorStream(true).start();
	}

	/**
	* Collects what the process prints, in a thread of its own
	*/
	private static StringBuffer collect(Process process)
	{
		// StringBuffer is synchronized, so the reader thread can append while the test thread
		// calls toString.
		final StringBuffer out = new StringBuffer();
		final InputStream in = process.getInputStream();
		new Thread()
		{
			public void run()
			{
				try
				{
					int c;
					while ( (c = in.read()) != -1 )
					{
						// Casting each byte to a char is correct only for single-byte text such as
						// the ASCII markers searched for.
						out.append((char)c);
					}
				}
				catch (IOException e) { }
			}
		}.start();
		return out;
	}

	/**
	* Waits up to 30 secs until text stands count times in out
	*/
	private static boolean waitFor(StringBuffer out, String text, int count) throws InterruptedException
	{
		// 150 tries of 200 ms give the 30-second limit.
		for (int i = 0; i < 150; i++)
		{
			// text is used as a regular expression, and the -1 limit keeps trailing empty pieces,
			// so n matches give n+1 parts: "aXbX" split on "X" gives 3 parts, which passes for
			// count 2.
			if ( out.toString().split(text, -1).length > count )
			{
				return true;
			}
			Thread.sleep(200);
		}
		return false;
	}

	private static String shownPage(Component component)
	{
		// Only a pane that is showing and has a loaded page counts.
		if ( component instanceof JEditorPane && component.isShowing() && ((JEditorPane)component).getPage() != null )
		{
			return ((JEditorPane)component).getPage().toString();
		}
		// Depth-first search of the children; the first page found is returned.
		if ( component instanceof Container )
		{
			Component[] children = ((Container)component).getComponents();
			for (int i = 0; i < children.length; i++)
			{
				String page = shownPage(children[i]);
				if ( page != null )
				{
					return page;
				}
			}
		}
		return null;
	}

	private void writeConfig(File dir, String port) throws IOException
	{
		FileWriter writer = new FileWriter(new File(dir, "helpConfig.txt"));
		// A HELPCONFIG section with a comment line, the CLASSIC type, the loopback IP and the
		// given port.
		writer.write("[HELPCONFIG]\n# test\nTYPE=CLASSIC\nIP=127.0.0.1\nPORT=" + port + "\n");
		writer.close();
	}

	@Test
	public void configTypeNeedsAPortOver1024ElseJarJar() throws Exception
	{
		File low = folder.newFolder("low");
		writeConfig(low, "80");
		Process process = startHelp(low, "0");
		StringBuffer out = collect(process);
		assertTrue(out.toString(), waitFor(out, "INFO: HelpBroker=", 1));
		// The process is destroyed once the broker line appears, and the checks below use only
		// output collected up to that point.
		process.destroy();
		// Port 80 is refused, and the fallback prints the HelpSet class line.
		assertTrue(out.toString(), out.indexOf("Invalid/Unallowed IP port= 80") >= 0);
		assertTrue(out.toString(), out.indexOf("HelpSet class=") >= 0); // Only JAR_JAR prints this

		File valid = folder.newFolder("valid");
		writeConfig(valid, "2000");
		process = startHelp(valid, "0");
		out = collect(process);
		assertTrue(out.toString(), waitFor(out, "INFO: HelpBroker=", 1));
		process.destroy();
		assertTrue(out.toString(), out.indexOf("TYPE= CLASSIC") >= 0);
		assertFalse(out.toString(), out.indexOf("HelpSet class=") >= 0);
	}

	@Test
	public void classicShowsIntro() throws Exception
	{
		// The page loads after display returns, so the loop polls the windows up to 100 times, 100
		// ms apart.
		new Help().display("intro");
		String page = null;
		for (int i = 0; i < 100 && page == null; i++)
		{
			Thread.sleep(100);
			Window[] windows = Window.getWindows();
			for (int j = 0; j < windows.length && page == null; j++)
			{
				page = shownPage(windows[j]);
			}
		}
		Window[] windows = Window.getWindows();
		for (int j = 0; j < windows.length; j++)
		{
			// Disposing every window keeps them from lingering into later tests in the same JVM.
			windows[j].dispose();
		}
		assertTrue(String.valueOf(page), page != null && page.endsWith("help/intro.html"));
	}

	private static boolean listening() throws IOException
	{
		try
		{
			// Only ConnectException means no listener; any other IOException propagates and fails
			// the test.
			new Socket("127.0.0.1", 2000).close();
			return true;
		}
		catch (ConnectException e)
		{
			return false;
		}
	}

	@Test
	public void serverServesClientsOneAfterAnotherUntilKill() throws Exception
	{
		Process server = startHelp(folder.getRoot(), "2000", "127.0.0.1");
		StringBuffer out = collect(server);
		try
		{
			// Gives the child JVM up to 10 s to bind the port before the first client connects.
			for (int i = 0; i < 100 && !listening(); i++)
			{
				Thread.sleep(100);
			}
			new Help(Help.TYPE_SOCKET).display("intro");
			assertTrue(out.toString(), waitFor(out, "Cmd= intro", 1));
			Help second = new Help(Help.TYPE_SOCKET);
			second.display("intro");
			// A count of 2 shows that the same server also served the second client after the
			// first.
			assertTrue(out.toString(), waitFor(out, "Cmd= intro", 2));
			second.killServer();
			// killServer alone must make the server exit, with status 0, within 30 s; the destroy
			// in finally only cleans up after a failure.
			assertTrue(out.toString(), server.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, server.exitValue());
		}
		finally
		{
			server.destroy();
		}
	}

	@Test
	public void selfSpawnedServerShowsIntroUntilKilled() throws Exception
	{
		Process client = startHelp(folder.getRoot(), "2");
		StringBuffer out = collect(client);
		// The client must exit within 60 s, and its server writes HelpServerLog.txt in the same
		// directory.
		assertTrue(out.toString(), client.waitFor(60, TimeUnit.SECONDS));
		String log = new String(Files.readAllBytes(new File(folder.getRoot(), "HelpServerLog.txt").toPath()));
		assertTrue(log, log.indexOf("Cmd= intro") >= 0);
		assertTrue(log, log.indexOf("INFO: HelpBroker=") >= 0);
		// Polls up to 5 s for the port to close while the spawned server shuts down.
		for (int i = 0; i < 50 && listening(); i++)
		{
			Thread.sleep(100);
		}
		assertFalse(listening());
	}
}

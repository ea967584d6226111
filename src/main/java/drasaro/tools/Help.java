/*
 * Shows topics of the /help/DrasaRo.hs help set in one of three ways set by four type constants: a
 * direct HelpBroker, javax.help classes loaded by a URLClassLoader and called by reflection, or a
 * socket client that sends topic IDs as text lines to a help server. getHelp builds one shared
 * instance, for a given type or from helpConfig.txt, and the static ready flag marks a successful
 * setup. Given a port above 1024, main becomes that server: each accepted connection gets its own
 * reflective Help whose run loop passes incoming lines to display, where KILL exits the process.
 */
package drasaro.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;

import javax.help.HelpBroker;
import javax.help.HelpSet;

public class Help extends Thread
{
	//Types
	public static final int TYPE_CLASSIC = 0;
	public static final int TYPE_JAR_JAR = 1; // Supported for Client/Server use
	public static final int TYPE_SOCKET_SELF = 2; // Self spawned as Socket Server/Client
	public static final int TYPE_SOCKET = 3; // Socket connection to remote or spawned Help Server
	//Functions
	private HelpSet helpSet = null;
	private HelpBroker helpBroker = null;
	//Singleton
	private static Help instance = null;
	/**
	 * Static, so it reflects whichever setup ran last; hasHelp reads it together with instance.
	 */
	private static boolean ready = false;
	//Instance
	private int type = TYPE_CLASSIC;

	// Stuff needed for Jar/Jar special switching
	private ClassLoader classLoader = null;
	/**
	 * Used only in the reflective mode: the javax.help classes come from classLoader, and display
	 * calls setCurrentIDMethod and setDisplayedMethod on helpBrokerObjectInstance.
	 */
	private Class helpSetClass = null;
	private Class helpBrokerClass = null;
	private Method setCurrentIDMethod = null;
	private Method setDisplayedMethod = null;
	private Object helpBrokerObjectInstance = null;

	// Stuff needed for Socket Server or Client
	private Socket socket = null;
	private Process serverProcess = null; // When SELF spawn for server, null when for client
	private PrintStream socketPrintStream = null;
	/**
	 * Cleared only when display handles a KILL command, which also exits the process.
	 */
	private boolean alive = true;

	/**
	 * Defaults for the socket modes; getHelp() overwrites them from the config file and main
	 * overwrites them from its arguments in server mode.
	 */
	private static String serverHost = "127.0.0.1";
	private static int serverPort = 2000;

	public Help(int t) 
	{
		type = t;

		String path = "/help/DrasaRo.hs";
		java.net.URL url = null;

		// Based on type load classes
		switch (type)
		{
			case TYPE_CLASSIC:
			try
			{
				url = getClass().getResource(path);
				System.err.println("INFO: Helpsetpath= "+url);

				helpSet = new HelpSet(null,url);
				// Create Help Broker Instance
				helpBroker = helpSet.createHelpBroker();

				System.err.println("INFO: HelpBroker= "+helpBroker);

				if ( helpBroker != null )
				{
					ready = true;
				}
			}
			catch (Exception ex)
			{
				System.err.println("ERR:  HelpSet " + path + " not found");
			}
			catch (Throwable t2)
			{
				System.err.println("WARN: Help system failure Err= "+t2);
			}
			break;

			case TYPE_JAR_JAR:
			// Build Class Loader and required classes with Help Jar
			URL myURLs[] = { null, null };
			ClassLoader loader = null;
			Method method = null;
			Class classLoaderClass = null;
			Class stringClass = null;
			String methodName = "findHelpSet";
			Class partypes[];

			try
			{
				myURLs[0] = new URL("jar:file:javahelp/lib/jh.jar!/");
				myURLs[1] = new URL("jar:file:drasaro.jar!/");
				// Both jars are named relative to the working directory, so the javax.help classes
				// can be found in jh.jar even when it is not on the application class path.
				classLoader = loader = new URLClassLoader(myURLs);
				helpSetClass = loader.loadClass("javax.help.HelpSet");
				helpBrokerClass = loader.loadClass("javax.help.HelpBroker");
				classLoaderClass = ClassLoader.class;
				stringClass = String.class;
				partypes =  new Class[2];
				partypes[0] = classLoaderClass; 
				partypes[1] = stringClass; 				//The HelpSet.find HelpSet method
				// Looks up the static findHelpSet(ClassLoader, String). If any step above failed,
				// method stays null and the invoke below throws; the next catch logs it, and ready
				// is not set here.
				method =  helpSetClass.getMethod(methodName,partypes);
			}
			catch(Exception e)
			{
				System.out.println("ERR: Class loader error= "+e);
			}
			System.out.println("HelpSet class= "+helpSetClass);
			System.out.println("ClassLoader= "+loader);

			try
			{
				Object[] args = new Object[2]; 
				args[0]= loader;
				args[1]= path;
				URL hsUrl = (URL)( method.invoke(helpSetClass,args) ) ;
				// The help set is built from the URL this class's own loader resolves for the
				// path, passed to the HelpSet(ClassLoader, URL) constructor found by reflection.
				url = getClass().getResource(path);
				System.err.println("INFO: Helpsetpath= "+url);
				// Create a HelpSet instance
				partypes= new Class[2];
				partypes[0] = classLoaderClass;
				partypes[1] = URL.class;
				java.lang.reflect.Constructor constructor = helpSetClass.getConstructor(partypes);
				args = new Object[2];
				args[0] = classLoader;
				args[1] = url;
				Object object = constructor.newInstance(args);
				// Create Help Broker Instance
				methodName = "createHelpBroker"; // No parameters
				Method method1 = helpSetClass.getMethod(methodName,null);
				helpBrokerObjectInstance = method1.invoke(object,null);
				// Setup other needed methods
				partypes = new Class[1];
				partypes[0] = stringClass; // The currentIDs
				methodName = "setCurrentID";
				setCurrentIDMethod = helpBrokerClass.getMethod(methodName,partypes);

				// partypes is reused: setCurrentID was already resolved with String, so changing
				// the element now affects only the setDisplayed(boolean) lookup.
				partypes[0] = Boolean.TYPE; // The Boolean value
				methodName = "setDisplayed";
				setDisplayedMethod = helpBrokerClass.getMethod(methodName,partypes);

				ready = true;
				System.err.println("INFO: HelpBroker= "+helpBrokerObjectInstance);
			}
			catch (Exception ex)
			{
				System.err.println("ERR:  HelpSet " + path + " not found= "+ex);
			}
			catch (Throwable t2)
			{
				System.err.println("WARN: Help system failure Err= "+t2);
			}
			break;

			// Call self to set up the Server
			case TYPE_SOCKET_SELF: // Server
			try
			{
				// Starts a second JVM running this class's main with the port as its first
				// argument, which selects server mode; the fixed three-second sleep gives it time
				// to bind before the fall-through below connects.
				serverProcess = Runtime.getRuntime().exec("java drasaro.tools.Help "+serverPort+" "+serverHost+" -Remote");
				System.err.println("Waiting 3 secs");
				Thread.sleep(3*1000);// Wait Server
			}
			catch(IOException ioex)
			{
				System.err.println("Unable to start server, err= "+ioex);
			}
			catch(InterruptedException iex)
			{
				System.err.println("ERR:  At creation, Interrupted= "+iex);
			}
			// Follow through to Socket client
			case TYPE_SOCKET: // Client
			OutputStream oStream = null;
			Socket s = null;
			try
			{
				InetAddress inetAddress = InetAddress.getByName(serverHost);
				s = new Socket(inetAddress,serverPort);// Get OutputStream
				oStream = s.getOutputStream();
				socketPrintStream = new java.io.PrintStream(oStream);
				// Only the output side of the socket is kept; this client sends commands and reads
				// nothing back.
				ready = true;
			}
			// Exceptions thrown
			catch (UnknownHostException ex)
			{
				System.err.println("ERR:  At creation, Unknown host= "+ex);
			}
			catch (SecurityException ex)
			{
				System.err.println("ERR:  At creation, Security Ex= "+ex);
				try // Possible Release
				{
					if (socketPrintStream != null)
					{
						socketPrintStream.close();
					}
					if ( oStream != null )
					{
						oStream.close();
					}
					if ( s != null )
					{
						s.close();
					}
				}
				catch (IOException ioex2) { }
			}
			catch (IOException ex)
			{
				System.err.println("ERR:  At creation, IO Ex= "+ex);
				try // Possible Release
				{
					if (socketPrintStream != null)
					{
						socketPrintStream.close();
					}
					if ( oStream != null )
					{
						oStream.close();
					}
					if ( s != null )
					{
						s.close();
					}
				}
				catch (IOException ioex2) { }
			}
			break;

			default: break;
		} // end switch;
	}

	/**
	* Redirects System.err to HelpServerLog.txt
	*/
	private static void redirectErrorToFile()
	{
		// FileOutputStream without append truncates the log each time a server starts with
		// -Remote.
		File file = new File("HelpServerLog.txt");
		FileOutputStream fs = null;
		java.io.PrintStream printStream = null;

		try
		{
			fs = new FileOutputStream(file);
			printStream = new java.io.PrintStream(fs);
			System.setErr(printStream);
		}
		catch (Exception ex)
		{
			System.err.println("ERR:  System.err is not redirected");
			try
			{
				if ( fs != null )
				{
					fs.close();
				}
				if ( printStream != null )
				{
					printStream.close();
				}
			}
			catch(Exception ckaex) {	}
		}
	}

	/**
	 * Does the same as the TYPE_CLASSIC branch of Help(int), with type left at its TYPE_CLASSIC
	 * default.
	 */
	public Help()
	{
		String path = "/help/DrasaRo.hs";
		java.net.URL url = null;

		try
		{
			url = getClass().getResource(path);
			System.err.println("INFO: Helpsetpath= "+url);

			helpSet = new HelpSet(null,url);
			// Create Help Broker Instance
			helpBroker = helpSet.createHelpBroker();

			System.err.println("INFO: HelpBroker= "+helpBroker);

			if ( helpBroker != null )
			{
				ready = true;
			}
		}
		catch (Exception ex)
		{
			System.err.println("ERR:  HelpSet " + path + " not found");
		}
		catch (Throwable t2)
		{
			System.err.println("WARN: Help system failure Err= "+t2);
		}
	}

	/**
	* Pass in Socket
	*/
	private void setSocket(Socket s)
	{
		socket = s;
	}

	/**
	 * Once an instance exists, it is returned whatever type is asked for.
	 */
	public static Help getHelp(int type)
	{
		if ( instance != null  )
		{
			return instance;
		}

		instance = new Help(type);
		return instance;
	}


	/**
	* Reads type, server IP and port from helpConfig.txt and start
	*/
	public static Help getHelp()
	{
		// Fallback used when the config gives no type, or no usable address and port.
		int defaultType = TYPE_JAR_JAR;
		if ( instance != null  )
		{
			return instance;
		}

		String ipaddr = null;
		boolean isValidIP = false;
		int ippt = -1;
		int type = -1;
		File helpConfigFile = new File("helpConfig.txt");

		System.err.println("INFO: Load Help config as= "+helpConfigFile.getName());

		InputStreamReader stream = null;
		BufferedReader reader = null;

		try
		{
			stream = new FileReader(helpConfigFile);
			reader = new BufferedReader(stream);// Read
			// check for Header
			if ( reader.ready() )
			{
				String s  = reader.readLine(); // Check header
				if ( !s.equals("[HELPCONFIG]") )
				{
					System.err.println("ERR:  Not a valid Help Config file");
				}
			}
			// Loop thru reading
			while ( reader.ready() )
			{
				String s  = reader.readLine();
				if (s.startsWith("#"))// Ignore comment
				{
				}
				else  if (s.equals("")) // end processing on Blank line
				{
					// A blank line stops parsing, so any settings after it are ignored.
					break;
				}
				else  if (s.startsWith("TYPE="))
				{
					if ( s.trim().length() > 5)
					{
						String stype = s.substring(5).trim();
						System.out.println("INFO: Help Config, TYPE= "+stype);
						// A leading digit 0 to 3 picks the type directly; otherwise the words are
						// tried. For "JAR" the first character gives 'J' - '0' = 26, outside the
						// range, so the startsWith("JAR") test is reached; "5" matches neither and
						// is reported.
						if ( (stype.charAt(0) - '0') >= TYPE_CLASSIC && (stype.charAt(0) - '0') <= TYPE_SOCKET)
						{
							type = stype.charAt(0) - '0';
						}
						else if (stype.startsWith("JAR"))
						{
							type = TYPE_JAR_JAR;
						}
						else  if (stype.startsWith("CLASSIC"))
						{
							type = TYPE_CLASSIC;
						}
						else  if (stype.equals("SOCKET_SELF"))
						{
							type = TYPE_SOCKET_SELF;
						}
						else  if (stype.equals("SOCKET"))
						{
							type = TYPE_SOCKET;
						}
						else
						{
							System.err.println("ERR:  Help Config, Bad TYPE value= "+stype);
						}

					}
					else
					{
						System.err.println("ERR:  Help Config, No TYPE value");
					}
				}
				else  if (s.startsWith("IP="))
				{
					if ( s.length() > 3)
					{
						ipaddr = s.substring(3).trim();
						System.out.println("INFO: Help Config, IP addr "+ipaddr);
					}
					else
					{
						System.err.println("ERR:  Help Config, No IP value");
					}
				}
				else  if (s.startsWith("PORT="))
				{
					System.out.println("INFO: Help Config, Port= "+s);
					if ( s.length() > 5)
					{
						String stype = s.substring(5).trim();
						try
						{
							// A non-number keeps the port at -1.
							ippt = Integer.parseInt(stype);
						}
						catch(Throwable t)
						{
							System.err.println("ERR:  Help Config, Bad port# value= "+stype);
						}
					}
					else
					{
						System.err.println("ERR:  Help Config, No PORT value");
					}
				}
				else
				{
					System.err.println("ERR:  Help Config, Bad line= "+s);
				}
			}// end while
		}
		catch(FileNotFoundException fex)
		{
			System.err.println("WARN: Help Config file "+helpConfigFile.getAbsolutePath()+" not found.");
		}
		catch(IOException e)
		{
			System.err.println("ERR:  Help Config file Read IO Error = "+e);
		}
		finally
		{
			try
			{
				if(reader != null)
					reader.close();

				if(stream != null)
					stream.close();
			}
			catch(Exception e)
			{
			}
		}

		// Check server address and port, then start Help
		if ( ipaddr != null)
		{
			try
			{
				// Resolving the name validates it; if it does not resolve, the catch runs and
				// serverHost keeps its earlier value.
				InetAddress inetAddress = InetAddress.getByName(ipaddr);
				serverHost = ipaddr;
				// Ports at or below 1024, and the -1 left when PORT is missing or bad, are
				// rejected. The configured type is then ignored, although serverHost has already
				// been changed.
				if ( ippt > 1024)
				{
					serverPort = ippt;
					isValidIP = true;
				}
				else
				{
					System.err.println("ERR:  Help Config, Invalid/Unallowed IP port= "+ippt);
				}
			}
			catch(Exception ex)
			{
				System.err.println("ERR:  Help Config, Bad server ID= "+ipaddr);
			}
		}
		else
		{
			System.err.println("ERR:  Help Config, IP non in config file");
		}

		// The configured type is used only with a valid address and port, even for the non-socket
		// types; for example, TYPE=0 with no IP line still yields TYPE_JAR_JAR.
		if ( type >= 0 && isValidIP == true)
		{
			instance = new Help(type);
		}
		else
		{
			instance = new Help(defaultType);
		}
		return instance;
	}


	public static boolean hasHelp()
	{
		if ( instance != null  && ready == true)
		{
			return true;
		}
		return false;
	}

	public void display(String command)
	{
		String topicID = command;
		switch (type)
		{
			case TYPE_CLASSIC:
			// Commands starting with @START are only logged, not shown.
			if ( command.startsWith("@START"))
			{
				System.err.println("CLASSSIC topicID= "+topicID);
			}
			else
			{
				// KILL is acted on only by a server-side instance that setSocket gave a
				// connection, and it ends the whole JVM; elsewhere it is treated as a topic ID.
				if ( socket != null  && command.startsWith("KILL"))
				{
					alive = false;
					System.exit(0);
				}
				else
				{
					if ( helpBroker != null && ready == true)
					{
						helpBroker.setCurrentID(topicID);
						helpBroker.setDisplayed(true);
					}
				}
			}
			break;

			case TYPE_JAR_JAR:
			if (command.startsWith("@START"))
			{
				System.err.println("JAR topicID= "+topicID);
			}
			else
			{
				if ( socket != null  && command.startsWith("KILL"))
				{
					alive = false;
					System.exit(0);
				}
				else
				{
					if ( helpBrokerObjectInstance != null && ready == true)
					{
						Object [] currentIDs = new Object[1];
						currentIDs[0] = topicID;

						Object[] trueValue = new Object[1];
						try
						{
							// The value goes into an Object array because Method.invoke takes
							// Object arguments; invoke unboxes it for the boolean parameter of
							// setDisplayed.
							trueValue[0] = Boolean.valueOf("true");
						}
						catch(Exception e)
						{
							System.err.println("Err1= "+e);
						}

						try
						{
							// The topic is set before the viewer is shown, so it opens on the
							// requested ID.
							setCurrentIDMethod.invoke(helpBrokerObjectInstance,currentIDs);
							setDisplayedMethod.invoke(helpBrokerObjectInstance,trueValue);
						}
						catch(Exception e)
						{
							System.err.println("ERR:  At display, Invoke Err= "+e);
						}
					}
				}
			}
			break;

			// Send command down the line to the Self spawn or Server if Any
			case TYPE_SOCKET_SELF:
			case TYPE_SOCKET:
			if ( socketPrintStream != null ) // Send message to the server
			{
				// Each command goes out as one line, which the server's run loop reads with
				// readLine.
				socketPrintStream.println(command);
			}
			else
			{
				System.err.println("ERR:  At display, No printstream");
			}
			break;

			default: break;
		}// end switch
	}

	public void killServer()
	{
		if ( socketPrintStream != null ) // Send message to the server
		{
			// KILL makes the server exit through display. A self-spawned process is also
			// destroyed, while for a plain TYPE_SOCKET client serverProcess is null.
			socketPrintStream.println("KILL");
			socketPrintStream.close();

			if ( serverProcess != null )
			{
				serverProcess.destroy();
			}
			else
			{
				System.err.println("INFO: Process was dead");
			}
		}
		else
		{
			System.err.println("ERR:  At killServer, No printstream");
		}
	}

	/**
	* Only for Sockets
	*/
	public void run() // Server
	{
		InputStream iStream = null;
		InputStreamReader stream = null;
		BufferedReader reader = null;
		try
		{
				// setSocket must be called before start; main does this for each accepted
				// connection.
				iStream = socket.getInputStream();
				stream = new InputStreamReader(iStream);
				reader = new BufferedReader(stream);
		}
		catch(IOException ioex)
		{
			try
			{
				if ( reader != null )
				{
					reader.close();
				}
				if ( stream != null )
				{
					stream.close();
				}
				if ( iStream != null )
				{
					iStream.close();
				}
				System.err.println("ERR:  At run, Unable to get socket= "+ioex);
			}
			catch(Exception iaz) {}
			return;
		}

		// Polls every 200 ms, reading a line only when ready reports input and sleeping between
		// checks.
		while(alive)
		{
			try
			{
				if ( reader.ready() )
				{
					String command  = reader.readLine();
					System.err.println("Cmd= "+command);
					int ci = command.indexOf('\n');
					if ( ci >= 0)
					{
						command = command.substring(0,ci);
					}
					display(command);
				}
			}
			catch(IOException ioex)
			{
				System.err.println("ERR:  At run loop, SocketRead Err= "+ioex);
			}
			try
			{
				Thread.sleep(200);
			}
			catch(InterruptedException iex)
			{
				System.err.println("ERR:  At run loop, Interrupted= "+iex);
			}

		}
	}

	public static void main(String[] args)
	{
		// With no arguments it runs as a server on port 2000 at localhost, with stderr redirected
		// to the log file.
		if (args.length == 0)
		{
			args = new String [3];
			args[0]= "2000"; // Port# or type
			args[1]= "localhost";
			args[2]= "-Remote";
		}
		// A non-numeric first argument throws NumberFormatException.
		int atype = Integer.parseInt(args[0]);

		// Type 0 goes through the config reader, so the actual mode comes from helpConfig.txt or
		// from its TYPE_JAR_JAR fallback.
		if ( atype == TYPE_CLASSIC)
		{
			Help help =	getHelp();
			help.display("intro");

		}
		else if ( atype == TYPE_JAR_JAR)
		{
			Help help =	getHelp(TYPE_JAR_JAR);
			help.display("intro");

		}
		else if ( atype == TYPE_SOCKET_SELF)
		{
			Help help =	getHelp(TYPE_SOCKET_SELF);
			help.display("intro");
			try
			{
				// Keeps the client alive for 50 × 300 ms = 15 s before telling the server to stop.
				int i = 0;
				while(i < 50)
				{
					Thread.sleep(300);
					i = i + 1;
				}
			}
			catch(InterruptedException iex)
			{
				System.err.println("ERR:  At main, Interrupted= "+iex);
			}
			help.killServer();
		}
		else if ( atype == TYPE_SOCKET)
		{
			Help help =	getHelp(TYPE_SOCKET);
			help.display("intro");
			try
			{
				// Waits 30 × 300 ms = 9 s, then returns without sending KILL, so the server keeps
				// running.
				int i = 0;
				while(i < 30)
				{
					Thread.sleep(300);
					i = i + 1;
				}
			}
			catch(InterruptedException iex)
			{
				System.err.println("ERR:  At main, Interrupted= "+iex);
			}
		}
		else if ( atype > 1024) // Socket server
		{
			// Spawned server if this is the case
			int port = atype;
			ServerSocket sock = null;
			InetAddress inetAddress;
			boolean alive = true;

			if ( args.length >= 2 )
			{
				serverHost = args[1];
			}
			if ( args.length >= 3 && args[2].equals("-Remote"))
			{
				redirectErrorToFile();
			}
			serverPort = port;
			try // To alway close
			{
				inetAddress = InetAddress.getByName(serverHost);
				// The backlog of 3 limits how many connections can wait to be accepted.
				sock = new ServerSocket(serverPort, 3, inetAddress );

				// alive never changes in this loop, so it ends only through an IOException or a
				// KILL that exits the JVM.
				while (alive)
				{
					Socket socket = sock.accept();
					// Every connection gets a Help thread of its own.
					Help help = new Help(TYPE_JAR_JAR);
					help.setSocket(socket);
					help.start();
				}
			}
			catch(IOException e)
			{
				System.err.println("ERR: At server, IO Error opening server socket"+e);
			}
			finally
			{
				if ( sock != null )
				{
					try
					{
						sock.close();
					}
					// Exceptions ignored
					catch(IOException z) { }
				}
			}
		}
		else
		{
			System.err.println("Invalid argument, should be 0, 1, 2, 3 or > 1024 if for socket port#");
		}
	}
}

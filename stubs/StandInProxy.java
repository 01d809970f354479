// Stand-in for the BungeeCord proxy, which no registry serves. It loads the jars of a plugins folder with the API's own
// PluginManager and reads console lines: "join <player> <host>", "chat <player> /<command>", "end", or a console command.
// Every message sent to the console or a player is printed; the plug-ins do all the rest.
import static org.mockito.Mockito.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public class StandInProxy {

	public static void main(String[] args) throws Exception {
		File folder = new File(args.length > 0? args[0] : "plugins");
		ProxyServer proxy = mock(ProxyServer.class, RETURNS_DEEP_STUBS);
		PluginManager manager = new PluginManager(proxy);
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		when(proxy.getLogger()).thenReturn(Logger.getLogger("Proxy"));
		when(proxy.getPluginManager()).thenReturn(manager);
		when(proxy.getPluginsFolder()).thenReturn(folder);
		// This returns null where BungeeCord's scheduler returns a ScheduledTask, so a plug-in
		// cannot cancel the task through the returned value.
		when(proxy.getScheduler().schedule(any(), any(), anyLong(), anyLong(), any())).then(i -> {
			executor.scheduleAtFixedRate(i.getArgument(1), i.getArgument(2), i.getArgument(3), i.getArgument(4));
			return null;
		});
		ProxyServer.setInstance(proxy);
		manager.detectPlugins(folder);
		manager.loadPlugins();
		manager.enablePlugins();

		CommandSender console = sender(CommandSender.class, "CONSOLE");
		when(console.hasPermission(anyString())).thenReturn(true);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null && !line.equals("end");) {
			String[] words = line.split(" ", 3);
			if(words[0].equals("join")) {
				ProxiedPlayer player = sender(ProxiedPlayer.class, words[1]);
				when(player.getPendingConnection().getVirtualHost()).thenReturn(InetSocketAddress.createUnresolved(words[2], 25565));
				manager.callEvent(new PostLoginEvent(player, null, (e, t) -> {}));
			}else
			if(words[0].equals("chat")) manager.dispatchCommand(sender(ProxiedPlayer.class, words[1]), words[2].substring(1));
			else manager.dispatchCommand(console, line);
		}
		executor.shutdown();
		for(Plugin plugin : manager.getPlugins()) plugin.onDisable();
	}

	static <T extends CommandSender> T sender(Class<T> type, String name) {
		T sender = mock(type, RETURNS_DEEP_STUBS);
		when(sender.getName()).thenReturn(name);
		if(sender instanceof ProxiedPlayer) when(((ProxiedPlayer) sender).getUniqueId()).thenReturn(UUID.nameUUIDFromBytes(name.getBytes()));
		doAnswer(i -> {
			System.out.println(BaseComponent.toPlainText((BaseComponent[]) i.getRawArguments()[0]));
			return null;
		}).when(sender).sendMessage(any(BaseComponent[].class));
		return sender;
	}
}

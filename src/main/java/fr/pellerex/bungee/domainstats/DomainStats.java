/*
 * Counts how many distinct players first joined the proxy through each virtual host name and
 * reports the counts through the /dstats command. The static config, loaded from stats.yml on
 * enable, is shared by the login handler, the command and the save task, which writes it back
 * every 10 seconds and on disable. The login handler and the save method synchronize on the plugin
 * instance, and the top listing reads keys under that same monitor.
 */
package fr.pellerex.bungee.domainstats;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class DomainStats extends Plugin implements Listener{

	/**
	 * Holds a "players" list of counted UUIDs plus one integer per host key, and is read and
	 * written from several threads.
	 */
	public static Configuration config;
	public static DomainStats plugin;

	@Override
	public void onEnable() {
		// Must be set before loadConfig, which reaches the data folder and resources through this
		// static field.
		plugin = this;

		config = loadConfig("stats.yml");

		getProxy().getPluginManager().registerListener(this, this);

		// Stats are written every 10 seconds and when the plug-in is disabled.
		getProxy().getScheduler().schedule(plugin, new Runnable(){

			@Override
			public void run() {
				saveConfig(config, "stats.yml");
			}

		}, 10, 10, TimeUnit.SECONDS);

		getProxy().getPluginManager().registerCommand(plugin, new Command("dstats") {

			@Override
			public void execute(CommandSender sender, String[] args) {
				// Built up front so it can be reused both for unknown subcommands and when
				// required arguments are missing.
				Exception help = new Exception("\u00a7b\u00a7lDomainStats:\n\u00a7b/dstats get <host>\n\u00a7b/dstats top [page]\n\u00a7cBy Tervalo");

				// Every reply is delivered by throwing an exception whose message is sent to the sender
				try {
					if(!sender.hasPermission("dstats.use")) throw new Exception("\u00a7cYou do not have permission");
					List<String> argList = Arrays.asList(args);

					// With no arguments this throws an IndexOutOfBoundsException, which the catch
					// turns into the help text.
					String first = argList.get(0);
					if(first.equals("get")) {
						String second = argList.get(1);
						// Dots are converted to match the stored key form, and an unknown host
						// reports 0.
						String count = String.valueOf(config.getInt(second.replace(".", "#"), 0));
						throw new Exception("\u00a7b"+second+": "+count);
					}else
					if(first.equals("top")) {
						List<Entry<String, Integer>> list = new ArrayList<>();

						// Uses the same monitor as onJoin and saveConfig, so keys are not read
						// while a login is updating them.
						synchronized(plugin) {
							for(String key : config.getKeys()){
								if(key.equals("players")) continue;
								int count = config.getInt(key, 0);
								Entry<String, Integer> entry = new AbstractMap.SimpleEntry<>(key, count);
								list.add(entry);
							}
						}

						if(list.isEmpty()) throw new Exception("\u00a7cEmpty stats");

						Collections.sort(list, new Comparator<Entry<String, Integer>>() {
							@Override
							public int compare(Entry<String, Integer> o1,
									Entry<String, Integer> o2) {
								// Compares o2 to o1 to sort by count in descending order.
								return o2.getValue().compareTo(o1.getValue());
							}
						});

						int page = argList.size() >= 2? Integer.valueOf(argList.get(1)) : 1;
						if(page < 1) throw new Exception("\u00a7cPlease enter a number above or equal to 1");
						// A page past the end falls back to page 1: with 7 hosts, page 3 starts at
						// 10 and resets, while page 2 shows entries 5 to 7.
						if((page-1)*5 >= list.size()) page = 1;

						String text = "\u00a7b\u00a7lDomainStats top (page "+page+"):";
						for(Entry<String, Integer> entry : list.subList((page-1)*5, page*5 > list.size()? list.size() : page*5))
							text+="\n\u00a7b# "+entry.getKey().replace("#", ".")+": "+entry.getValue();

						throw new Exception(text);
					}else
						throw help;
				} catch (Exception e) {
					// Raised by a non-numeric page argument such as "abc".
					if(e instanceof NumberFormatException) e = new Exception("\u00a7cPlease enter a number above or equal 1");
					if(e instanceof IndexOutOfBoundsException) e = help;
					sender.sendMessage(TextComponent.fromLegacyText(e.getMessage()));
				}

			}
		});
	}

	@Override
	public void onDisable() {
		saveConfig(config, "stats.yml");
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public synchronized void onJoin(PostLoginEvent e){
		List<String> players = config.getStringList("players");

		String uuid = e.getPlayer().getUniqueId().toString();
		// Each player counts only once, on their first recorded login, for whichever host they
		// used then.
		if(players.contains(uuid)) return;
		players.add(uuid);
		config.set("players", players);

		// The host name the client connected with, not the proxy's own address.
		String host = e.getPlayer().getPendingConnection().getVirtualHost().getHostString();

		// Dots are path separators in the config, so hosts are stored with '#' instead
		String key = host.replace(".", "#");
		// The "players" key holds the list of known players and is not a host entry
		if(key.isEmpty() || key.equals("players")) return;
		int count = config.getInt(key, 0);
		config.set(key, count+1);
	}

	public Configuration loadConfig(String name){
		try {
			if(!this.plugin.getDataFolder().exists())
				this.plugin.getDataFolder().mkdir();
			File file = new File(this.plugin.getDataFolder(), name);
			// On first run, the bundled default stats.yml is copied into the data folder.
			if(!file.exists()) try(InputStream in = this.plugin.getResourceAsStream(name)) { Files.copy(in, file.toPath()); }
			return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when reading or copying the file failed.
		return null;
	}

	/**
	 * Synchronized so a scheduled save never writes the file while a login is changing the config.
	 */
	public synchronized void saveConfig(Configuration config, String name){
		try {
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, new File(this.plugin.getDataFolder(), name));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}

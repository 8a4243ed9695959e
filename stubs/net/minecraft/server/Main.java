// The stand-in server, for the host stand-in in stubs/: not the game. It loads a mod as the game
// would and drives it from console lines: `net.minecraft.server.Main <world folder> <mod class>`.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.buffer.Unpooled;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public class Main {
    /** Mods are loaded once per process, as in the game; servers may start and stop after that. */
    private static final Set<String> LOADED_MODS = new HashSet<>();

    private final MinecraftServer server;
    private final CommandSourceStack console;

    public static void main(String[] args) throws Exception {
        Main main = start(Path.of(args[0]), args[1]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean running = true;
        String line;
        while (running && (line = in.readLine()) != null) {
            try {
                running = main.console(line);
            } catch (RuntimeException e) {
                System.out.println("[Server] ERROR " + e);
            }
        }
        if (running) {
            main.stop();
        }
        System.exit(0);
    }

    /** Loads the mod if this process has not yet, then starts a server on the world folder. */
    public static Main start(Path worldFolder, String modClassName) throws Exception {
        if (LOADED_MODS.add(modClassName)) {
            loadMod(Class.forName(modClassName));
        }
        return new Main(worldFolder);
    }

    /** Checks mods.toml, constructs the mod, then the mod bus posts the registry and setup events. */
    private static void loadMod(Class<?> modClass) throws Exception {
        String modId = modClass.getAnnotation(Mod.class).value();
        try (InputStream toml = Main.class.getClassLoader().getResourceAsStream("META-INF/mods.toml")) {
            String text = toml == null ? "" : new String(toml.readAllBytes(), StandardCharsets.UTF_8);
            // A regular expression looks for modId = "<id>" anywhere in the text, so a comment or
            // another table can satisfy it; Forge instead parses mods.toml as TOML and reads the
            // modId of each [[mods]] entry.
            if (!Pattern.compile("modId\\s*=\\s*\"" + Pattern.quote(modId) + "\"").matcher(text).find()) {
                throw new IllegalStateException("META-INF/mods.toml does not name the mod " + modId);
            }
        }
        modClass.getConstructor().newInstance();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.post(new RegisterEvent());
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        setup.runQueuedWork();
    }

    private Main(Path worldFolder) throws IOException {
        // The game makes the world's datapacks folder when it lists the packs
        Files.createDirectories(worldFolder.resolve("datapacks"));
        this.server = new MinecraftServer(worldFolder);
        this.console = new CommandSourceStack(server, null, "Server", 4);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        loadEntities();
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Takes one console line; false once it has stopped the server. */
    public boolean console(String line) throws IOException {
        String[] words = line.split(" ", 3);
        ServerLevel level = server.getLevel();
        // Lines starting with join, as, tab, ended or data exist only in this stub; the game's
        // dedicated server console runs each line, stop included, as a command through its
        // dispatcher, as the default case here does.
        switch (words[0]) {
            case "join" -> {
                String[] join = line.split(" ");
                ServerPlayer player = new ServerPlayer(level, join[1], join.length > 7 ? Integer.parseInt(join[7]) : 4,
                        Float.parseFloat(join[5]), Float.parseFloat(join[6]));
                player.m_6034_(Double.parseDouble(join[2]), Double.parseDouble(join[3]), Double.parseDouble(join[4]));
                level.players.add(player);
            }
            case "as" -> run(source(player(words[1])), words[2]);
            case "tab" -> System.out.println("[" + words[1] + "] suggestions: "
                    + String.join(", ", server.getCommands().getCompletionSuggestions(words[2], source(player(words[1]))).getList()));
            case "ended" -> {
                String[] ended = line.split(" ", 5);
                FriendlyByteBuf bytes = new FriendlyByteBuf(Unpooled.buffer());
                bytes.writeInt(4);
                bytes.writeInt(Integer.parseInt(ended[2]));
                bytes.writeBoolean(Boolean.parseBoolean(ended[3]));
                bytes.m_130070_(ended[4]);
                var channel = NetworkRegistry.getChannels().get(0);
                channel.handle(channel.read(bytes), new NetworkEvent.Context(player(ended[1])));
            }
            case "data" -> {
                for (Entity entity : level.entities) {
                    System.out.println("#" + entity.getId() + " " + ForgeRegistries.ENTITY_TYPES.getKey(entity.getType()) + " " + entity.save());
                }
            }
            case "stop" -> {
                stop();
                return false;
            }
            default -> run(console, line);
        }
        return true;
    }

    /** Saves every entity in the world folder, then posts the stopping event. */
    public void stop() throws IOException {
        JsonArray saved = new JsonArray();
        for (Entity entity : server.getLevel().entities) {
            JsonObject json = new JsonObject();
            json.addProperty("type", ForgeRegistries.ENTITY_TYPES.getKey(entity.getType()).toString());
            Vec3 position = entity.position();
            json.addProperty("x", position.f_82479_);
            json.addProperty("y", position.f_82480_);
            json.addProperty("z", position.f_82481_);
            json.add("data", entity.save().toJson());
            saved.add(json);
        }
        // In this stub all entities go to one entities.json file holding type, position and save
        // data, which loadEntities reads back on the next start; the game stores entities as NBT
        // in region files under the world's entities folder.
        Files.writeString(entitiesFile(), saved.toString());
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    private void loadEntities() throws IOException {
        if (!Files.exists(entitiesFile())) {
            return;
        }
        for (JsonElement element : JsonParser.parseString(Files.readString(entitiesFile())).getAsJsonArray()) {
            JsonObject json = element.getAsJsonObject();
            Entity entity = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(json.get("type").getAsString())).create(server.getLevel());
            entity.m_6034_(json.get("x").getAsDouble(), json.get("y").getAsDouble(), json.get("z").getAsDouble());
            entity.load(CompoundTag.fromJson(json.getAsJsonObject("data")));
            server.getLevel().entities.add(entity);
        }
    }

    private Path entitiesFile() {
        return server.getWorldFolder().resolve("entities.json");
    }

    private ServerPlayer player(String name) {
        return server.getLevel().players.stream().filter(player -> player.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No player named " + name));
    }

    private CommandSourceStack source(ServerPlayer player) {
        return new CommandSourceStack(server, player, player.getName(), player.getPermissionLevel());
    }

    private static void run(CommandSourceStack source, String command) {
        try {
            source.m_81377_().getCommands().execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        }
    }
}

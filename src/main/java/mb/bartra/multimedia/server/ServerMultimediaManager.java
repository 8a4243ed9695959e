/*
 * Wires the mod into Forge: common setup queues packet handler initialisation, the entity register
 * is attached to the mod bus, and server start, server stop and command registration listen on the
 * Forge bus. At server start, video and audio entries are loaded into the loaders' static
 * registries. They come first from the datapacks folder itself and then from each entry inside it.
 * After that the embedded HTTP server starts on the world folder. At server stop that server is
 * stopped again.
 */
package mb.bartra.multimedia.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import mb.bartra.multimedia.server.datapack.AudioDatapackLoader;
import mb.bartra.multimedia.server.datapack.VideoDatapackLoader;
import mb.bartra.multimedia.server.entity.ModEntities;
import mb.bartra.multimedia.server.http.EmbeddedHttpServer;
import mb.bartra.multimedia.server.playvideo.command.PlayAudioCommand;
import mb.bartra.multimedia.server.playvideo.command.PlayVideoCommand;
import mb.bartra.multimedia.server.playvideo.network.PacketHandler;

import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(ServerMultimediaManager.MOD_ID)
public class ServerMultimediaManager {
    public static final String MOD_ID = "servermultimediamanager";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    public ServerMultimediaManager() {
        // Setup belongs on the mod event bus, while the server start, server stop and command
        // listeners below go on the global Forge bus.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::setup);
        // Without binding ENTITIES to the mod bus, the deferred entity types never reach the
        // registry, and ModEntities.AUDIO_SPEAKER.get() has nothing to return.
        ModEntities.ENTITIES.register(FMLJavaModLoadingContext.get().getModEventBus());
        MinecraftForge.EVENT_BUS.addListener(this::onServerStarting);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStopping);
        MinecraftForge.EVENT_BUS.addListener(this::registerCommands);
    }

    private void setup(final FMLCommonSetupEvent event) {
        // Configuración de paquetes usados por el servidor
        event.enqueueWork(PacketHandler::init);
        LOGGER.info("Configurado el PacketHandler.");
    }

    private void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("Loading in server world...");

        // Obtén el directorio de datapacks desde el servidor
        Path datapacksPath = event.getServer().m_129843_(LevelResource.f_78180_);

        // Carga videos desde datapacks
        VideoDatapackLoader.loadVideosFromDatapacks(datapacksPath);

        // Carga audios desde datapacks
        AudioDatapackLoader.loadAudiosFromDatapacks(datapacksPath);

        // Installed packs each sit in their own subfolder of datapacks, with a data folder inside
        try (Stream<Path> packs = Files.list(datapacksPath)) {
            // Files.list also yields plain files such as archives; for those, resolve("data") does
            // not exist, so the loaders skip them. A namespace:name key found in a later pack
            // replaces an earlier one.
            packs.forEach(pack -> {
                VideoDatapackLoader.loadVideosFromDatapacks(pack);
                AudioDatapackLoader.loadAudiosFromDatapacks(pack);
            });
        } catch (IOException e) {
            // A listing failure is only logged, and start-up still goes on to the HTTP server.
            LOGGER.error("Failed to list datapacks: " + e.getMessage());
        }

        // Inicia el servidor HTTP embebido
        Path worldPath = datapacksPath.getParent(); // Obtén el directorio del mundo
        // The world folder is the parent of the datapacks path, e.g. world/datapacks gives world.
        EmbeddedHttpServer.start(worldPath);

        // This message is logged even when the pack listing failed above.
        LOGGER.info("Videos and Audios loaded successfully from datapacks!");
    }

    private void registerCommands(RegisterCommandsEvent event) {
        // Registra los comandos
        PlayVideoCommand.register(event.getDispatcher());
        PlayAudioCommand.register(event.getDispatcher());
        LOGGER.info("Commands registered successfully!");
    }

    private void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("Stopping Embedded HTTP Server...");
        EmbeddedHttpServer.stop();
    }
}

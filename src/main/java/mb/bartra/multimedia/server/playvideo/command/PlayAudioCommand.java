package mb.bartra.multimedia.server.playvideo.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import mb.bartra.multimedia.server.datapack.AudioDatapackLoader;
import mb.bartra.multimedia.server.entity.AudioSpeakerEntity;
import mb.bartra.multimedia.server.http.EmbeddedHttpServer;
import mb.bartra.multimedia.server.playvideo.network.PacketHandler;
import mb.bartra.multimedia.server.playvideo.network.message.PlayAudioMessage;
import mb.bartra.multimedia.server.playvideo.network.message.StopAudioMessage;
import mb.bartra.multimedia.server.utils.ResourceValidator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds no state: every member is static. Each handler reads the world folder and the
 * AudioDatapackLoader registry again on each call, so a file dropped into play/audio can be found
 * without running reload.
 */
public class PlayAudioCommand {

    /**
     * Builds three trees on the given dispatcher, two named playaudio and one named stopaudio,
     * each guarded by a requires predicate that passes 2 to m_6761_. Brigadier merges the children
     * of nodes that share a name, so the second playaudio registration adds the speaker branch
     * next to reload and targets instead of replacing them.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Handles /playaudio reload and /playaudio <targets> <audio> [volume]; leaving out volume
        // runs the outer executes with volume 100. The audio suggestions come from
        // getAvailableMedia, recomputed on each suggestion request. The name is only resolved
        // later in playAudio, so a suggested registry name whose file is missing can still fail
        // there.
        dispatcher.register(Commands.m_82127_("playaudio")
                .requires(source -> source.m_6761_(2))

                .then(Commands.m_82127_("reload")
                        .executes(context -> reloadResources(context.getSource()))
                )

                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .then(Commands.m_82129_("audio", StringArgumentType.string())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(getAvailableMedia(context.getSource()), builder))
                                .then(Commands.m_82129_("volume", IntegerArgumentType.integer())
                                        .executes(context -> playAudio(
                                                context.getSource(),
                                                EntityArgument.m_91477_(context, "targets"),
                                                StringArgumentType.getString(context, "audio"),
                                                IntegerArgumentType.getInteger(context, "volume")))
                                )
                                .executes(context -> playAudio(
                                        context.getSource(),
                                        EntityArgument.m_91477_(context, "targets"),
                                        StringArgumentType.getString(context, "audio"),
                                        100))
                        )
                )
        );

        // Speaker branch. Each optional argument that is left out gets a fixed default: minRadius
        // 5.0, maxRadius 15.0, volume 100, repetitions 1. After volume the caller gives either
        // loop or repetitions. Loop true is passed on as repetitions 0 and loop false as 1, and
        // repetitions is parsed with a minimum of 0. A spawn with no url passes an empty url,
        // whether or not pos is given. A spawn without pos places the speaker by raycast. set
        // needs at least a url, and queue takes only a url.
        dispatcher.register(Commands.m_82127_("playaudio")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("speaker")
                        .then(Commands.m_82127_("spawn")
                                .executes(context -> spawnSpeakerRaycast(
                                        context.getSource(),
                                        "",
                                        5.0f,
                                        15.0f,
                                        100,
                                        1))
                                .then(Commands.m_82129_("pos", Vec3Argument.m_120841_())
                                        .executes(context -> spawnSpeaker(
                                                context.getSource(),
                                                Vec3Argument.m_120844_(context, "pos"),
                                                "",
                                                5.0f,
                                                15.0f,
                                                100,
                                                1))
                                        .then(Commands.m_82129_("url", StringArgumentType.string())
                                                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(getAvailableMedia(context.getSource()), builder))
                                                .executes(context -> spawnSpeaker(
                                                        context.getSource(),
                                                        Vec3Argument.m_120844_(context, "pos"),
                                                        StringArgumentType.getString(context, "url"),
                                                        5.0f,
                                                        15.0f,
                                                        100,
                                                        1))
                                                .then(Commands.m_82129_("minRadius", FloatArgumentType.floatArg())
                                                        .executes(context -> spawnSpeaker(
                                                                context.getSource(),
                                                                Vec3Argument.m_120844_(context, "pos"),
                                                                StringArgumentType.getString(context, "url"),
                                                                FloatArgumentType.getFloat(context, "minRadius"),
                                                                15.0f,
                                                                100,
                                                                1))
                                                        .then(Commands.m_82129_("maxRadius", FloatArgumentType.floatArg())
                                                                .executes(context -> spawnSpeaker(
                                                                        context.getSource(),
                                                                        Vec3Argument.m_120844_(context, "pos"),
                                                                        StringArgumentType.getString(context, "url"),
                                                                        FloatArgumentType.getFloat(context, "minRadius"),
                                                                        FloatArgumentType.getFloat(context, "maxRadius"),
                                                                        100,
                                                                        1))
                                                                .then(Commands.m_82129_("volume", IntegerArgumentType.integer())
                                                                        .executes(context -> spawnSpeaker(
                                                                                context.getSource(),
                                                                                Vec3Argument.m_120844_(context, "pos"),
                                                                                StringArgumentType.getString(context, "url"),
                                                                                FloatArgumentType.getFloat(context, "minRadius"),
                                                                                FloatArgumentType.getFloat(context, "maxRadius"),
                                                                                IntegerArgumentType.getInteger(context, "volume"),
                                                                                1))
                                                                        .then(Commands.m_82129_("loop", BoolArgumentType.bool())
                                                                                .executes(context -> spawnSpeaker(
                                                                                        context.getSource(),
                                                                                        Vec3Argument.m_120844_(context, "pos"),
                                                                                        StringArgumentType.getString(context, "url"),
                                                                                        FloatArgumentType.getFloat(context, "minRadius"),
                                                                                        FloatArgumentType.getFloat(context, "maxRadius"),
                                                                                        IntegerArgumentType.getInteger(context, "volume"),
                                                                                        BoolArgumentType.getBool(context, "loop") ? 0 : 1))
                                                                        )
                                                                        .then(Commands.m_82129_("repetitions", IntegerArgumentType.integer(0))
                                                                                .executes(context -> spawnSpeaker(
                                                                                        context.getSource(),
                                                                                        Vec3Argument.m_120844_(context, "pos"),
                                                                                        StringArgumentType.getString(context, "url"),
                                                                                        FloatArgumentType.getFloat(context, "minRadius"),
                                                                                        FloatArgumentType.getFloat(context, "maxRadius"),
                                                                                        IntegerArgumentType.getInteger(context, "volume"),
                                                                                        IntegerArgumentType.getInteger(context, "repetitions")))
                                                                        )
                                                                )
                                                        )
                                                )
                                        )
                                )
                                .then(Commands.m_82129_("url", StringArgumentType.string())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(getAvailableMedia(context.getSource()), builder))
                                        .executes(context -> spawnSpeakerRaycast(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "url"),
                                                5.0f,
                                                15.0f,
                                                100,
                                                1))
                                        .then(Commands.m_82129_("minRadius", FloatArgumentType.floatArg())
                                                .executes(context -> spawnSpeakerRaycast(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "url"),
                                                        FloatArgumentType.getFloat(context, "minRadius"),
                                                        15.0f,
                                                        100,
                                                        1))
                                                .then(Commands.m_82129_("maxRadius", FloatArgumentType.floatArg())
                                                        .executes(context -> spawnSpeakerRaycast(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "url"),
                                                                FloatArgumentType.getFloat(context, "minRadius"),
                                                                FloatArgumentType.getFloat(context, "maxRadius"),
                                                                100,
                                                                1))
                                                        .then(Commands.m_82129_("volume", IntegerArgumentType.integer())
                                                                .executes(context -> spawnSpeakerRaycast(
                                                                        context.getSource(),
                                                                        StringArgumentType.getString(context, "url"),
                                                                        FloatArgumentType.getFloat(context, "minRadius"),
                                                                        FloatArgumentType.getFloat(context, "maxRadius"),
                                                                        IntegerArgumentType.getInteger(context, "volume"),
                                                                        1))
                                                                .then(Commands.m_82129_("loop", BoolArgumentType.bool())
                                                                        .executes(context -> spawnSpeakerRaycast(
                                                                                context.getSource(),
                                                                                StringArgumentType.getString(context, "url"),
                                                                                FloatArgumentType.getFloat(context, "minRadius"),
                                                                                FloatArgumentType.getFloat(context, "maxRadius"),
                                                                                IntegerArgumentType.getInteger(context, "volume"),
                                                                                BoolArgumentType.getBool(context, "loop") ? 0 : 1))
                                                                )
                                                                .then(Commands.m_82129_("repetitions", IntegerArgumentType.integer(0))
                                                                        .executes(context -> spawnSpeakerRaycast(
                                                                                context.getSource(),
                                                                                StringArgumentType.getString(context, "url"),
                                                                                FloatArgumentType.getFloat(context, "minRadius"),
                                                                                FloatArgumentType.getFloat(context, "maxRadius"),
                                                                                IntegerArgumentType.getInteger(context, "volume"),
                                                                                IntegerArgumentType.getInteger(context, "repetitions")))
                                                                )
                                                        )
                                                )
                                        )
                                )
                        )
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("url", StringArgumentType.string())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(getAvailableMedia(context.getSource()), builder))
                                        .then(Commands.m_82129_("minRadius", FloatArgumentType.floatArg())
                                                .then(Commands.m_82129_("maxRadius", FloatArgumentType.floatArg())
                                                        .then(Commands.m_82129_("volume", IntegerArgumentType.integer())
                                                                .then(Commands.m_82129_("loop", BoolArgumentType.bool())
                                                                        .executes(context -> setSpeakerMedia(
                                                                                context.getSource(),
                                                                                StringArgumentType.getString(context, "url"),
                                                                                FloatArgumentType.getFloat(context, "minRadius"),
                                                                                FloatArgumentType.getFloat(context, "maxRadius"),
                                                                                IntegerArgumentType.getInteger(context, "volume"),
                                                                                BoolArgumentType.getBool(context, "loop") ? 0 : 1))
                                                                )
                                                                .then(Commands.m_82129_("repetitions", IntegerArgumentType.integer(0))
                                                                        .executes(context -> setSpeakerMedia(
                                                                                context.getSource(),
                                                                                StringArgumentType.getString(context, "url"),
                                                                                FloatArgumentType.getFloat(context, "minRadius"),
                                                                                FloatArgumentType.getFloat(context, "maxRadius"),
                                                                                IntegerArgumentType.getInteger(context, "volume"),
                                                                                IntegerArgumentType.getInteger(context, "repetitions")))
                                                                )
                                                                .executes(context -> setSpeakerMedia(
                                                                        context.getSource(),
                                                                        StringArgumentType.getString(context, "url"),
                                                                        FloatArgumentType.getFloat(context, "minRadius"),
                                                                        FloatArgumentType.getFloat(context, "maxRadius"),
                                                                        IntegerArgumentType.getInteger(context, "volume"),
                                                                        1))
                                                        )
                                                        .executes(context -> setSpeakerMedia(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "url"),
                                                                FloatArgumentType.getFloat(context, "minRadius"),
                                                                FloatArgumentType.getFloat(context, "maxRadius"),
                                                                100,
                                                                1))
                                                )
                                                .executes(context -> setSpeakerMedia(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "url"),
                                                        FloatArgumentType.getFloat(context, "minRadius"),
                                                        15.0f,
                                                        100,
                                                        1))
                                        )
                                        .executes(context -> setSpeakerMedia(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "url"),
                                                5.0f,
                                                15.0f,
                                                100,
                                                1))
                                )
                        )
                        .then(Commands.m_82127_("remove")
                                .executes(context -> removeSpeaker(context.getSource()))
                        )
                        .then(Commands.m_82127_("queue")
                                .then(Commands.m_82129_("url", StringArgumentType.string())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(getAvailableMedia(context.getSource()), builder))
                                        .executes(context -> addSpeakerQueue(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "url"))
                                        )
                                )
                        )
                        .then(Commands.m_82127_("skip")
                                .executes(context -> skipSpeaker(context.getSource()))
                        )
                        .then(Commands.m_82127_("playlist")
                                .executes(context -> showSpeakerPlaylist(context.getSource()))
                        )
                        .then(Commands.m_82127_("clear")
                                .executes(context -> clearSpeakerQueue(context.getSource()))
                        )
                )
        );
        // Sends one StopAudioMessage to each selected player and returns the number of selected
        // players as the command result.
        dispatcher.register(Commands.m_82127_("stopaudio")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .executes(context -> {
                            // The selector is resolved once, and the same collection drives both
                            // the sending loop and the reported count.
                            Collection<ServerPlayer> targets = EntityArgument.m_91477_(context, "targets");
                            for (ServerPlayer player : targets) {
                                PacketHandler.sendTo(new StopAudioMessage(), player);
                            }
                            context.getSource().m_243053_(Component.m_237113_("Stopped audio for " + targets.size() + " players."));
                            return targets.size();
                        })
                )
        );
    }

    /**
     * Resolves audio to a URL and sends a PlayAudioMessage to each target. Returns the number of
     * targets, or 0 after an error message to the source when nothing is found. The steps match
     * resolveUrl, except that a registered name whose file is missing gets its own error message
     * instead of an empty result.
     */
    private static int playAudio(
            CommandSourceStack source,
            Collection<ServerPlayer> targets,
            String audio,
            int volume) {

        // The parent of the datapacks folder is taken as the world folder, and both play/audio and
        // datapacks are resolved from it.
        Path datapacksPath = source.m_81377_().m_129843_(LevelResource.f_78180_);
        Path worldPath = datapacksPath.getParent();
        Path worldAudioDir = worldPath.resolve("play").resolve("audio");
        // Stays empty until a branch below finds a source. After the local folder search, an empty
        // url means nothing matched.
        String url = "";
        // The registry is consulted first, so a registered name wins over a file in play/audio
        // with the same name.
        AudioDatapackLoader.AudioMetadata metadata = AudioDatapackLoader.getAudio(audio);

        if (metadata != null) {
            String filePathStr = metadata.filePath();

            // A registered http or https path is used unchanged, with no check that it can be
            // reached.
            if (filePathStr.startsWith("http://") || filePathStr.startsWith("https://")) {
                url = filePathStr;
            } else {
                // A relative registered path is looked for directly under datapacks, then under
                // datapacks/data. For example, pack/sounds/a.ogg is tried as
                // datapacks/pack/sounds/a.ogg and then as datapacks/data/pack/sounds/a.ogg.
                Path file = worldPath.resolve("datapacks").resolve(filePathStr);
                if (!Files.exists(file)) {
                    file = worldPath.resolve("datapacks").resolve("data").resolve(filePathStr);
                }
                if (Files.exists(file)) {
                    Path relativePath = worldPath.resolve("datapacks").relativize(file);
                    url = "server://datapacks/" + relativePath.toString().replace("\\", "/");
                } else {
                    // A registered name whose file is in neither place stops here; it does not
                    // fall back to the URL check or the play/audio folder.
                    source.m_81352_(Component.m_237113_("Audio file does not exist in the datapack: " + audio));
                    return 0;
                }
            }
        } else if (audio.startsWith("http://") || audio.startsWith("https://") || ResourceValidator.isValidVideoURL(audio)) {
            url = audio;
        } else {
            // Removes every '..', '/' and '\' so the result has no path separators. For example,
            // ../x.ogg becomes /x.ogg after the first replace and x.ogg after the second.
            String cleanName = audio.replace("..", "").replace("/", "").replace("\\", "");
            Path localAudioFile = worldAudioDir.resolve(cleanName);
            // An exact file name match, extension included, is tried first. Directories are
            // excluded, so a folder with that name does not count.
            if (Files.exists(localAudioFile) && !Files.isDirectory(localAudioFile)) {
                url = "server://play/audio/" + cleanName;
            } else {
                // Fallback: the first regular file whose name up to its last dot equals cleanName,
                // ignoring case, so song and SONG both match Song.mp3. When several files match,
                // such as song.mp3 and song.ogg, the order of Files.list decides which wins. If
                // the folder is missing or cannot be listed, the exception is swallowed and url
                // stays empty.
                try (Stream<Path> stream = Files.list(worldAudioDir)) {
                    Optional<Path> match = stream
                            .filter(p -> !Files.isDirectory(p))
                            .filter(p -> {
                                String name = p.getFileName().toString();
                                // lastIndexOf keeps earlier dots in the base name, so my.song.ogg
                                // has base name my.song. A dot at index 0, as in .ogg, makes the
                                // file fail the test below.
                                int dotIndex = name.lastIndexOf('.');
                                if (dotIndex > 0) {
                                    String baseName = name.substring(0, dotIndex);
                                    return baseName.equalsIgnoreCase(cleanName);
                                }
                                return false;
                            })
                            .findFirst();
                    if (match.isPresent()) {
                        // The URL carries the stored file name with its real extension and case,
                        // not the name that was typed.
                        url = "server://play/audio/" + match.get().getFileName().toString();
                    }
                } catch (Exception ignored) {}
            }

            // Only reached for names that are neither registered nor URLs, so an empty url here
            // means both local lookups failed.
            if (url.isEmpty()) {
                source.m_81352_(Component.m_237113_("Audio not found. Please provide a valid URL, registered datapack namespace, or place the file in 'play/audio'."));
                return 0;
            }
        }

        long startTimestamp = System.currentTimeMillis();

        long elapsedTime = System.currentTimeMillis() - startTimestamp;

        // The port is read once per command and sent in every message along with the URL.
        int httpPort = EmbeddedHttpServer.getActivePort();

        for (ServerPlayer player : targets) {
            // Each player gets its own message with elapsedTime, the resolved url, httpPort and
            // the volume as typed. The volume argument has no bounds, so any int reaches the
            // message.
            PacketHandler.sendTo(new PlayAudioMessage(elapsedTime, url, volume, httpPort), player);
        }

        // The feedback shows the name as typed, not the resolved URL.
        source.m_243053_(Component.m_237113_("Playing audio: " + audio + " for " + targets.size() + " players."));

        return targets.size();
    }

    /**
     * Supplies suggestions for every audio and url argument: the registry keys plus the base names
     * of the files in play/audio. The set removes duplicates, so a registered name that equals a
     * file's base name appears once. A file with no dot, or whose only dot is at index 0 such as
     * .ogg, is suggested by its full name. A missing folder is skipped, and a listing error is
     * swallowed, leaving only the registry keys.
     */
    private static Set<String> getAvailableMedia(CommandSourceStack source) {
        // The keys are copied into a new HashSet so the file names added below go into this set
        // and not into the registry's key set.
        Set<String> suggestions = new HashSet<>(AudioDatapackLoader.getAudioRegistry().keySet());

        Path datapacksPath = source.m_81377_().m_129843_(LevelResource.f_78180_);
        Path worldPath = datapacksPath.getParent();
        Path audioDir = worldPath.resolve("play").resolve("audio");

        if (Files.exists(audioDir)) {
            try (Stream<Path> stream = Files.list(audioDir)) {
                stream.filter(p -> !Files.isDirectory(p)).forEach(p -> {
                    String name = p.getFileName().toString();
                    int dotIndex = name.lastIndexOf('.');
                    suggestions.add(dotIndex > 0 ? name.substring(0, dotIndex) : name);
                });
            } catch (Exception ignored) {}
        }

        return suggestions;
    }

    /**
     * Loads registry entries from the datapacks folder itself and then from each entry inside it,
     * and creates play/audio if it is missing. Returns 1 and reports the registry size on success.
     * Any exception stops the remaining steps and is reported with its message, returning 0.
     */
    private static int reloadResources(CommandSourceStack source) {
        // Sent before any work starts, so the source sees this line even when the reload then
        // fails.
        source.m_243053_(Component.m_237113_("Reloading local server audios and datapacks..."));
        try {
            Path datapacksPath = source.m_81377_().m_129843_(LevelResource.f_78180_);
            AudioDatapackLoader.loadAudiosFromDatapacks(datapacksPath);
            // Installed packs each sit in their own subfolder of datapacks
            try (Stream<Path> packs = Files.list(datapacksPath)) {
                // Files.list yields plain files as well as folders, and every entry is handed to
                // loadAudiosFromDatapacks.
                packs.forEach(AudioDatapackLoader::loadAudiosFromDatapacks);
            }

            // Creating play/audio here, parents included, means later lookups and suggestions find
            // the folder even in a new world.
            Path worldAudioDir = datapacksPath.getParent().resolve("play").resolve("audio");
            if (!Files.exists(worldAudioDir)) {
                Files.createDirectories(worldAudioDir);
            }

            // The count covers only registry entries; files in play/audio are not included.
            int registeredAudios =
                    AudioDatapackLoader.getAudioRegistry().size();
            source.m_243053_(Component.m_237113_("Successfully reloaded! Found " + registeredAudios + " registered datapack audio(s)."));

            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Error during reload: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Runs the same lookup as playAudio but returns the URL, or an empty string when nothing is
     * found. The speaker handlers treat the empty string as "Media not found.". Unregistered names
     * are checked as URLs, then as an exact file in play/audio, then by case-insensitive base
     * name. A registered name whose file is missing also yields an empty string.
     */
    private static String resolveUrl(CommandSourceStack source, String media) {
        Path datapacksPath = source.m_81377_().m_129843_(LevelResource.f_78180_);
        Path worldPath = datapacksPath.getParent();
        Path worldAudioDir = worldPath.resolve("play").resolve("audio");
        AudioDatapackLoader.AudioMetadata metadata = AudioDatapackLoader.getAudio(media);
        if (metadata == null) {
            if (media.startsWith("http://") || media.startsWith("https://") || ResourceValidator.isValidVideoURL(media)) {
                return media;
            }
            // The same stripping as in playAudio, so cleanName never contains a path separator.
            String cleanName = media.replace("..", "").replace("/", "").replace("\\", "");
            Path localAudioFile = worldAudioDir.resolve(cleanName);
            if (Files.exists(localAudioFile) && !Files.isDirectory(localAudioFile)) {
                return "server://play/audio/" + cleanName;
            }
            // A missing or unreadable play/audio folder throws here. The exception is swallowed
            // and the method falls through to the empty result.
            try (Stream<Path> stream = Files.list(worldAudioDir)) {
                Optional<Path> match = stream
                        .filter(p -> !Files.isDirectory(p))
                        .filter(p -> {
                            String name = p.getFileName().toString();
                            int dotIndex = name.lastIndexOf('.');
                            // dotIndex > 0 rejects files with no dot and names whose only dot is
                            // the first character, before the base name is compared ignoring case.
                            // For example, Intro.OGG matches intro.
                            return dotIndex > 0 && name.substring(0, dotIndex).equalsIgnoreCase(cleanName);
                        })
                        .findFirst();
                if (match.isPresent()) {
                    return "server://play/audio/" + match.get().getFileName().toString();
                }
            } catch (Exception ignored) {}
            return "";
        }
        String filePathStr = metadata.filePath();
        if (filePathStr.startsWith("http://") || filePathStr.startsWith("https://")) {
            return filePathStr;
        }
        Path file = worldPath.resolve("datapacks").resolve(filePathStr);
        if (!Files.exists(file)) {
            file = worldPath.resolve("datapacks").resolve("data").resolve(filePathStr);
        }
        if (Files.exists(file)) {
            Path relativePath = worldPath.resolve("datapacks").relativize(file);
            return "server://datapacks/" + relativePath.toString().replace("\\", "/");
        }
        return "";
    }

    /**
     * Creates a speaker entity at pos, sets it up and passes it to level.m_7967_, returning 1. An
     * empty url is allowed and produces a speaker with an empty URL whose playing flag is false. A
     * non-empty url that resolveUrl cannot resolve returns 0 before any entity is created.
     */
    private static int spawnSpeaker(CommandSourceStack source, Vec3 pos, String url, float minRadius, float maxRadius, int volume, int repetitions) {
        // The guard keeps an empty url from going through the registry and folder lookups, so only
        // real input can turn into "Media not found.".
        String finalUrl = url.isEmpty() ? "" : resolveUrl(source, url);
        if (!url.isEmpty() && finalUrl.isEmpty()) {
            source.m_81352_(Component.m_237113_("Media not found."));
            return 0;
        }

        ServerLevel level = source.m_81372_();
        // The speaker is built in the source's level from the three components of pos.
        AudioSpeakerEntity speaker = new AudioSpeakerEntity(level, pos.f_82479_, pos.f_82480_, pos.f_82481_);

        speaker.setUrl(finalUrl);
        speaker.setMinRadius(minRadius);
        speaker.setMaxRadius(maxRadius);
        speaker.setVolume(volume);
        speaker.setRepetitions(repetitions);
        // Playing is switched on only when there is a URL to play.
        speaker.setPlaying(!finalUrl.isEmpty());

        // All setters run before the entity is passed to the level, so its values are already in
        // place when the level receives it.
        level.m_7967_(speaker);

        source.m_288197_(() -> Component.m_237113_("Altavoz creado correctamente."), true);
        return 1;
    }

    /**
     * Places a speaker at the point the calling player is looking at, then delegates to
     * spawnSpeaker with the same arguments. Only a ServerPlayer source gets past the first check.
     * The hit result comes from m_19907_ with 128.0 as its first argument. A result of type MISS
     * fails with 0, and any other type uses m_82450_ of the result as the position.
     */
    private static int spawnSpeakerRaycast(CommandSourceStack source, String url, float minRadius, float maxRadius, int volume, int repetitions) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            HitResult hitResult = player.m_19907_(128.0D, 1.0F, false);
            if (hitResult.m_6662_() == HitResult.Type.MISS) {
                source.m_81352_(Component.m_237113_("No estás mirando a ningún bloque o entidad para colocar el altavoz."));
                return 0;
            }
            Vec3 pos = hitResult.m_82450_();
            return spawnSpeaker(source, pos, url, minRadius, maxRadius, volume, repetitions);
        } else {
            source.m_81352_(Component.m_237113_("Solo los jugadores pueden usar este comando con raycast."));
            return 0;
        }
    }

    /**
     * Finds an AudioSpeakerEntity along the player's view. The end point is start plus the look
     * components each scaled by 20, and the search box is the player's box extended by the same
     * scaled components and grown by 1.0. The last argument, 20.0 * 20.0 = 400, is the square of
     * that 20 factor. Returns null for a source that is not a ServerPlayer, for no hit, or for a
     * result that is not of type ENTITY; every caller checks for null and reports it.
     */
    private static AudioSpeakerEntity getTargetedSpeaker(CommandSourceStack source) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            Vec3 start = player.m_20299_(1.0f);
            Vec3 look = player.m_20252_(1.0f);
            Vec3 end = start.m_82520_(look.f_82479_ * 20.0, look.f_82480_ * 20.0, look.f_82481_ * 20.0);
            AABB searchBox = player.m_20191_().m_82363_(look.f_82479_ * 20.0, look.f_82480_ * 20.0, look.f_82481_ * 20.0).m_82400_(1.0);
            EntityHitResult hitResult = ProjectileUtil.m_37287_(player, start, end, searchBox, e -> e instanceof AudioSpeakerEntity, 20.0 * 20.0);
            // The null check comes first because the search can return no result at all. The cast
            // relies on the filter having admitted only AudioSpeakerEntity instances.
            if (hitResult != null && hitResult.m_6662_() == HitResult.Type.ENTITY) {
                return (AudioSpeakerEntity) hitResult.m_82443_();
            }
        }
        return null;
    }

    /**
     * Replaces the targeted speaker's URL, radii, volume and repetitions, then sets it playing.
     * The speaker is looked up before the URL is resolved, so with no speaker in view the caller
     * gets the speaker message even if the URL is also bad. Both checks return before any setter
     * runs, so a failure leaves the speaker unchanged.
     */
    private static int setSpeakerMedia(CommandSourceStack source, String url, float minRadius, float maxRadius, int volume, int repetitions) {
        AudioSpeakerEntity speaker = getTargetedSpeaker(source);
        if (speaker == null) {
            source.m_81352_(Component.m_237113_("No estás mirando a ningún altavoz de audio."));
            return 0;
        }

        // resolveUrl signals failure only by returning an empty string, which is why emptiness is
        // the test here.
        String finalUrl = resolveUrl(source, url);
        if (finalUrl.isEmpty()) {
            source.m_81352_(Component.m_237113_("Media not found."));
            return 0;
        }

        speaker.setUrl(finalUrl);
        speaker.setMinRadius(minRadius);
        speaker.setMaxRadius(maxRadius);
        speaker.setVolume(volume);
        speaker.setRepetitions(repetitions);
        // Unlike spawnSpeaker, set always marks the speaker as playing, because an empty URL has
        // already been rejected above.
        speaker.setPlaying(true);

        source.m_288197_(() -> Component.m_237113_("Medio del altavoz actualizado."), true);
        return 1;
    }

    /**
     * Calls m_146870_ on the speaker in view. Returns 0 with an error message when no speaker is
     * found.
     */
    private static int removeSpeaker(CommandSourceStack source) {
        AudioSpeakerEntity speaker = getTargetedSpeaker(source);
        if (speaker == null) {
            source.m_81352_(Component.m_237113_("No estás mirando a ningún altavoz de audio."));
            return 0;
        }
        speaker.m_146870_();
        source.m_288197_(() -> Component.m_237113_("Altavoz eliminado."), true);
        return 1;
    }

    /**
     * Adds the resolved URL, not the name as typed, to the targeted speaker's queue, so queued
     * entries are the same kind of address that set stores. Fails with 0 when no speaker is in
     * view or the name does not resolve.
     */
    private static int addSpeakerQueue(CommandSourceStack source, String url) {
        AudioSpeakerEntity speaker = getTargetedSpeaker(source);
        if (speaker == null) {
            source.m_81352_(Component.m_237113_("No estás mirando a ningún altavoz de audio."));
            return 0;
        }
        String finalUrl = resolveUrl(source, url);
        if (finalUrl.isEmpty()) {
            source.m_81352_(Component.m_237113_("Media not found."));
            return 0;
        }
        speaker.addToQueue(finalUrl);
        source.m_288197_(() -> Component.m_237113_("Audio añadido a la cola del altavoz."), true);
        return 1;
    }

    /**
     * Calls skip on the targeted speaker; which audio comes next is decided by AudioSpeakerEntity.
     * The success message is sent without checking whether anything was queued.
     */
    private static int skipSpeaker(CommandSourceStack source) {
        AudioSpeakerEntity speaker = getTargetedSpeaker(source);
        if (speaker == null) {
            source.m_81352_(Component.m_237113_("No estás mirando a ningún altavoz de audio."));
            return 0;
        }
        speaker.skip();
        source.m_288197_(() -> Component.m_237113_("Siguiente audio reproducido."), true);
        return 1;
    }

    /**
     * Prints the targeted speaker's current URL, or (Ninguno) when it is empty, then each queued
     * URL numbered from 1 in the queue's iteration order. It reads the entity's queue field
     * directly instead of going through a method.
     */
    private static int showSpeakerPlaylist(CommandSourceStack source) {
        AudioSpeakerEntity speaker = getTargetedSpeaker(source);
        if (speaker == null) {
            source.m_81352_(Component.m_237113_("No estás mirando a ningún altavoz de audio."));
            return 0;
        }
        
        String current = speaker.getUrl();
        // The listing lines pass false as the second argument, where the speaker-changing commands
        // pass true.
        source.m_288197_(() -> Component.m_237113_("--- Cola del Altavoz ---"), false);
        source.m_288197_(() -> Component.m_237113_("Actual: " + (current.isEmpty() ? "(Ninguno)" : current)), false);
        
        int index = 1;
        for (String url : speaker.queue) {
            // index changes on every pass, so its current value is copied into i: the lambda can
            // only capture effectively final locals.
            int i = index++;
            source.m_288197_(() -> Component.m_237113_("[" + i + "] " + url), false);
        }
        return 1;
    }

    /**
     * Empties the targeted speaker's queue through clearQueue; this method does not change the
     * current URL itself. Returns 0 when no speaker is in view.
     */
    private static int clearSpeakerQueue(CommandSourceStack source) {
        AudioSpeakerEntity speaker = getTargetedSpeaker(source);
        if (speaker == null) {
            source.m_81352_(Component.m_237113_("No estás mirando a ningún altavoz de audio."));
            return 0;
        }
        speaker.clearQueue();
        source.m_288197_(() -> Component.m_237113_("Cola del altavoz limpiada."), true);
        return 1;
    }
}

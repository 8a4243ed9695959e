package mb.bartra.multimedia.server.playvideo.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import mb.bartra.multimedia.server.datapack.VideoDatapackLoader;
import mb.bartra.multimedia.server.entity.VideoPolygonEntity;
import mb.bartra.multimedia.server.http.EmbeddedHttpServer;
import mb.bartra.multimedia.server.playvideo.network.PacketHandler;
import mb.bartra.multimedia.server.playvideo.network.message.PlayVideoMessage;
import mb.bartra.multimedia.server.playvideo.network.message.StopVideoMessage;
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
 * Holds only static members. The private handlers are reached only through the lambdas that
 * register installs, so register must run with a dispatcher before any of them can execute.
 */
public class PlayVideoCommand {
  
  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // Root command: /playvideo reload and /playvideo <targets> <video> [volume] [canLeave]
    dispatcher.register(Commands
        .m_82127_("playvideo")
        .requires(source -> source.m_6761_(2))
        .then(Commands.m_82127_("reload")
            .executes(context -> reloadResources(context.getSource())))
        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
            .then(Commands.m_82129_("video", StringArgumentType.string())
                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(getAvailableMedia(context.getSource()), builder))
                .then(Commands.m_82129_("volume", IntegerArgumentType.integer())
                    .then(Commands.m_82129_("canLeave", BoolArgumentType.bool())
                        .executes(context -> playVideo(
                            context.getSource(),
                            EntityArgument.m_91477_(context, "targets"),
                            StringArgumentType.getString(context, "video"),
                            IntegerArgumentType.getInteger(context, "volume"),
                            BoolArgumentType.getBool(context, "canLeave")
                        ))
                    )
                    .executes(context -> playVideo(
                        context.getSource(),
                        EntityArgument.m_91477_(context, "targets"),
                        StringArgumentType.getString(context, "video"),
                        IntegerArgumentType.getInteger(context, "volume"),
                        false
                    ))
                )
                .executes(context -> playVideo(
                    context.getSource(),
                    EntityArgument.m_91477_(context, "targets"),
                    StringArgumentType.getString(context, "video"),
                    100, // Default volume
                    false
                ))
            )
        )
    );

    // Canvas command tree
    dispatcher.register(Commands.m_82127_("playvideo")
        .requires(source -> source.m_6761_(2))
        .then(Commands.m_82127_("canvas")
            // CRUD operations
            .then(Commands.m_82127_("spawn")
                .then(Commands.m_82129_("pos1", Vec3Argument.m_120841_())
                    // Raycast mode
                    .executes(context -> spawnCanvasRaycast(
                        context.getSource(),
                        Vec3Argument.m_120844_(context, "pos1"),
                        "", 100, 1, true // Default media params
                    ))
                    // Exact coords mode
                    .then(Commands.m_82129_("pos2", Vec3Argument.m_120841_())
                        .executes(context -> spawnCanvas(
                            context.getSource(),
                            Vec3Argument.m_120844_(context, "pos1"),
                            Vec3Argument.m_120844_(context, "pos2"),
                            "", 100, 1, true
                        ))
                        .then(Commands.m_82129_("url", StringArgumentType.string())
                            .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(getAvailableMedia(context.getSource()), builder))
                            .executes(context -> spawnCanvas(
                                context.getSource(),
                                Vec3Argument.m_120844_(context, "pos1"),
                                Vec3Argument.m_120844_(context, "pos2"),
                                StringArgumentType.getString(context, "url"),
                                100, 1, true
                            ))
                            .then(Commands.m_82129_("volume", IntegerArgumentType.integer())
                                .executes(context -> spawnCanvas(
                                    context.getSource(),
                                    Vec3Argument.m_120844_(context, "pos1"),
                                    Vec3Argument.m_120844_(context, "pos2"),
                                    StringArgumentType.getString(context, "url"),
                                    IntegerArgumentType.getInteger(context, "volume"), 1, true
                                ))
                                .then(Commands.m_82129_("loop", BoolArgumentType.bool())
                                    .executes(context -> spawnCanvas(
                                        context.getSource(),
                                        Vec3Argument.m_120844_(context, "pos1"),
                                        Vec3Argument.m_120844_(context, "pos2"),
                                        StringArgumentType.getString(context, "url"),
                                        IntegerArgumentType.getInteger(context, "volume"),
                                        BoolArgumentType.getBool(context, "loop") ? 0 : 1, 
                                        true
                                    ))
                                    .then(Commands.m_82129_("isDual", BoolArgumentType.bool())
                                        .executes(context -> spawnCanvas(
                                            context.getSource(),
                                            Vec3Argument.m_120844_(context, "pos1"),
                                            Vec3Argument.m_120844_(context, "pos2"),
                                            StringArgumentType.getString(context, "url"),
                                            IntegerArgumentType.getInteger(context, "volume"),
                                            BoolArgumentType.getBool(context, "loop") ? 0 : 1, 
                                            BoolArgumentType.getBool(context, "isDual")
                                        ))
                                    )
                                )
                                .then(Commands.m_82129_("repetitions", IntegerArgumentType.integer(0))
                                    .executes(context -> spawnCanvas(
                                        context.getSource(),
                                        Vec3Argument.m_120844_(context, "pos1"),
                                        Vec3Argument.m_120844_(context, "pos2"),
                                        StringArgumentType.getString(context, "url"),
                                        IntegerArgumentType.getInteger(context, "volume"),
                                        IntegerArgumentType.getInteger(context, "repetitions"),
                                        true
                                    ))
                                    .then(Commands.m_82129_("isDual", BoolArgumentType.bool())
                                        .executes(context -> spawnCanvas(
                                            context.getSource(),
                                            Vec3Argument.m_120844_(context, "pos1"),
                                            Vec3Argument.m_120844_(context, "pos2"),
                                            StringArgumentType.getString(context, "url"),
                                            IntegerArgumentType.getInteger(context, "volume"),
                                            IntegerArgumentType.getInteger(context, "repetitions"),
                                            BoolArgumentType.getBool(context, "isDual")
                                        ))
                                    )
                                )
                            )
                        )
                    )
                    .then(Commands.m_82129_("url", StringArgumentType.string())
                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(getAvailableMedia(context.getSource()), builder))
                        .executes(context -> spawnCanvasRaycast(
                            context.getSource(),
                            Vec3Argument.m_120844_(context, "pos1"),
                            StringArgumentType.getString(context, "url"),
                            100, 1, true
                        ))
                        .then(Commands.m_82129_("volume", IntegerArgumentType.integer())
                            .executes(context -> spawnCanvasRaycast(
                                context.getSource(),
                                Vec3Argument.m_120844_(context, "pos1"),
                                StringArgumentType.getString(context, "url"),
                                IntegerArgumentType.getInteger(context, "volume"), 1, true
                            ))
                            .then(Commands.m_82129_("loop", BoolArgumentType.bool())
                                .executes(context -> spawnCanvasRaycast(
                                    context.getSource(),
                                    Vec3Argument.m_120844_(context, "pos1"),
                                    StringArgumentType.getString(context, "url"),
                                    IntegerArgumentType.getInteger(context, "volume"),
                                    BoolArgumentType.getBool(context, "loop") ? 0 : 1, 
                                    true
                                ))
                                .then(Commands.m_82129_("isDual", BoolArgumentType.bool())
                                    .executes(context -> spawnCanvasRaycast(
                                        context.getSource(),
                                        Vec3Argument.m_120844_(context, "pos1"),
                                        StringArgumentType.getString(context, "url"),
                                        IntegerArgumentType.getInteger(context, "volume"),
                                        BoolArgumentType.getBool(context, "loop") ? 0 : 1, 
                                        BoolArgumentType.getBool(context, "isDual")
                                    ))
                                )
                            )
                            .then(Commands.m_82129_("repetitions", IntegerArgumentType.integer(0))
                                .executes(context -> spawnCanvasRaycast(
                                    context.getSource(),
                                    Vec3Argument.m_120844_(context, "pos1"),
                                    StringArgumentType.getString(context, "url"),
                                    IntegerArgumentType.getInteger(context, "volume"),
                                    IntegerArgumentType.getInteger(context, "repetitions"),
                                    true
                                ))
                                .then(Commands.m_82129_("isDual", BoolArgumentType.bool())
                                    .executes(context -> spawnCanvasRaycast(
                                        context.getSource(),
                                        Vec3Argument.m_120844_(context, "pos1"),
                                        StringArgumentType.getString(context, "url"),
                                        IntegerArgumentType.getInteger(context, "volume"),
                                        IntegerArgumentType.getInteger(context, "repetitions"),
                                        BoolArgumentType.getBool(context, "isDual")
                                    ))
                                )
                            )
                        )
                    )
                )
            )
            .then(Commands.m_82127_("set")
                .then(Commands.m_82129_("url", StringArgumentType.string())
                  .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(getAvailableMedia(context.getSource()), builder))
                    .then(Commands.m_82129_("volume", IntegerArgumentType.integer())
                        .then(Commands.m_82129_("loop", BoolArgumentType.bool())
                            .executes(context -> setCanvasMedia(
                                context.getSource(),
                                StringArgumentType.getString(context, "url"),
                                IntegerArgumentType.getInteger(context, "volume"),
                                BoolArgumentType.getBool(context, "loop") ? 0 : 1
                            ))
                        )
                        .then(Commands.m_82129_("repetitions", IntegerArgumentType.integer(0))
                            .executes(context -> setCanvasMedia(
                                context.getSource(),
                                StringArgumentType.getString(context, "url"),
                                IntegerArgumentType.getInteger(context, "volume"),
                                IntegerArgumentType.getInteger(context, "repetitions")
                            ))
                        )
                        .executes(context -> setCanvasMedia(
                            context.getSource(),
                            StringArgumentType.getString(context, "url"),
                            IntegerArgumentType.getInteger(context, "volume"),
                            1 // Default repetitions
                        ))
                    )
                    .executes(context -> setCanvasMedia(
                        context.getSource(),
                        StringArgumentType.getString(context, "url"),
                        100, 1 // Default volume and repetitions
                    ))
                )
            )
            .then(Commands.m_82127_("remove")
                .executes(context -> removeCanvas(context.getSource()))
            )

            // Video queue
            .then(Commands.m_82127_("queue")
                .then(Commands.m_82129_("url", StringArgumentType.string())
                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(getAvailableMedia(context.getSource()), builder))
                    .executes(context -> addCanvasQueue(
                        context.getSource(),
                        StringArgumentType.getString(context, "url")
                    ))
                )
            )
            .then(Commands.m_82127_("skip")
                .executes(context -> skipCanvas(context.getSource()))
            )
            .then(Commands.m_82127_("playlist")
                .executes(context -> showCanvasPlaylist(context.getSource()))
            )
            .then(Commands.m_82127_("clear")
                .executes(context -> clearCanvasQueue(context.getSource()))
            )
        )
    );

    // Root command: /stopvideo <targets>
    dispatcher.register(Commands
        .m_82127_("stopvideo")
        .requires(source -> source.m_6761_(2))
        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
            .executes(context -> {
              // Each selected player gets its own StopVideoMessage. The number of targets is both
              // reported and returned, so the command result equals the number of players
              // messaged.
              Collection<ServerPlayer> targets = EntityArgument.m_91477_(context, "targets");
              for (ServerPlayer player : targets) {
                PacketHandler.sendTo(new StopVideoMessage(), player);
              }
              context.getSource().m_243053_(Component.m_237113_("Stopped video for " + targets.size() + " players."));
              return targets.size();
            })
        )
    );
  }
  
  /**
   * Resolves video to a url in the order datapack id, direct URL, world file, then sends it with
   * volume, canLeave and the embedded HTTP port to every target. Returns the target count, or 0
   * with an error when a datapack entry's local file or a fallback file cannot be found. Unlike
   * resolveUrl, this path reports the datapack case and the not-found case with different
   * messages.
   */
  private static int playVideo(CommandSourceStack source, Collection<ServerPlayer> targets, String video, int volume, boolean canLeave) {
    String url = "";
    
    // The world folder is taken as the parent of the datapacks path, and play/video and play/audio
    // are resolved under it. None of these directories need to exist here: a missing one only
    // makes Files.list throw inside the ignored catch blocks below, which leaves url empty.
    var datapacksPath = source.m_81377_().m_129843_(LevelResource.f_78180_);
    var worldPath = datapacksPath.getParent();
    var worldVideosDir = worldPath.resolve("play").resolve("video");
    var worldAudioDir = worldPath.resolve("play").resolve("audio");
    
    // 1. Check if it is a registered id in our datapacks (Highest Priority for Server)
    VideoDatapackLoader.VideoMetadata metadata = VideoDatapackLoader.getVideo(video);
    // A registered id wins even when video itself looks like a URL. Only the metadata's filePath
    // decides between the web branch and the local-file branch.
    if (metadata != null) {
      String filePathStr = metadata.filePath();
      if (filePathStr.startsWith("http://") || filePathStr.startsWith("https://")) {
        // Online datapack video
        url = filePathStr;
      } else {
        // Local datapack file, served as server://datapacks/
        var file = worldPath.resolve("datapacks").resolve(filePathStr);
        // The file is looked up first directly under datapacks and then under datapacks/data. For
        // a filePath of mypack/clip.mp4, the first try is datapacks/mypack/clip.mp4 and the second
        // is datapacks/data/mypack/clip.mp4.
        if (!Files.exists(file)) {
          file = worldPath.resolve("datapacks").resolve("data").resolve(filePathStr);
        }
        if (!Files.exists(file)) {
          source.m_81352_(Component.m_237113_("Video file does not exist in the datapack: " + video));
          return 0;
        }
        var relativePath = worldPath.resolve("datapacks").relativize(file);
        url = "server://datapacks/" + relativePath.toString().replace("\\", "/");
      }
    }
    // 2. If not registered, check if it's a direct full URL
    else if (video.startsWith("http://") || video.startsWith("https://") || ResourceValidator.isValidVideoURL(video)) {
      // Any http(s) prefix is accepted here without calling ResourceValidator. The validator is
      // consulted only for strings without that prefix.
      url = video;
    }
    // 3. Fallback: search in the world's play/video and play/audio directories
    else {
      // Stripping '..', '/' and '\' keeps the lookup to a single name inside the directory. For
      // example, ../clips/a.mp4 becomes clipsa.mp4, which is then looked up as one file name.
      String cleanName = video.replace("..", "").replace("/", "").replace("\\", "");
      var localVideoFile = worldVideosDir.resolve(cleanName);
      
      // Check local videos first
      if (Files.exists(localVideoFile) && !Files.isDirectory(localVideoFile)) {
        // An exact file name, extension included, is used as typed without listing the directory.
        url = "server://play/video/" + cleanName;
      } else {
        // Otherwise the name is matched, ignoring case, against each file's name up to its last
        // dot, so intro finds Intro.MP4. The first match in Files.list order is taken, and that
        // order is not defined when two extensions share a base name.
        try (Stream<Path> stream = Files.list(worldVideosDir)) {
          var match = stream
              .filter(p -> !Files.isDirectory(p))
              .filter(p -> {
                String name = p.getFileName().toString();
                int dotIndex = name.lastIndexOf('.');
                // Files with no dot or a leading dot, such as README or .hidden, never match this
                // base-name step. resolveUrl, by contrast, compares such names whole.
                if (dotIndex > 0) {
                  String baseName = name.substring(0, dotIndex);
                  return baseName.equalsIgnoreCase(cleanName);
                }
                return false;
              })
              .findFirst();
          if (match.isPresent()) {
            url = "server://play/video/" + match.get().getFileName().toString();
          }
        } catch (Exception e) {
          // Ignored
        }
      }
      
      // If still not found, check local audios
      if (url.isEmpty()) {
        // Audio is searched only when no video matched, using the same exact-name-then-base-name
        // steps. A video and an audio file with the same base name therefore resolve to the video.
        var localAudioFile = worldAudioDir.resolve(cleanName);
        if (Files.exists(localAudioFile) && !Files.isDirectory(localAudioFile)) {
          url = "server://play/audio/" + cleanName;
        } else {
          try (Stream<Path> stream = Files.list(worldAudioDir)) {
            var match = stream
                .filter(p -> !Files.isDirectory(p))
                .filter(p -> {
                  String name = p.getFileName().toString();
                  int dotIndex = name.lastIndexOf('.');
                  if (dotIndex > 0) {
                    String baseName = name.substring(0, dotIndex);
                    return baseName.equalsIgnoreCase(cleanName);
                  }
                  return false;
                })
                .findFirst();
            if (match.isPresent()) {
              url = "server://play/audio/" + match.get().getFileName().toString();
            }
          } catch (Exception e) {
            // Ignored
          }
        }
      }
      
      // url can only still be empty on this fallback branch, because the datapack branch either
      // sets it or returns early.
      if (url.isEmpty()) {
        source.m_81352_(Component.m_237113_("Media not found. Please provide a valid URL, registered datapack namespace, or place the file in 'play/video' or 'play/audio'."));
        return 0;
      }
    }
    
    // elapsedTime is the difference between two consecutive clock readings, so it is usually 0 or
    // a few milliseconds. It is passed as the first PlayVideoMessage argument.
    long startTimestamp = System.currentTimeMillis();
    long elapsedTime = System.currentTimeMillis() - startTimestamp;
    // The port is read once, so every target receives the same values. Each player still gets its
    // own PlayVideoMessage instance.
    int httpPort = EmbeddedHttpServer.getActivePort();
    for (ServerPlayer player : targets) {
      PacketHandler.sendTo(new PlayVideoMessage(elapsedTime, url, volume, canLeave, httpPort), player);
    }
    
    // The reply names the video argument as typed, not the resolved url.
    source.m_243053_(Component.m_237113_("Playing media: " + video + " for " + targets.size() + " players."));
    return targets.size();
  }
  
  /**
   * Builds tab-completion candidates from the registry ids plus the base names of top-level files
   * in play/video and play/audio. The suggests lambdas call it on each request, so the disk is
   * rescanned every time. Because the result is a set, clip.mp4 and clip.webm add clip only once,
   * and a registry id equal to a file's base name appears once. Names without a dot, or starting
   * with one, are suggested whole, so .hidden is offered as .hidden even though the lookups cannot
   * find it by that name.
   */
  private static Set<String> getAvailableMedia(CommandSourceStack source) {
    // Copying the key set into a new HashSet means adding file names never touches the loader's
    // registry map.
    Set<String> suggestions = new HashSet<>(VideoDatapackLoader.getVideoRegistry().keySet());
    
    var datapacksPath = source.m_81377_().m_129843_(LevelResource.f_78180_);
    var worldPath = datapacksPath.getParent();
    
    // Scan for videos
    var videoDir = worldPath.resolve("play").resolve("video");
    // The exists check skips the exception that listing a missing directory would throw. Any other
    // listing failure is swallowed, keeping only the names gathered before it.
    if (Files.exists(videoDir)) {
      try (Stream<Path> stream = Files.list(videoDir)) {
        stream.filter(p -> !Files.isDirectory(p)).forEach(p -> {
          String name = p.getFileName().toString();
          int dotIndex = name.lastIndexOf('.');
          suggestions.add(dotIndex > 0 ? name.substring(0, dotIndex) : name);
        });
      } catch (Exception e) {
        // Ignored
      }
    }
    
    // Scan for audios
    var audioDir = worldPath.resolve("play").resolve("audio");
    // Audio names go into the same set, so a video and an audio file sharing a base name produce
    // one suggestion.
    if (Files.exists(audioDir)) {
      try (Stream<Path> stream = Files.list(audioDir)) {
        stream.filter(p -> !Files.isDirectory(p)).forEach(p -> {
          String name = p.getFileName().toString();
          int dotIndex = name.lastIndexOf('.');
          suggestions.add(dotIndex > 0 ? name.substring(0, dotIndex) : name);
        });
      } catch (Exception e) {
        // Ignored
      }
    }
    
    return suggestions;
  }
  
  /**
   * Reloads the datapack video registry, makes sure the world's play/video and play/audio
   * directories exist, and reports the registry size afterwards. Any exception from loading,
   * listing or creating directories stops the remaining steps, is reported with its message, and
   * returns 0.
   */
  private static int reloadResources(CommandSourceStack source) {
    source.m_243053_(Component.m_237113_("Reloading local server videos and datapacks..."));

    try {
      var datapacksPath = source.m_81377_().m_129843_(LevelResource.f_78180_);
      // Reload datapack videos
      VideoDatapackLoader.loadVideosFromDatapacks(datapacksPath);
      // Installed packs each sit in their own subfolder of datapacks
      try (Stream<Path> packs = Files.list(datapacksPath)) {
        // After the datapacks directory itself, every entry listed in it is passed to the loader,
        // files included. The loader is therefore called once more than the number of entries.
        packs.forEach(VideoDatapackLoader::loadVideosFromDatapacks);
      }

      // Ensure the world's play/video and play/audio directories exist
      var worldVideosDir = datapacksPath.getParent().resolve("play").resolve("video");
      // Directory creation comes after loading, so a loading failure leaves these directories
      // missing until a later reload succeeds. A missing directory only makes lookups and
      // suggestions find nothing.
      if (!Files.exists(worldVideosDir)) {
        Files.createDirectories(worldVideosDir);
      }

      var worldAudioDir = datapacksPath.getParent().resolve("play").resolve("audio");
      if (!Files.exists(worldAudioDir)) {
        Files.createDirectories(worldAudioDir);
      }

      // The count is read after all loader calls above. It counts registry ids, not files in
      // play/video or play/audio.
      int registeredVideos = VideoDatapackLoader.getVideoRegistry().size();
      source.m_243053_(Component.m_237113_("Successfully reloaded! Found " + registeredVideos + " registered datapack video(s)."));

      return 1;
    } catch (Exception e) {
      source.m_81352_(Component.m_237113_("Error during reload: " + e.getMessage()));
      return 0;
    }
  }

  /**
   * Applies the same datapack-id, URL and world-file order as playVideo but returns the result
   * instead of sending messages. An empty string means nothing was found, and each caller reports
   * that as Media not found. A datapack entry whose local file is missing also yields empty,
   * rather than falling through to the world folders.
   */
  private static String resolveUrl(CommandSourceStack source, String media) {
    var datapacksPath = source.m_81377_().m_129843_(LevelResource.f_78180_);
    var worldPath = datapacksPath.getParent();
    var worldVideosDir = worldPath.resolve("play").resolve("video");
    var worldAudioDir = worldPath.resolve("play").resolve("audio");
    
    VideoDatapackLoader.VideoMetadata metadata = VideoDatapackLoader.getVideo(media);
    if (metadata == null) {
      if (media.startsWith("http://") || media.startsWith("https://") || ResourceValidator.isValidVideoURL(media)) {
        return media;
      } else {
        // Same sanitising as in playVideo, so path separators and '..' in media are removed before
        // the lookup.
        String cleanName = media.replace("..", "").replace("/", "").replace("\\", "");
        var localVideoFile = worldVideosDir.resolve(cleanName);
        if (Files.exists(localVideoFile) && !Files.isDirectory(localVideoFile)) {
          return "server://play/video/" + cleanName;
        } else {
          try (Stream<Path> stream = Files.list(worldVideosDir)) {
            var match = stream
                .filter(p -> !Files.isDirectory(p))
                .filter(p -> {
                  String name = p.getFileName().toString();
                  int dotIndex = name.lastIndexOf('.');
                  // Here a file without a usable dot is compared by its whole name. For example,
                  // readme finds a file named README through the case-insensitive match, which
                  // playVideo's filter would reject.
                  String baseName = dotIndex > 0 ? name.substring(0, dotIndex) : name;
                  return baseName.equalsIgnoreCase(cleanName);
                })
                .findFirst();
            if (match.isPresent()) {
              return "server://play/video/" + match.get().getFileName().toString();
            }
          } catch (Exception ignored) {}
        }
        
        // Reached both when the video directory had no match and when listing it threw. Audio is
        // therefore tried before the method gives up.
        var localAudioFile = worldAudioDir.resolve(cleanName);
        if (Files.exists(localAudioFile) && !Files.isDirectory(localAudioFile)) {
          return "server://play/audio/" + cleanName;
        } else {
          try (Stream<Path> stream = Files.list(worldAudioDir)) {
            var match = stream
                .filter(p -> !Files.isDirectory(p))
                .filter(p -> {
                  String name = p.getFileName().toString();
                  int dotIndex = name.lastIndexOf('.');
                  String baseName = dotIndex > 0 ? name.substring(0, dotIndex) : name;
                  return baseName.equalsIgnoreCase(cleanName);
                })
                .findFirst();
            if (match.isPresent()) {
              return "server://play/audio/" + match.get().getFileName().toString();
            }
          } catch (Exception ignored) {}
        }
        return "";
      }
    } else {
      String filePathStr = metadata.filePath();
      if (filePathStr.startsWith("http://") || filePathStr.startsWith("https://")) {
        return filePathStr;
      } else {
        // Same two-step lookup as playVideo: first datapacks/<filePath>, then
        // datapacks/data/<filePath>.
        var file = worldPath.resolve("datapacks").resolve(filePathStr);
        if (!Files.exists(file)) {
          file = worldPath.resolve("datapacks").resolve("data").resolve(filePathStr);
        }
        if (Files.exists(file)) {
          var relativePath = worldPath.resolve("datapacks").relativize(file);
          return "server://datapacks/" + relativePath.toString().replace("\\", "/");
        }
        // A missing local datapack file gives empty here, with no separate datapack-specific
        // message.
        return "";
      }
    }
  }
  
  /**
   * Creates a VideoPolygonEntity spanning pos1 and pos2 and adds it to the source's level through
   * m_7967_. An empty url is allowed and creates a blank canvas. A non-empty url that resolves to
   * nothing aborts before any entity is made. The front face gets the media. The back face starts
   * with no url and not playing, but receives the same volume and repetitions. isDual is stored on
   * the canvas as given.
   */
  private static int spawnCanvas(CommandSourceStack source, Vec3 pos1, Vec3 pos2, String url, int volume, int repetitions, boolean isDual) {
    // resolveUrl is skipped for an empty url. This lets the check below tell 'no media asked for'
    // apart from 'media asked for but not found'.
    String finalUrl = url.isEmpty() ? "" : resolveUrl(source, url);
    if (!url.isEmpty() && finalUrl.isEmpty()) {
      source.m_81352_(Component.m_237113_("Media not found."));
      return 0;
    }
    ServerLevel level = source.m_81372_();
    VideoPolygonEntity canvas = new VideoPolygonEntity(level, pos1.f_82479_, pos1.f_82480_, pos1.f_82481_, pos2.f_82479_, pos2.f_82480_, pos2.f_82481_);
    canvas.setDual(isDual);
    
    canvas.setUrlFront(finalUrl);
    canvas.setVolumeFront(volume);
    canvas.setRepetitionsFront(repetitions);
    // Playing is tied to having a url, so the default raycast and exact-coordinate forms without a
    // url spawn an idle canvas.
    canvas.setPlayingFront(!finalUrl.isEmpty());
    
    // The back face stays empty and idle until a later set or queue command aimed at it.
    canvas.setUrlBack("");
    canvas.setVolumeBack(volume);
    canvas.setRepetitionsBack(repetitions);
    canvas.setPlayingBack(false);

    // All setters run before the entity is added, so the canvas enters the level with its final
    // media state.
    level.m_7967_(canvas);

    source.m_288197_(() -> Component.m_237113_("Lienzo creado correctamente."), true);
    return 1;
  }
    
  /**
   * Takes the second corner from the hit result of the player's m_19907_, called with 128.0 as its
   * first argument. A block hit and an entity hit both count; only the MISS type is refused.
   * Sources that are not a ServerPlayer are refused with 0. The remaining arguments pass to
   * spawnCanvas unchanged.
   */
  private static int spawnCanvasRaycast(CommandSourceStack source, Vec3 pos1, String url, int volume, int repetitions, boolean isDual) {
    if (source.m_81373_() instanceof ServerPlayer player) {
      HitResult hitResult = player.m_19907_(128.0, 1.0F, false);
      if (hitResult.m_6662_() == HitResult.Type.MISS) {
        source.m_81352_(Component.m_237113_("No estás mirando a ningún bloque o entidad para el segundo punto."));
        return 0;
      }
      Vec3 pos2 = hitResult.m_82450_();
      return spawnCanvas(source, pos1, pos2, url, volume, repetitions, isDual);
    }
    source.m_81352_(Component.m_237113_("Solo los jugadores pueden usar este comando con raycast."));
    return 0;
  }

  /**
   * Returns the VideoPolygonEntity the source player is looking at, or null when the source is not
   * a ServerPlayer or no such entity is hit. ProjectileUtil.m_37287_ gets a segment from the point
   * given by m_20299_ along the m_20252_ look vector, plus a box derived from the player's
   * m_20191_. Its filter admits only VideoPolygonEntity, and the cast below relies on that filter.
   */
  private static VideoPolygonEntity getTargetedCanvas(CommandSourceStack source) {
    if (source.m_81373_() instanceof ServerPlayer player) {
      Vec3 start = player.m_20299_(1.0F);
      Vec3 look = player.m_20252_(1.0F);
      // end is start plus look scaled by 20.0. The box on the next line uses the same 20.0
      // offsets, so changing the reach means changing both lines together.
      Vec3 end = start.m_82520_(look.f_82479_ * 20.0D, look.f_82480_ * 20.0D, look.f_82481_ * 20.0D);
      AABB searchBox = player.m_20191_().m_82363_(look.f_82479_ * 20.0D, look.f_82480_ * 20.0D, look.f_82481_ * 20.0D).m_82400_(1.0D);
      EntityHitResult hitResult = ProjectileUtil.m_37287_(
          player, start, end, searchBox, 
          e -> e instanceof VideoPolygonEntity, 
          400.0D
      );
      // A null result and any type other than ENTITY both fall through to null.
      if (hitResult != null && hitResult.m_6662_() == HitResult.Type.ENTITY) {
        return (VideoPolygonEntity) hitResult.m_82443_();
      }
    }
    return null;
  }

  /**
   * Picks the face from the sign of m_82526_ between the player's look vector and the canvas
   * normal. widthVec takes only the horizontal extent between the corners and heightVec only the
   * vertical, so only these two spans shape the normal. The normal is m_82537_ of the two, passed
   * through m_82541_. A strictly negative value means front, so a value of exactly 0 counts as
   * back.
   */
  private static boolean isLookingAtFrontFace(VideoPolygonEntity canvas, ServerPlayer player) {
    Vec3 widthVec = new Vec3(canvas.getP2X() - canvas.getP1X(), 0, canvas.getP2Z() - canvas.getP1Z());
    Vec3 heightVec = new Vec3(0, canvas.getP2Y() - canvas.getP1Y(), 0);
    Vec3 normal = widthVec.m_82537_(heightVec).m_82541_();
    Vec3 look = player.m_20252_(1.0F);
    return look.m_82526_(normal) < 0;
  }

  /**
   * Replaces the media on the face the player is looking at and marks that face playing; the other
   * face's fields are not set here. The canvas is located before the url is resolved, so a player
   * looking at no canvas gets that error even for an unknown media name. Repetitions arrive
   * already mapped: loop true gives 0, while loop false or no flag gives 1. Volume defaults to
   * 100.
   */
  private static int setCanvasMedia(CommandSourceStack source, String url, int volume, int repetitions) {
    if (source.m_81373_() instanceof ServerPlayer player) {
      VideoPolygonEntity canvas = getTargetedCanvas(source);
      if (canvas == null) {
        source.m_81352_(Component.m_237113_("No estás mirando a ningún lienzo de video."));
        return 0;
      }
      String finalUrl = resolveUrl(source, url);
      if (finalUrl.isEmpty()) {
        source.m_81352_(Component.m_237113_("Media not found."));
        return 0;
      }
      
      // Set, queue, skip, playlist and clear all choose the face with the same test, so they act
      // on whichever face the player is facing at the time of the command.
      boolean isFront = isLookingAtFrontFace(canvas, player);
      
      if (isFront) {
        canvas.setUrlFront(finalUrl);
        canvas.setVolumeFront(volume);
        canvas.setRepetitionsFront(repetitions);
        canvas.setPlayingFront(true);
        source.m_288197_(() -> Component.m_237113_("Medio del lienzo (Cara Frontal) actualizado."), true);
      } else {
        canvas.setUrlBack(finalUrl);
        canvas.setVolumeBack(volume);
        canvas.setRepetitionsBack(repetitions);
        canvas.setPlayingBack(true);
        source.m_288197_(() -> Component.m_237113_("Medio del lienzo (Cara Trasera) actualizado."), true);
      }
      return 1;
    }
    source.m_81352_(Component.m_237113_("Solo los jugadores pueden usar este comando."));
    return 0;
  }

  /**
   * Has no ServerPlayer check of its own. A non-player source gets null from getTargetedCanvas and
   * therefore the 'not looking at a canvas' error, not the players-only one. The canvas is acted
   * on through m_146870_ whichever face points at the player.
   */
  private static int removeCanvas(CommandSourceStack source) {
    VideoPolygonEntity canvas = getTargetedCanvas(source);
    if (canvas == null) {
      source.m_81352_(Component.m_237113_("No estás mirando a ningún lienzo de video."));
      return 0;
    }
    canvas.m_146870_();
    source.m_288197_(() -> Component.m_237113_("Lienzo eliminado."), true);
    return 1;
  }

  private static int addCanvasQueue(CommandSourceStack source, String url) {
    if (source.m_81373_() instanceof ServerPlayer player) {
      VideoPolygonEntity canvas = getTargetedCanvas(source);
      if (canvas == null) {
        source.m_81352_(Component.m_237113_("No estás mirando a ningún lienzo de video."));
        return 0;
      }
      String finalUrl = resolveUrl(source, url);
      if (finalUrl.isEmpty()) {
        source.m_81352_(Component.m_237113_("Media not found."));
        return 0;
      }
      boolean isFront = isLookingAtFrontFace(canvas, player);
      canvas.addToQueue(isFront, finalUrl);
      String faceName = isFront ? "Cara Frontal" : "Cara Trasera";
      source.m_288197_(() -> Component.m_237113_("Video añadido a la cola del lienzo (" + faceName + ")."), true);
      return 1;
    }
    source.m_81352_(Component.m_237113_("Solo los jugadores pueden usar este comando."));
    return 0;
  }

  /**
   * Takes no media argument and only calls canvas.skip for the chosen face. The reply is sent no
   * matter what that face held, since no result of skip is checked here.
   */
  private static int skipCanvas(CommandSourceStack source) {
    if (source.m_81373_() instanceof ServerPlayer player) {
      VideoPolygonEntity canvas = getTargetedCanvas(source);
      if (canvas == null) {
        source.m_81352_(Component.m_237113_("No estás mirando a ningún lienzo de video."));
        return 0;
      }
      boolean isFront = isLookingAtFrontFace(canvas, player);
      canvas.skip(isFront);
      String faceName = isFront ? "Cara Frontal" : "Cara Trasera";
      source.m_288197_(() -> Component.m_237113_("Siguiente video reproducido (" + faceName + ")."), true);
      return 1;
    }
    source.m_81352_(Component.m_237113_("Solo los jugadores pueden usar este comando."));
    return 0;
  }

  /**
   * Lists the current url and the queued entries of the face the player is looking at, reading
   * queueFront or queueBack directly from the entity. An empty current url prints (Ninguno), and
   * an empty queue prints only the two header lines.
   */
  private static int showCanvasPlaylist(CommandSourceStack source) {
    if (source.m_81373_() instanceof ServerPlayer player) {
      VideoPolygonEntity canvas = getTargetedCanvas(source);
      if (canvas == null) {
        source.m_81352_(Component.m_237113_("No estás mirando a ningún lienzo de video."));
        return 0;
      }
      boolean isFront = isLookingAtFrontFace(canvas, player);
      String faceName = isFront ? "Cara Frontal" : "Cara Trasera";
      String current = isFront ? canvas.getUrlFront() : canvas.getUrlBack();
      List<String> queue = isFront ? canvas.queueFront : canvas.queueBack;
      
      source.m_288197_(() -> Component.m_237113_("--- Cola del Lienzo (" + faceName + ") ---"), false);
      source.m_288197_(() -> Component.m_237113_("Actual: " + (current.isEmpty() ? "(Ninguno)" : current)), false);
      int index = 1;
      for (String url : queue) {
        // The index is copied into a fresh local each pass because the message lambda may only
        // capture effectively final variables. Entries are numbered from 1, so a two-item queue
        // prints [1] and [2].
        int i = index++;
        source.m_288197_(() -> Component.m_237113_("[" + i + "] " + url), false);
      }
      return 1;
    }
    source.m_81352_(Component.m_237113_("Solo los jugadores pueden usar este comando."));
    return 0;
  }

  /**
   * Passes only the chosen face to clearQueue, so the face the player is looking at decides which
   * queue is affected. The current url is not changed by this method.
   */
  private static int clearCanvasQueue(CommandSourceStack source) {
    if (source.m_81373_() instanceof ServerPlayer player) {
      VideoPolygonEntity canvas = getTargetedCanvas(source);
      if (canvas == null) {
        source.m_81352_(Component.m_237113_("No estás mirando a ningún lienzo de video."));
        return 0;
      }
      boolean isFront = isLookingAtFrontFace(canvas, player);
      canvas.clearQueue(isFront);
      String faceName = isFront ? "Cara Frontal" : "Cara Trasera";
      source.m_288197_(() -> Component.m_237113_("Cola del lienzo (" + faceName + ") limpiada."), true);
      return 1;
    }
    source.m_81352_(Component.m_237113_("Solo los jugadores pueden usar este comando."));
    return 0;
  }
}

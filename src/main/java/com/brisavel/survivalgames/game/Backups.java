package com.brisavel.survivalgames.game;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.Nullable;

/**
 * Zip creation, extraction and retention of world backups.
 */
public final class Backups {

  private static final String WORLD_ENTRIES = "world/";
  private static final String GAME_ENTRY = "game.yml";

  private Backups() {
  }

  /**
   * Zips a copy of the world directory and the game state file.
   *
   * @param world  world directory to copy
   * @param game   game state file, may not exist
   * @param target the zip file to create
   */
  static void zip(File world, File game, File target) throws IOException {
    // Writing to a sibling ".tmp" file and moving it over the target at the end means a failed or
    // interrupted backup never leaves a half-written zip under the real name; an old target is
    // only replaced once the new zip is complete.
    var temp = new File(target.getParentFile(), target.getName() + ".tmp");
    try (var out = Files.newOutputStream(temp.toPath());
         var zip = new ZipOutputStream(out)) {
      var root = world.toPath();
      List<Path> files = List.of();
      // A missing world directory is not an error: the zip then holds only the game entry, or
      // nothing at all.
      if (world.isDirectory()) {
        try (var walk = Files.walk(root)) {
          files = walk.filter(Files::isRegularFile).toList();
        }
      }
      for (var file : files) {
        if (file.getFileName().toString().equals("session.lock")) {
          continue; // the world's session lock is not backed up
        }
        // Entry names always use forward slashes and the "world/" prefix, because unzip()
        // recognises world entries only by that prefix; on Windows, relativize yields backslashes,
        // hence the replace.
        add(zip, WORLD_ENTRIES + root.relativize(file).toString().replace('\\', '/'), file);
      }
      if (game.isFile()) {
        add(zip, GAME_ENTRY, game.toPath());
      }
    }
    // Runs only after the try block has closed the zip stream, so the central directory is written
    // before the file is moved into place.
    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  private static void add(ZipOutputStream zip, String name, Path file) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    Files.copy(file, zip);
    zip.closeEntry();
  }

  /**
   * Restores the world directory and the game state file from a backup.
   *
   * @param backup zip file to extract
   * @param world  target world directory, existing files are overwritten
   * @param game   target game state file
   */
  static void unzip(File backup, File world, File game) throws IOException {
    unzip(backup, world, game, name -> true);
  }

  /**
   * Like {@link #unzip(File, File, File)} but only extracts world entries accepted by the filter.
   * The game state file is only restored when a target is given.
   *
   * @param backup zip file to extract
   * @param world  target world directory, existing files are overwritten
   * @param game   target game state file or {@code null} to skip it
   * @param filter picks the wanted world entry paths relative to the world root
   */
  public static void unzip(File backup, File world, @Nullable File game,
                           Predicate<String> filter) throws IOException {
    // The root is made absolute and normalized so the startsWith check below compares like with
    // like.
    var root = world.toPath().toAbsolutePath().normalize();
    try (var zip = new ZipFile(backup)) {
      for (ZipEntry entry : Collections.list(zip.entries())) {
        if (entry.isDirectory()) {
          continue;
        }
        String name = entry.getName();
        Path target;
        // The game entry is matched by exact name at the top level of the zip; any other entry
        // outside "world/" is skipped.
        if (name.equals(GAME_ENTRY)) {
          if (game == null) {
            continue;
          }
          target = game.toPath();
        } else if (name.startsWith(WORLD_ENTRIES) && filter.test(name.substring(WORLD_ENTRIES.length()))) {
          // Resolving and normalizing before the prefix check catches names such as "world/../x",
          // which would otherwise write outside the world directory.
          target = root.resolve(name.substring(WORLD_ENTRIES.length())).normalize();
          if (!target.startsWith(root)) {
            throw new IOException("Invalid entry " + entry.getName());
          }
        } else {
          continue;
        }
        if (target.getParent() != null) {
          Files.createDirectories(target.getParent()); // only the directories holding the extracted files
        }
        try (InputStream in = zip.getInputStream(entry)) {
          Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    // Also covers a world directory that received no files because the filter rejected every
    // entry.
    Files.createDirectories(root); // an empty backup still yields a usable directory
  }

  /** All backups of the folder, newest first. */
  static List<File> list(File folder) {
    var backups = folder.listFiles(file -> file.isFile() && file.getName().endsWith(".zip"));
    if (backups == null) {
      return List.of();
    }
    // The order depends on file modification times, not on names, so a backup touched after
    // creation moves to the front.
    Arrays.sort(backups, Comparator.comparingLong(File::lastModified).reversed());
    return List.of(backups);
  }

  /** Deletes all backups beyond the newest {@code keep}. */
  static void prune(File folder, int keep) {
    var backups = list(folder);
    // A keep of zero or less deletes every backup.
    for (int i = keep; i < backups.size(); i++) {
      if (!backups.get(i).delete()) {
        backups.get(i).deleteOnExit(); // retry on shutdown
      }
    }
  }
}

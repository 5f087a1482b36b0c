package com.cydator.util;

import java.util.Arrays;
import java.util.List;

/**
 * Extensions, lower case and without the dot, of static resources that are never pages.
 */
public class SkippedExtensions {
  public static final List<String> extensions = Arrays.asList(
      "png", "jpg", "jpeg", "gif", "webp", "bmp", "ico", "svg",
      "css", "js", "mjs",
      "woff", "woff2", "ttf", "otf", "eot",
      "mp3", "wav", "ogg", "m4a", "aac", "mp4", "webm",
      "wasm");
}

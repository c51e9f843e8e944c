/*
 * Compile-only stand-in, not the JDK's class: metadata-extractor 2.4.0-beta-1 has an overload
 * JpegMetadataReader.readMetadata(JPEGDecodeParam), and javac needs this type, gone from the JDK,
 * to choose between the overloads. Nothing calls that overload, so the type is never loaded.
 */
package com.sun.image.codec.jpeg;

public interface JPEGDecodeParam {
}

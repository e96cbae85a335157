// Stand-in for the host platform: resolves the Java type of polymorphic JSON values while reading; the stand-in's reader
// maps untyped values to maps, lists, strings, numbers and booleans and asks no resolver.
package com.inet.lib.json;

/**
 * Resolver of JSON value types.
 */
public interface JsonTypeResolver
{
}

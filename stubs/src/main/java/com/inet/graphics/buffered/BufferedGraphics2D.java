// Stand-in for the host platform: a Graphics2D that records drawing commands to replay them in a document writer.
package com.inet.graphics.buffered;

/**
 * Recorded drawing commands.
 */
public class BufferedGraphics2D
{
}

/*
 * Kinds of message body: bytes, map, stream, text and serializable object.
 */
package com.netflix.messaging;

public enum MessageType
{
  BYTE_MESSAGE, MAP_MESSAGE, STREAM_MESSAGE, TEXT_MESSAGE, SERIALIZABLE_MESSAGE;

  private MessageType()
  {
  }
}

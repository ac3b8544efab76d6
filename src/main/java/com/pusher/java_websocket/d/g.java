package com.pusher.java_websocket.d;

import com.pusher.java_websocket.handshake.HandshakeBuilder;

import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

public class g implements HandshakeBuilder {
   private byte[] a;
   /**
    * Case-insensitive keys: "Host" and "host" are one entry; a later put replaces the value but
    * keeps the first spelling.
    */
   private TreeMap<String, String> b = new TreeMap(String.CASE_INSENSITIVE_ORDER);

   @Override
   public Iterator<String> iterateHttpFields() {
      return Collections.unmodifiableSet(this.b.keySet()).iterator();
   }

   @Override
   public String getFieldValue(String key) {
      // A missing key reads as an empty string, never null.
      String value = (String)this.b.get(key);
      return value == null?"":value;
   }

   @Override
   public byte[] getContent() {
      return this.a;
   }

   @Override
   public void setContent(byte[] content) {
      this.a = content;
   }

   @Override
   public void put(String key, String value) {
      this.b.put(key, value);
   }

   @Override
   public boolean hasFieldValue(String key) {
      return this.b.containsKey(key);
   }
}
